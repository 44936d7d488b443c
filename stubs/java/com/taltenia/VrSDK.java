/*
 * Stand-in for the VR SDK's native half (com.taltenia.VrSDK with its native head tracker). The
 * device's sensors are not rebuilt: the sensor, tracking and VR-mode calls are kept as state, and
 * the head matrix comes from the rotation set by setRotation alone.
 */
package com.taltenia;

import android.opengl.Matrix;

public class VrSDK {
	private static int sWidth;
	private static int sHeight;
	private static float sFx;
	private static float sFy;
	private static boolean sTracking;
	private static boolean sSensorMonitor;
	private static boolean sVrMode;
	// degrees about x, y, z
	private static float sRotX;
	private static float sRotY;
	private static float sRotZ;
	private static float sBottomFov = 22.5f;

	public static synchronized void init(Object owner, int width, int height, float fx, float fy) {
		sWidth = width;
		sHeight = height;
		sFx = fx;
		sFy = fy;
		resetRotation();
	}

	public static synchronized void startTrack() {
		sTracking = true;
	}

	public static synchronized void stopTrack() {
		sTracking = false;
	}

	public static synchronized void setSensorMoniterMode(boolean enable) {
		sSensorMonitor = enable;
	}

	public static synchronized void setVrMode(boolean enable) {
		sVrMode = enable;
	}

	/** Turns the head further by these angles, in degrees. */
	public static synchronized void setRotation(float dx, float dy, float dz) {
		sRotX += dx;
		sRotY += dy;
		sRotZ += dz;
	}

	public static synchronized void resetRotation() {
		sRotX = 0;
		sRotY = 0;
		sRotZ = 0;
	}

	/** A new video starts looking straight ahead. */
	public static synchronized void restartRotation() {
		resetRotation();
	}

	/** Half the vertical field of view, in degrees. */
	public static synchronized void resetBottomFOV(float fov) {
		sBottomFov = fov;
	}

	public static synchronized float getBottomFOV() {
		return sBottomFov;
	}

	/** The head's view matrix: yaw (y), then pitch (x), then roll (z). */
	public static synchronized void getHeadMatrix(float[] out) {
		float[] r = new float[16];
		float[] t = new float[16];
		Matrix.setRotateM(out, 0, sRotZ, 0, 0, 1);
		Matrix.setRotateM(r, 0, sRotX, 1, 0, 0);
		Matrix.multiplyMM(t, 0, out, 0, r, 0);
		Matrix.setRotateM(r, 0, sRotY, 0, 1, 0);
		Matrix.multiplyMM(out, 0, t, 0, r, 0);
	}
}
