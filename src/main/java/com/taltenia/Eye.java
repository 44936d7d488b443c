/*
 * Per-eye state written in place through the returned array and Viewport; getPerspective reuses
 * one array, so each call overwrites the previous result.
 */
package com.taltenia;

import android.opengl.Matrix;

/**
 * Eye.java
 * 一只眼的参数：类型（0 单眼，1 左眼，2 右眼）、已含头部旋转的视图矩阵、视口。
 * 视图矩阵和视口由绘制的View每帧填入。
 */
public class Eye {
	private final int mType;
	private final float[] mEyeView = new float[16];
	private final float[] mPerspective = new float[16];
	private final Viewport mViewport = new Viewport();

	public Eye(int type) {
		mType = type;
		Matrix.setIdentityM(mEyeView, 0);
	}

	public int getType() {
		return mType;
	}

	public float[] getEyeView() {
		return mEyeView;
	}

	public Viewport getViewport() {
		return mViewport;
	}

	/**
	 * 按VrSDK当前的下方视角（上下对称，度）和视口宽高比生成投影矩阵。
	 */
	public float[] getPerspective(float zNear, float zFar) {
		// Example: a 45 degree bottom FOV with zNear 0.1 gives top 0.1, and a 1000x500 viewport
		// then gives right 0.2; a zero height falls back to aspect 1.
		float top = zNear * (float) Math.tan(Math.toRadians(VrSDK.getBottomFOV()));
		float right = mViewport.height > 0 ? top * mViewport.width / mViewport.height : top;
		Matrix.frustumM(mPerspective, 0, -right, right, -top, top, zNear, zFar);
		return mPerspective;
	}
}
