/*
 * A plain size holder; Eye.getPerspective takes width over height as its aspect ratio.
 */
package com.taltenia;

/**
 * Viewport.java
 * 一只眼（或整个画面）的绘制区域大小。
 */
public class Viewport {
	public int width;
	public int height;
}
