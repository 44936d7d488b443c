/*
 * Stand-in for the VR SDK's GL view (com.taltenia.VrView): a GL ES 2 GLSurfaceView that draws
 * each frame through a StereoRenderer, one eye over the whole view or two eyes side by side.
 */
package com.taltenia;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VrView extends GLSurfaceView implements GLSurfaceView.Renderer {

	public interface StereoRenderer {
		void onNewFrame(float[] headTransform);

		void onDrawEye(Eye eye);

		void onFinishFrame(Viewport viewport);

		void onSurfaceChanged(int width, int height);

		void onSurfaceCreated(EGLConfig config);

		void onRendererShutdown();
	}

	public interface Renderer {
		void onDrawFrame(float[] headTransform, Eye leftEye, Eye rightEye);

		void onFinishFrame(Viewport viewport);

		void onSurfaceChanged(int width, int height);

		void onSurfaceCreated(EGLConfig config);

		void onRendererShutdown();
	}

	private StereoRenderer mRenderer;
	private volatile boolean mStereo;
	private final float[] mHead = new float[16];
	private final Eye mMono = new Eye(0);
	private final Eye mLeft = new Eye(1);
	private final Eye mRight = new Eye(2);
	private final Viewport mFull = new Viewport();

	public VrView(Context context) {
		super(context);
		setEGLContextClientVersion(2);
	}

	public void setRenderer(StereoRenderer renderer) {
		mRenderer = renderer;
		super.setRenderer(this);
	}

	/** true draws two eyes, false one. */
	public void setVrMode(boolean stereo) {
		mStereo = stereo;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mRenderer.onSurfaceCreated(config);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mFull.width = width;
		mFull.height = height;
		mMono.getViewport().width = width;
		mMono.getViewport().height = height;
		mLeft.getViewport().width = width / 2;
		mLeft.getViewport().height = height;
		mRight.getViewport().width = width - width / 2;
		mRight.getViewport().height = height;
		mRenderer.onSurfaceChanged(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		VrSDK.getHeadMatrix(mHead);
		mRenderer.onNewFrame(mHead);
		if (mStereo) {
			// the scissor keeps each eye's clear inside its half
			GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
			drawEye(mLeft, 0);
			drawEye(mRight, mLeft.getViewport().width);
			GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
		} else {
			drawEye(mMono, 0);
		}
		mRenderer.onFinishFrame(mFull);
	}

	private void drawEye(Eye eye, int x) {
		Viewport v = eye.getViewport();
		GLES20.glViewport(x, 0, v.width, v.height);
		GLES20.glScissor(x, 0, v.width, v.height);
		System.arraycopy(mHead, 0, eye.getEyeView(), 0, 16);
		mRenderer.onDrawEye(eye);
	}
}
