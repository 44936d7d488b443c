/*
 * Subclasses fill the vertex, texture-coordinate and index buffers and set mNum to the index
 * count; makeBuffer then expands that indexed mesh into one direct buffer of interleaved xyz and
 * st floats, five per index, reading neither normals nor colours.
 */
package com.taltenia;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * The Class GeoBufferFactory. 生成mesh，由xyz和st(uv)组成
 */
public abstract class GeoBufferFactory {
	protected int mNum = 0;
	protected FloatBuffer mVertexData = null;
	protected FloatBuffer mTexCoods = null;
	protected FloatBuffer mNormalData = null;

	protected ShortBuffer indexBuffer = null;

	// 可以为空
	protected FloatBuffer mColorData = null;


	/**
	 * Gets the num.
	 *
	 * @return the num
	 */
	public final int getNum() {
		return mNum;
	}

	/**
	 * Make buffer. 按index展开为交错的xyz+st数据
	 *
	 * @return the float buffer
	 */
	public final FloatBuffer makeBuffer() {
		// Absolute puts keep the position at zero; for example, mNum 3 gives 4*3*5 = 60 bytes, 15
		// floats, and index 2 reads vertex floats 6 to 8 and st floats 4 to 5.
		FloatBuffer buffer = ByteBuffer
				.allocateDirect(4 * mNum * (3 + 2)).order(ByteOrder.nativeOrder()).asFloatBuffer();
		int j = 0;
		for (int i = 0; i < mNum; i++) {
			int index = indexBuffer.get(i);
			buffer.put(j++, mVertexData.get(index * 3));
			buffer.put(j++, mVertexData.get(index * 3 + 1));
			buffer.put(j++, mVertexData.get(index * 3 + 2));
			buffer.put(j++, mTexCoods.get(index * 2));
			buffer.put(j++, mTexCoods.get(index * 2 + 1));
		}
		return buffer;
	}
}
