/*
 * Draws video frames for each eye of a VR view onto one of five meshes, each built by GeoBuffer,
 * one per GeoBuffer.Type used here. After construction, onCreate builds every vertex buffer and
 * matrix, and onSurfaceCreated compiles and links the shader program on the GL thread. Each frame
 * is then drawn either by onNewFrame followed by onDrawEye for each eye, or by a single
 * onDrawFrame call. Both paths fill mModelViewProjection and hand off to drawPana. The mesh that
 * drawPana picks is mType, which setWathcMode and switchVideoFormat derive together from the
 * stored watch mode and video format, and which switchGeoType sets directly.
 */
package com.taltenia;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.belravex.player.WhaleyPlayer;

import java.nio.FloatBuffer;

public class VrHelper 
{
	public final static String TAG = "VrHelper";
	
	/**
	 * Near and far clip distances passed to eye.getPerspective in the non-plan paths.
	 */
	private static final float Z_NEAR = 0.1f;
	private static final float Z_FAR = 100.0f;
	/**
	 * Camera position on the Z axis used by setLookAtM, which aims the camera at the origin with Y
	 * up, so the camera sits 0.02 units in front of the model.
	 */
	private static final float CAMERA_Z = 0.02f;
	
	/**
	 * Program and its attribute and uniform locations, all set by onSurfaceCreated and zero before
	 * it runs.
	 */
	private int mPanProgram;
	private int mPanAttribPosition;
	private int mPanMVPMatrixHandle;
	private int mPanTexCoordHandle;
	
	private Context mContext;
	/**
	 * Column-major 4x4 matrices, as android.opengl.Matrix expects, allocated in onCreate and null
	 * before it.
	 */
	private float[] mModelPan;
	private float[] mCamera;
	private float[] mView;
	private float[] mHeadView;
	/**
	 * Rebuilt at the start of every eye draw and then scaled and translated in place by drawPana,
	 * so plan-mode adjustments never carry into the next frame.
	 */
	private float[] mModelViewProjection;
	private float[] mModelView;
	/**
	 * Each GeoBuffer is paired with the FloatBuffer it made; drawPana reads those buffers as
	 * interleaved vertices of five floats, three for position and two for texture coordinates.
	 */
	private GeoBuffer mGlModel;
	private FloatBuffer mGlModelBuffer;
	/**
	 * Set by the constructors: 1.0 from the type-only constructor, the given values from the
	 * four-argument one, and 0 from the context-only one.
	 */
	private float mU;
	private float mV;
	
	private GeoBuffer mGlModelOct;
	private FloatBuffer mGlModelBufferOct;
	
	private GeoBuffer mGlModelPlan2D;
	private FloatBuffer mGlModelBufferPlan2D;
	
	private GeoBuffer mGlModelPlan3DSBS;
	private FloatBuffer mGlModelBufferPlan3DSBS;
	
	private GeoBuffer mGlModelPlan3DOU;
	private FloatBuffer mGlModelBufferPlan3DOU;
	
	/**
	 * Selects the mesh drawPana draws; the three defaults agree with the mapping that setWathcMode
	 * and switchVideoFormat apply.
	 */
	private GeoBuffer.Type mType = GeoBuffer.Type.DEFAULT;
	private WhaleyPlayer.WatchModes mWatchMode = WhaleyPlayer.WatchModes.WATCHMODE_PANO_SPHEROME;
	private WhaleyPlayer.WPVideoFormat mVideoFormat = WhaleyPlayer.WPVideoFormat.VF_2D;
	
	private static final float[] surfaceTextureTransform = {
		1.0f, 0.0f, 0.0f, 0.0f, 
		0.0f, 1.0f, 0.0f, 0.0f, 
		0.0f, 0.0f, -1.0f, 0.0f, 
		0.0f, 1.0f, 0.0f, 1.0f };
	/**
	 * Both stay 0 until setDimensions is called. The plan branches then compute 0/0, which is NaN
	 * in float, so ratio is NaN, the else scale branch runs and the scale factors become NaN.
	 */
	private float mVideoWidth;
	private float mVideoHeight;
	
