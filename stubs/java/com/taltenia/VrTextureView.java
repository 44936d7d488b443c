/*
 * Stand-in for the VR SDK's TextureView (com.taltenia.VrTextureView). Only the members
 * VrMediaPlayerTextureV calls; it draws nothing itself and forwards its SurfaceTexture's
 * callbacks to the renderer.
 */
package com.taltenia;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

public class VrTextureView extends TextureView implements TextureView.SurfaceTextureListener {

	public interface StereoRenderer {
		void onNewFrame(float[] headTransform);

		void onDrawEye(Eye eye);

		void onFinishFrame(Viewport viewport);

		void onSurfaceChanged(int width, int height);

		void onSurfaceCreated();

		void onRendererShutdown();
	}

	public interface Renderer {
		void onDrawFrame(float[] headTransform, Eye leftEye, Eye rightEye);

		void onFinishFrame(Viewport viewport);

		void onSurfaceChanged(int width, int height);

		void onSurfaceCreated();

		void onRendererShutdown();
	}

	private StereoRenderer mRenderer;
	private boolean mStereo;

	public VrTextureView(Context context) {
		super(context);
		setSurfaceTextureListener(this);
	}

	public void setRenderer(StereoRenderer renderer) {
		mRenderer = renderer;
	}

	public void setVrMode(boolean stereo) {
		mStereo = stereo;
	}

	// no render thread here to pause or resume
	public void onPause() {
	}

	public void onResume() {
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		mRenderer.onSurfaceCreated();
		mRenderer.onSurfaceChanged(width, height);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		mRenderer.onSurfaceChanged(width, height);
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		mRenderer.onRendererShutdown();
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
}
