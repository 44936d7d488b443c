/*
 * Builds one mesh per Type into plain arrays through begin and setVertex, either by quads or by
 * the sphere and octahedron builders. It then copies the arrays into the inherited direct buffers
 * and the index count that drawing reads. Each vertex has three position floats and two texture
 * floats under one shared index, and indices are stored as shorts.
 */
package com.taltenia;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * GeoBuffer.java
 * 按类型生成VrHelper绘制用的mesh：球面、八面体、2D平面、两种3D平面。
 * 纹理坐标按SurfaceTexture原始方向：t = 0 为画面顶端。
 */
public class GeoBuffer extends GeoBufferFactory {

	public enum Type {
		DEFAULT,
		CUBE_OCTAHEDRON,
		CUBE_WITH_CUBE_3600V,
		CUBE_WITH_CUBE_8V,
		CUBE_WITH_GEO_3600V,
		PLAN_2D,
		PLAN_3D_SIDEBYSIDE,
		PLAN_3D_OVERUNDER
	}

	private static final float RADIUS = 50.0f;
	private static final int SLICES = 64;
	private static final int STACKS = 32;
	// 两个3D平面的中心，VrHelper按眼平移STEREO_CAMERA_DISTANCE
	private static final float EYE_SHIFT = 1024.0f;

	private float[] mVertices;
	private float[] mTex;
	private short[] mIndices;

	public GeoBuffer(Type type) {
		switch (type) {
		case CUBE_OCTAHEDRON:
			makeOctahedron();
			break;
		case PLAN_2D:
			begin(4, 6);
			addQuad(0, 0, 0, 1, 0, 1);
			break;
		case PLAN_3D_SIDEBYSIDE:
			// 左眼看+1024处的画面左半，右眼看-1024处的画面右半
			begin(8, 12);
			addQuad(0, EYE_SHIFT, 0, 0.5f, 0, 1);
			addQuad(4, -EYE_SHIFT, 0.5f, 1, 0, 1);
			break;
		case PLAN_3D_OVERUNDER:
			// 左眼取上半，右眼取下半
			begin(8, 12);
			addQuad(0, EYE_SHIFT, 0, 1, 0, 0.5f);
			addQuad(4, -EYE_SHIFT, 0, 1, 0.5f, 1);
			break;
		default:
			// CUBE_WITH_* 未实现，与DEFAULT一样用球面
			makeSphere();
			break;
		}
		// GL calls that take a Buffer need direct memory in native byte order, and position(0)
		// makes reading start at the first element.
		mVertexData = floatBuffer(mVertices);
		mTexCoods = floatBuffer(mTex);
		indexBuffer = ByteBuffer.allocateDirect(mIndices.length * 2)
				.order(ByteOrder.nativeOrder()).asShortBuffer();
		indexBuffer.put(mIndices).position(0);
		// The draw count is the index count: 6 for PLAN_2D, 12 for the 3D planes, 24 for the
		// octahedron and 12288 for the sphere.
		mNum = mIndices.length;
	}

	/**
	 * Must run before any setVertex or addQuad call; the counts are in vertices and indices, not
	 * floats.
	 */
	private void begin(int vertexCount, int indexCount) {
		mVertices = new float[vertexCount * 3];
		mTex = new float[vertexCount * 2];
		mIndices = new short[indexCount];
	}

	private void setVertex(int i, float x, float y, float z, float s, float t) {
		mVertices[i * 3] = x;
		mVertices[i * 3 + 1] = y;
		mVertices[i * 3 + 2] = z;
		mTex[i * 2] = s;
		mTex[i * 2 + 1] = t;
	}