	/**
	 * Stores the size only; the plan branches read it on their next draw.
	 */
	public void setDimensions(float w, float h)
	{
		Log.d(TAG, "setDimensions w = " + w + ", h = " + h);
		mVideoWidth = w;
		mVideoHeight = h;
	}

	/**
	 * Leaves mType at DEFAULT and mU and mV at 0.
	 */
	public VrHelper(Context context)
	{
		mContext = context;
	}
	
	public VrHelper(Context context, GeoBuffer.Type type)
	{
		mContext = context;
		mType = type;
		
		mU = 1.0f;
		mV = 1.0f;
	}
	
	public VrHelper(Context context, GeoBuffer.Type type, float u, float v)
	{
		mContext = context;
		mType = type;
		
		mU = u;
		mV = v;
	}
	
	/**
	 * Returns a nonzero shader id or throws. A failed compile is logged with the info log, deleted
	 * and zeroed first. A zero id from glCreateShader itself reaches the same throw.
	 */
	private int loadGLShader(int type, String code) {
		int shader = GLES20.glCreateShader(type);
		// add the source code to the shader and compile it
		GLES20.glShaderSource(shader, code);
		GLES20.glCompileShader(shader);
		
		final int[] compileStatus = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

		// If the compilation failed, delete the shader.
		if (compileStatus[0] == 0) 
		{
				Log.e(TAG, "Error compiling shader: " + GLES20.glGetShaderInfoLog(shader));
				GLES20.glDeleteShader(shader);
				shader = 0;
		}

		if (shader == 0) 
		{
				throw new RuntimeException("Error creating shader.");
		}

		return shader;
	}
	
