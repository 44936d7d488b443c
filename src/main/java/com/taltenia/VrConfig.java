/*
 * Holds the SDK version label and the native library name VrChoreographer loads.
 */
package com.taltenia;

/**
 * VR SDK配置类，用于对sdk的一些定制
 */
public class VrConfig {
	public static String VERSION = "version 0.1";
	public static String NATIVE_FILE = "VrSDK";
}
