package com.taltenia;

/**
 * Coordinate.java
 * 三维坐标点。
 */
public class Coordinate {
	public float x;
	public float y;
	public float z;
	/**
	 * One scratch instance shared by every Coordinate, so rotations on different threads must not
	 * overlap.
	 */
	private static Coordinate tmp = new Coordinate();

	/**
	 * Instantiates a new coordinate.
	 */
	public Coordinate() {
		x = 0f;
		y = 0f;
		z = 0f;
	}

	/**
	 * Instantiates a new coordinate.
	 *
	 * @param x
	 *            x坐标
	 * @param y
	 *            y坐标
	 * @param z
	 *            z坐标
	 */
	private Coordinate(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Inits坐标的值。
	 *
	 * @param x
	 *            x坐标
	 * @param y
	 *            y坐标
	 * @param z
	 *            z坐标
	 */
	public final void init(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Copy. 复制数据
	 *
	 * @param src
	 *            the src
	 */
	public final void copy(Coordinate src) {
		this.x = src.x;
		this.y = src.y;
		this.z = src.z;
	}

	/**
	 * Rescale. 缩放永远都是三个坐标一起缩放
	 */
	public final void rescale(Float rate) {
		// A null rate throws NullPointerException when unboxed. All three axes always scale
		// together.
		this.x *= rate;
		this.y *= rate;
		this.z *= rate;
	}

	/**
	 * Rotate by y axis. 沿y轴旋转
	 *
	 * @param a
	 *            标准的弧度单位
	 */
	public final void rotateByYaxis(float a) {
		float cos = (float) Math.cos(a);
		float sin = (float) Math.sin(a);
		// The old values are kept so the second axis is computed from the pre-rotation first axis.
		// For example, rotating (1,0,0) by π/2 gives (0,0,-1).
		tmp.init(x, y, z);
		this.x = tmp.x * cos + tmp.z * sin;
		this.z = tmp.x * -sin + tmp.z * cos;
	}

	/**
	 * Rotate by z axis. 沿z轴旋转
	 *
	 * @param a
	 *            标准的弧度单位
	 */
	public final void rotateByZaxis(float a) {
		float cos = (float) Math.cos(a);
		float sin = (float) Math.sin(a);
		tmp.init(x, y, z);
		this.x = tmp.x * cos - tmp.y * sin;
		this.y = tmp.x * sin + tmp.y * cos;
	}

	/**
	 * Rotate by x axis. 沿x轴旋转
	 *
	 * @param a
	 *            标准的弧度单位
	 */
	public final void rotateByXaxis(float a) {
		float cos = (float) Math.cos(a);
		float sin = (float) Math.sin(a);
		tmp.init(x, y, z);
		this.y = tmp.y * cos - tmp.z * sin;
		this.z = tmp.y * sin + tmp.z * cos;
	}

	@Override
	public final String toString() {
		return x + "," + y + "," + z;
	}
}