	/**
	 * Throws on the first pending error it reads, so the loop body runs at most once per call and
	 * any further queued errors wait for the next check.
	 */
	private static void checkGLError(String func) {
		int error;
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Log.e(TAG, func + ": glError " + error);
				throw new RuntimeException(func + ": glError "+ error);
			}
	}

	/**
	 * Makes no GL calls, so it can run before a context exists. It must run before
	 * onSurfaceCreated, which writes mModelPan, and before any draw, which reads these buffers.
	 */
	public void onCreate()
	{
		mGlModel = new GeoBuffer(GeoBuffer.Type.DEFAULT);
		mGlModelBuffer = mGlModel.makeBuffer();
		
		mGlModelPlan2D = new GeoBuffer(GeoBuffer.Type.PLAN_2D);
		mGlModelBufferPlan2D = mGlModelPlan2D.makeBuffer();
		
		mGlModelOct = new GeoBuffer(GeoBuffer.Type.CUBE_OCTAHEDRON);
		mGlModelBufferOct = mGlModelOct.makeBuffer();
		
		
		mGlModelPlan3DSBS = new GeoBuffer(GeoBuffer.Type.PLAN_3D_SIDEBYSIDE);
		mGlModelBufferPlan3DSBS = mGlModelPlan3DSBS.makeBuffer();
		
		mGlModelPlan3DOU = new GeoBuffer(GeoBuffer.Type.PLAN_3D_OVERUNDER);
		mGlModelBufferPlan3DOU = mGlModelPlan3DOU.makeBuffer();
		
		mModelPan = new float[16];
		mCamera = new float[16];
		mView = new float[16];
		mModelViewProjection = new float[16];
		mModelView = new float[16];

		mHeadView = new float[16];
	}
	
	/**
	 * Sets mType without consulting watch mode or format; a later setWathcMode or
	 * switchVideoFormat call overwrites it.
	 */
	public void switchGeoType(GeoBuffer.Type type)
	{
		mType = type;
		Log.d(TAG, "switchGeoType mType = " + mType);
	}
	
	/**
	 * In plan mode the stored video format picks the plane: VF_3D_OVERUNDER gives
	 * PLAN_3D_OVERUNDER. Both pano modes ignore the format. Any watch mode or format not matched
	 * leaves mType unchanged, but the watch mode is still stored.
	 */
	public void setWathcMode(WhaleyPlayer.WatchModes watchMode)
	{
		if(watchMode == WhaleyPlayer.WatchModes.WATCHMODE_PLAN)
		{
			if(mVideoFormat == WhaleyPlayer.WPVideoFormat.VF_2D)
			{
				mType = GeoBuffer.Type.PLAN_2D;
			}
			else if(mVideoFormat == WhaleyPlayer.WPVideoFormat.VF_3D_SIDEBYSIDE)
			{
				mType = GeoBuffer.Type.PLAN_3D_SIDEBYSIDE;
			}
			else if(mVideoFormat == WhaleyPlayer.WPVideoFormat.VF_3D_OVERUNDER)
			{
				mType = GeoBuffer.Type.PLAN_3D_OVERUNDER;
			}
		}
		else if(watchMode == WhaleyPlayer.WatchModes.WATCHMODE_PANO_SPHEROME)
		{
			mType = GeoBuffer.Type.DEFAULT;
		}
		else if(watchMode == WhaleyPlayer.WatchModes.WATCHMODE_PANO_OCTAHEDRON)
		{
			mType = GeoBuffer.Type.CUBE_OCTAHEDRON;
		}
		
		mWatchMode = watchMode;
		Log.d(TAG, "setWathcMode mType = " + mType + ", mWatchMode = " + mWatchMode + ", mVideoFormat = " + mVideoFormat);
	}
	
	/**
	 * Mirror of setWathcMode, keyed on the stored watch mode, so call order does not change the
	 * result. For example, setWathcMode(PLAN) then switchVideoFormat(VF_3D_SIDEBYSIDE), or the
	 * reverse order, both end with PLAN_3D_SIDEBYSIDE.
	 */
	public void switchVideoFormat(WhaleyPlayer.WPVideoFormat videoFormat)
	{
		if(videoFormat == WhaleyPlayer.WPVideoFormat.VF_2D)
		{
			if(mWatchMode == WhaleyPlayer.WatchModes.WATCHMODE_PLAN)
			{
				mType = GeoBuffer.Type.PLAN_2D;
			}
			else if(mWatchMode == WhaleyPlayer.WatchModes.WATCHMODE_PANO_SPHEROME)
			{
				mType = GeoBuffer.Type.DEFAULT;
			}
			else if(mWatchMode == WhaleyPlayer.WatchModes.WATCHMODE_PANO_OCTAHEDRON)
			{
				mType = GeoBuffer.Type.CUBE_OCTAHEDRON;
			}
		}
		else if(videoFormat == WhaleyPlayer.WPVideoFormat.VF_3D_SIDEBYSIDE)
		{
			if(mWatchMode == WhaleyPlayer.WatchModes.WATCHMODE_PLAN)
			{
				mType = GeoBuffer.Type.PLAN_3D_SIDEBYSIDE;
			}
			else if(mWatchMode == WhaleyPlayer.WatchModes.WATCHMODE_PANO_SPHEROME)
			{
				mType = GeoBuffer.Type.DEFAULT;
			}
			else if(mWatchMode == WhaleyPlayer.WatchModes.WATCHMODE_PANO_OCTAHEDRON)
			{
				mType = GeoBuffer.Type.CUBE_OCTAHEDRON;
			}
		}
		else if(videoFormat == WhaleyPlayer.WPVideoFormat.VF_3D_OVERUNDER)
		{
			if(mWatchMode == WhaleyPlayer.WatchModes.WATCHMODE_PLAN)
			{
				mType = GeoBuffer.Type.PLAN_3D_OVERUNDER;
			}
			else if(mWatchMode == WhaleyPlayer.WatchModes.WATCHMODE_PANO_SPHEROME)
			{
				mType = GeoBuffer.Type.DEFAULT;
			}
			else if(mWatchMode == WhaleyPlayer.WatchModes.WATCHMODE_PANO_OCTAHEDRON)
			{
				mType = GeoBuffer.Type.CUBE_OCTAHEDRON;
			}
		}
		mVideoFormat = videoFormat;
		Log.d(TAG, "switchVideoFormat mVideoFormat = " + mVideoFormat +
				", mWatchMode = " + mWatchMode + ", mType = " + mType);
	}
	
	/**
	 * Needs a current GL context. It leaves mPanProgram bound and both vertex attribute arrays
	 * enabled, and resets mModelPan to identity.
	 */
	public void onSurfaceCreated(String VertexShader, String FragementShader)
	{
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		
		int panVertexShader = loadGLShader(GLES20.GL_VERTEX_SHADER, VertexShader);
		int panFragmentShader = loadGLShader(GLES20.GL_FRAGMENT_SHADER, FragementShader);
		
		mPanProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mPanProgram, panVertexShader);
		GLES20.glAttachShader(mPanProgram, panFragmentShader);
		GLES20.glLinkProgram(mPanProgram);
		GLES20.glUseProgram(mPanProgram);
		
		checkGLError("Pan program");
		
        // The shaders passed in must declare these names; a missing name yields location -1.
        mPanAttribPosition = GLES20.glGetAttribLocation(mPanProgram,"a_position");
        mPanMVPMatrixHandle = GLES20.glGetUniformLocation(mPanProgram, "u_ModelViewMatrix");
        mPanTexCoordHandle = GLES20.glGetAttribLocation(mPanProgram, "a_texCoords");
		
		GLES20.glEnableVertexAttribArray(mPanAttribPosition);
		GLES20.glEnableVertexAttribArray(mPanTexCoordHandle);

		// With depth testing on, each draw must also clear the depth buffer, as onDrawEye and
		// onDrawFrame do.
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);

		// Object first appears directly in front of user.
		Matrix.setIdentityM(mModelPan, 0);

		checkGLError("onSurfaceCreated");
	}

	/**
	 * Copies the first 16 floats of headTransform, so a shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void onNewFrame(float[] headTransform)
	{
		Matrix.setLookAtM(mCamera, 0, 0.0f, 0.0f, CAMERA_Z, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
		System.arraycopy(headTransform, 0, mHeadView, 0, 16);
		checkGLError("onReadyToDraw");
	}
	
	/**
	 * Plan mode uses a fixed flip about X. Other modes use the product of perspective, eye
	 * view, camera and model matrices.
	 */
	public void onDrawEye(Eye eye)
	{
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		checkGLError("mColorParam");

		Matrix.setIdentityM(mModelViewProjection, 0);
		if(mWatchMode == WhaleyPlayer.WatchModes.WATCHMODE_PLAN)
		{
			// Identity rotated -180 degrees about X, then scaled in drawPana. It is built in this
			// instance's own matrix each frame, so every plan frame draws the same.
			Matrix.rotateM(mModelViewProjection, 0, -180, 1.0F, 0.0F, 0.0F);
		}
		else
		{
			// Product is perspective × eyeView × camera × model; with column-major matrices the
			// model transform applies to vertices first.
			Matrix.multiplyMM(mView, 0, eye.getEyeView(), 0, mCamera, 0);
			float[] perspective = eye.getPerspective(Z_NEAR, Z_FAR);
			Matrix.multiplyMM(mModelView, 0, mView, 0, mModelPan, 0);
			Matrix.multiplyMM(mModelViewProjection, 0, perspective, 0, mModelView, 0);
		}

		drawPana(eye);
	}

	
	/**
	 * Expects the caller to have filled mModelViewProjection for this eye. The plan branches scale
	 * and translate it in place before uploading it, while the other two branches upload it
	 * unchanged.
	 */
	public void drawPana(Eye eye)
	{
		GLES20.glUseProgram(mPanProgram);
		GLES20.glCullFace(GLES20.GL_BACK);
		
		Log.d(TAG, "drawPana mType = " + mType + "eye type = " + eye.getType());

		if(mType == GeoBuffer.Type.PLAN_2D)
		{
			int eyeViewPortWidth = eye.getViewport().width;
			int eyeViewPortHeight = eye.getViewport().height;
			// Example: a 960x1080 viewport gives screenAspect 0.889, and a 1920x1080 video gives
			// videoAspect 0.5625, so ratio is 0.5.
			float screenAspect = (float)eyeViewPortWidth / eyeViewPortHeight;
			float videoAspect = mVideoHeight / mVideoWidth;
			float ratio = screenAspect * videoAspect;
			
			Log.d(TAG, "drawPana PLAN_2D: eyeViewPortWidth = " + eyeViewPortWidth);
			Log.d(TAG, "drawPana PLAN_2D: eyeViewPortHeight = " + eyeViewPortHeight);
			Log.d(TAG, "drawPana PLAN_2D: screenAspect = " + screenAspect);
			Log.d(TAG, "drawPana PLAN_2D: videoAspect = " + videoAspect);
			Log.d(TAG, "drawPana PLAN_2D: ratio = " + ratio);
			
			// With ratio 0.5 the plane keeps full width and is squashed to half height. With ratio
			// 2 it keeps full height and its width is halved.
			if(ratio <= 1)
			{
				Matrix.scaleM(mModelViewProjection, 0, 1, ratio, 1);
			}
			else
			{
				Matrix.scaleM(mModelViewProjection, 0, 1 / ratio, 1, 1);
			}
			
			GLES20.glUniformMatrix4fv(mPanMVPMatrixHandle, 1, false, mModelViewProjection, 0);
			// glVertexAttribPointer starts reading at the buffer's current position. Position 0
			// with stride 20 bytes gives each vertex's xyz, and position 3 skips those floats to
			// reach its texture coordinates.
			mGlModelBufferPlan2D.position(0);
			GLES20.glVertexAttribPointer(mPanAttribPosition, 3, GLES20.GL_FLOAT, false, 20, mGlModelBufferPlan2D);
			mGlModelBufferPlan2D.position(3);
			GLES20.glEnableVertexAttribArray(mPanAttribPosition);
			GLES20.glVertexAttribPointer(mPanTexCoordHandle, 2, GLES20.GL_FLOAT, false, 20, mGlModelBufferPlan2D );
			GLES20.glEnableVertexAttribArray(mPanTexCoordHandle);
			// getNum gives the vertex count, drawn as independent triangles.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mGlModelPlan2D.getNum());
			checkGLError("Drawing plan 2D");
		}
		else if(mType == GeoBuffer.Type.PLAN_3D_SIDEBYSIDE)
		{
			mGlModelBufferPlan3DSBS.position(0);
			GLES20.glVertexAttribPointer(mPanAttribPosition, 3, GLES20.GL_FLOAT, false, 20, mGlModelBufferPlan3DSBS);
			mGlModelBufferPlan3DSBS.position(3);
			GLES20.glEnableVertexAttribArray(mPanAttribPosition);
			GLES20.glVertexAttribPointer(mPanTexCoordHandle, 2, GLES20.GL_FLOAT, false, 20, mGlModelBufferPlan3DSBS );
			GLES20.glEnableVertexAttribArray(mPanTexCoordHandle);
			
			int eyeViewPortWidth = eye.getViewport().width;
            int eyeViewPortHeight = eye.getViewport().height;

			float screenAspect = (float)eyeViewPortWidth / eyeViewPortHeight;
            float videoAspect = mVideoHeight / mVideoWidth;
            float ratio = screenAspect * videoAspect;
            
			Log.d(TAG, "drawPana PLAN_3D_SIDEBYSIDE: eyeViewPortWidth = " + eyeViewPortWidth);
			Log.d(TAG, "drawPana PLAN_3D_SIDEBYSIDE eyeViewPortHeight = " + eyeViewPortHeight);
			Log.d(TAG, "drawPana PLAN_3D_SIDEBYSIDE screenAspect = " + screenAspect);
			Log.d(TAG, "drawPana PLAN_3D_SIDEBYSIDE videoAspect = " + videoAspect);
			Log.d(TAG, "drawPana PLAN_3D_SIDEBYSIDE ratio = " + ratio);
			
            if(ratio <= 1)
            {
                Matrix.scaleM(mModelViewProjection, 0, 1, ratio, 1);
            }
            else
            {
                // Unlike the 2D plane, the side-by-side plane is halved here. Example: ratio 2
                // scales X by 0.25 and Y by 0.5, while ratio 0.5 scales only Y, by 0.5.
                Matrix.scaleM(mModelViewProjection, 0, 0.5f / ratio, 0.5f, 1);
            }
			
			// The eye type picks the X translation, which is applied after scaling and so is in
			// the scaled model units. Type 1 shifts by -1024 and type 2 by +1024; the log labels
			// name these the left and right halves.
			if(eye.getType() == 1)
			{
			    Matrix.translateM(mModelViewProjection, 0, -1024, 0, 0);
				GLES20.glUniformMatrix4fv(mPanMVPMatrixHandle, 1, false, mModelViewProjection, 0);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mGlModelPlan3DSBS.getNum());
				checkGLError("Drawing plan 3D side by side:left");
			}
			else if(eye.getType() == 2)
			{
			    Matrix.translateM(mModelViewProjection, 0, 1024, 0, 0);
				GLES20.glUniformMatrix4fv(mPanMVPMatrixHandle, 1, false, mModelViewProjection, 0);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mGlModelPlan3DSBS.getNum());
				checkGLError("Drawing plan 3D side by side:right");
			}
			else
			{
			    // Any other eye type is drawn like type 1, but first the scissor box and viewport
			    // are reset to the full eye viewport at origin 0,0.
			    Matrix.translateM(mModelViewProjection, 0, -1024, 0, 0);
	            GLES20.glUniformMatrix4fv(mPanMVPMatrixHandle, 1, false, mModelViewProjection, 0);
	            GLES20.glScissor(0, 0, eyeViewPortWidth, eyeViewPortHeight);
	            GLES20.glViewport(0, 0, eyeViewPortWidth, eyeViewPortHeight);
	            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mGlModelPlan3DSBS.getNum());
				checkGLError("Drawing plan 3D side by side:left");
			}
		}
		else if(mType == GeoBuffer.Type.PLAN_3D_OVERUNDER)
		{
			int eyeViewPortWidth = eye.getViewport().width;
			int eyeViewPortHeight = eye.getViewport().height;
			
			float screenAspect = (float)eyeViewPortWidth / eyeViewPortHeight;
            float videoAspect = mVideoHeight / mVideoWidth;
            float ratio = screenAspect * videoAspect;
            
			Log.d(TAG, "drawPana PLAN_3D_OVERUNDER: eyeViewPortWidth = " + eyeViewPortWidth);
			Log.d(TAG, "drawPana PLAN_3D_OVERUNDER eyeViewPortHeight = " + eyeViewPortHeight);
			Log.d(TAG, "drawPana PLAN_3D_OVERUNDER screenAspect = " + screenAspect);
			Log.d(TAG, "drawPana PLAN_3D_OVERUNDER videoAspect = " + videoAspect);
			Log.d(TAG, "drawPana PLAN_3D_OVERUNDER ratio = " + ratio);
			
            if(ratio <= 1)
            {
                Matrix.scaleM(mModelViewProjection, 0, 1, ratio, 1);
            }
            else
            {
                // Same scaling as the side-by-side branch; with ratio 3, for example, X scales by
                // about 0.167 and Y by 0.5.
                Matrix.scaleM(mModelViewProjection, 0, 0.5f / ratio, 0.5f, 1);
            }
			
			mGlModelBufferPlan3DOU.position(0);
			GLES20.glVertexAttribPointer(mPanAttribPosition, 3, GLES20.GL_FLOAT, false, 20, mGlModelBufferPlan3DOU);
			mGlModelBufferPlan3DOU.position(3);
			GLES20.glEnableVertexAttribArray(mPanAttribPosition);
			GLES20.glVertexAttribPointer(mPanTexCoordHandle, 2, GLES20.GL_FLOAT, false, 20, mGlModelBufferPlan3DOU);
			GLES20.glEnableVertexAttribArray(mPanTexCoordHandle);
			
			// Same per-eye X shifts as side by side, with this mesh; the log labels call them over
			// and under.
			if(eye.getType() == 1)
			{
			    Matrix.translateM(mModelViewProjection, 0, -1024, 0, 0);
				GLES20.glUniformMatrix4fv(mPanMVPMatrixHandle, 1, false, mModelViewProjection, 0);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mGlModelPlan3DOU.getNum());
				checkGLError("Drawing plan 3D over under: over");
			}
			else if(eye.getType() == 2)
			{
                Matrix.translateM(mModelViewProjection, 0, 1024, 0, 0);
                GLES20.glUniformMatrix4fv(mPanMVPMatrixHandle, 1, false, mModelViewProjection, 0);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mGlModelPlan3DOU.getNum());
                checkGLError("Drawing plan 3D over under: under");
			}
			else
			{
	            // Fallback for other eye types, matching the type 1 shift and resetting scissor
	            // and viewport as in the side-by-side fallback.
	            Matrix.translateM(mModelViewProjection, 0, -1024, 0, 0);
                GLES20.glUniformMatrix4fv(mPanMVPMatrixHandle, 1, false, mModelViewProjection, 0);
	            GLES20.glScissor(0, 0, eyeViewPortWidth, eyeViewPortHeight);
	            GLES20.glViewport(0, 0, eyeViewPortWidth, eyeViewPortHeight);
	            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mGlModelPlan3DOU.getNum());
				checkGLError("Drawing plan 3D over under: over");
			}
		}
		else if(mType == GeoBuffer.Type.CUBE_OCTAHEDRON)
		{
			// The octahedron and default branches draw with the matrix exactly as the caller built
			// it.
			GLES20.glUniformMatrix4fv(mPanMVPMatrixHandle, 1, false, mModelViewProjection, 0);
			mGlModelBufferOct.position(0);
			GLES20.glVertexAttribPointer(mPanAttribPosition, 3, GLES20.GL_FLOAT, false, 20, mGlModelBufferOct);
			mGlModelBufferOct.position(3);
			GLES20.glEnableVertexAttribArray(mPanAttribPosition);
			GLES20.glVertexAttribPointer(mPanTexCoordHandle, 2, GLES20.GL_FLOAT, false, 20, mGlModelBufferOct );
			GLES20.glEnableVertexAttribArray(mPanTexCoordHandle);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mGlModelOct.getNum());
			checkGLError("Drawing octahedron");
		}
		else
		{
			GLES20.glUniformMatrix4fv(mPanMVPMatrixHandle, 1, false, mModelViewProjection, 0);
			mGlModelBuffer.position(0);
			GLES20.glVertexAttribPointer(mPanAttribPosition, 3, GLES20.GL_FLOAT, false, 20, mGlModelBuffer);
			mGlModelBuffer.position(3);
			GLES20.glEnableVertexAttribArray(mPanAttribPosition);
			GLES20.glVertexAttribPointer(mPanTexCoordHandle, 2, GLES20.GL_FLOAT, false, 20, mGlModelBuffer );
			GLES20.glEnableVertexAttribArray(mPanTexCoordHandle);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mGlModel.getNum());
			checkGLError("Drawing default(shperome)");
		}
	}
	
	/**
	 * Combines onNewFrame and onDrawEye's non-plan path for one eye. It always applies the
	 * perspective product, even in plan watch mode, so plan planes drawn through here are not
	 * given onDrawEye's fixed X flip.
	 */
	public void onDrawFrame(float[] headTransform, Eye eye, Eye otherEye)
	{
		Matrix.setLookAtM(mCamera, 0, 0.0f, 0.0f, CAMERA_Z, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
		System.arraycopy(headTransform, 0, mHeadView, 0, 16);
		checkGLError("onReadyToDraw");

		// Generate a clean slate at each frame before drawing.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		checkGLError("mColorParam");

		// Apply the eye transformation to the camera.
		Matrix.multiplyMM(mView, 0, eye.getEyeView(), 0, mCamera, 0);

		// Build the ModelView and ModelViewProjection matrices.
		float[] perspective = eye.getPerspective(Z_NEAR, Z_FAR);
		Matrix.multiplyMM(mModelView, 0, mView, 0, mModelPan, 0);
		Matrix.multiplyMM(mModelViewProjection, 0, perspective, 0, mModelView, 0);

		drawPana(eye);
	}
	
    public void onFinishFrame(Viewport viewport)
    {

    }
}
