/*
 * Gives VrHelper a fixed external texture name and a pass-through shader pair; onSurfaceCreated
 * sets up that texture on the GL thread and then hands both sources to the base class.
 */
package com.taltenia;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * VrVideoHelper.java
 * 用视频的外部纹理(OES)绘制VrHelper的mesh。
 */
public class VrVideoHelper extends VrHelper {

	/**
	 * GL ES 2 允许自选纹理名，所以在GL上下文之前就能给出；SurfaceTexture在GL线程第一次
	 * updateTexImage时绑定到它。
	 */
	private static final int TEXTURE_ID = 1;

	private static final String VERTEX_SHADER =
			"uniform mat4 u_ModelViewMatrix;\n" +
			"attribute vec4 a_position;\n" +
			"attribute vec2 a_texCoords;\n" +
			"varying vec2 v_texCoords;\n" +
			"void main() {\n" +
			"  v_texCoords = a_texCoords;\n" +
			"  gl_Position = u_ModelViewMatrix * a_position;\n" +
			"}\n";

	private static final String FRAGMENT_SHADER =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"uniform samplerExternalOES u_texture;\n" +
			"varying vec2 v_texCoords;\n" +
			"void main() {\n" +
			"  gl_FragColor = texture2D(u_texture, v_texCoords);\n" +
			"}\n";

	public VrVideoHelper(Context context) {
		super(context);
	}

	public int getTextureId() {
		return TEXTURE_ID;
	}

	/**
	 * 在GL线程调用：绑定视频纹理，再编译视频着色器。
	 */
	public void onSurfaceCreated() {
		// Bound on unit 0, which a sampler uniform reads unless it is set to another unit.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, TEXTURE_ID);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// External OES textures have no mipmaps and allow only clamp-to-edge wrapping, so these
		// linear and clamp settings are the usable ones.
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		onSurfaceCreated(VERTEX_SHADER, FRAGMENT_SHADER);
	}
}
