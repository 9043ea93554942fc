/*
 * Public static fields that any class can read and write: a camera address, a video URL and eight
 * flags, all starting null or false.
 */
package com.dorlavia.dvr;

public class GlobalState {
	public static String cameraAddress = null;
	public static boolean sdcardReadonlyFlag = false;
	public static boolean sdcardErrorFlag = false;
	public static boolean sdcardStatusReadonlyFlag = false;
	public static boolean sdcardStatusErrorFlag = false;
	public static boolean recordingFlag = false;
	public static String videoUrl = null;
	public static boolean formatFlag = false;
	public static boolean fsckFlag = false;
	public static boolean shutdownFlag = false;
}