	/**
	 * z = 0 上以(cx, 0)为中心、边长2的四边形，纹理取[s0,s1]x[t0,t1]。
	 * 平面的矩阵沿X轴转了180度，y = 1 在屏幕下方，所以 t 随 y 增大。
	 */
	private void addQuad(int first, float cx, float s0, float s1, float t0, float t1) {
		setVertex(first, cx - 1, -1, 0, s0, t0);
		setVertex(first + 1, cx + 1, -1, 0, s1, t0);
		setVertex(first + 2, cx + 1, 1, 0, s1, t1);
		setVertex(first + 3, cx - 1, 1, 0, s0, t1);
		// Each quad owns six consecutive indices: first 4 gives n 6 and indices 4,5,6,4,6,7, two
		// triangles that share the diagonal from 4 to 6.
		int n = first / 4 * 6;
		short[] order = { 0, 1, 2, 0, 2, 3 };
		for (int i = 0; i < 6; i++) {
			mIndices[n + i] = (short) (first + order[i]);
		}
	}

	/**
	 * 等距柱状投影的球面：s 沿经度，s = 0.5 在 -z 正前方；t 沿纬度，t = 0 在正上方。
	 */
	private void makeSphere() {
		// An extra column and an extra row duplicate the seam and the poles so that s and t can
		// reach 1: 65 x 33 = 2145 vertices and 64 x 32 x 6 = 12288 indices.
		begin((SLICES + 1) * (STACKS + 1), SLICES * STACKS * 6);
		Coordinate c = new Coordinate();
		int v = 0;
		for (int i = 0; i <= STACKS; i++) {
			float t = (float) i / STACKS;
			for (int j = 0; j <= SLICES; j++) {
				float s = (float) j / SLICES;
				// (0,1,0) 向 -z 倒下 t*π，再绕Y轴转到经度
				c.init(0, 1, 0);
				c.rotateByXaxis((float) (-t * Math.PI));
				c.rotateByYaxis((float) (-(s - 0.5f) * 2 * Math.PI));
				c.rescale(RADIUS);
				setVertex(v++, c.x, c.y, c.z, s, t);
			}
		}
		int n = 0;
		for (int i = 0; i < STACKS; i++) {
			for (int j = 0; j < SLICES; j++) {
				// a is vertex j of row i and b is the same column one row down; for example i 0, j
				// 0 gives a 0, b 65 and the triangles (0,65,1) and (1,65,66).
				short a = (short) (i * (SLICES + 1) + j);
				short b = (short) (a + SLICES + 1);
				mIndices[n++] = a;
				mIndices[n++] = b;
				mIndices[n++] = (short) (a + 1);
				mIndices[n++] = (short) (a + 1);
				mIndices[n++] = b;
				mIndices[n++] = (short) (b + 1);
			}
		}
	}

	/**
	 * 八面体，八面展开图：上半球在中间的菱形，下半球折到四角。
	 * 每个面有自己的三个顶点，因为下半球的顶点在四个角上各不相同。
	 */
	private void makeOctahedron() {
		begin(24, 24);
		int v = 0;
		for (int face = 0; face < 8; face++) {
			// Face bits choose the octant: bit 0 flips x, bit 1 flips z, and faces 4 to 7 take the
			// lower pole, so face 5 is -x, +z, -y.
			float sx = (face & 1) == 0 ? 1 : -1;
			float sz = (face & 2) == 0 ? 1 : -1;
			float sy = face < 4 ? 1 : -1;
			setVertex(v, sx * RADIUS, 0, 0, 0.5f + sx * 0.5f, 0.5f);
			// An upper pole maps to the centre (0.5,0.5), and a lower pole goes to the corner
			// picked by sx and sz, so face 5 puts it at (0,1).
			setVertex(v + 1, 0, sy * RADIUS, 0, sy > 0 ? 0.5f : 0.5f + sx * 0.5f, sy > 0 ? 0.5f : 0.5f + sz * 0.5f);
			setVertex(v + 2, 0, 0, sz * RADIUS, 0.5f, 0.5f + sz * 0.5f);
			for (int k = 0; k < 3; k++) {
				mIndices[v + k] = (short) (v + k);
			}
			v += 3;
		}
	}

	private static FloatBuffer floatBuffer(float[] data) {
		FloatBuffer b = ByteBuffer.allocateDirect(data.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		b.put(data).position(0);
		return b;
	}
}
