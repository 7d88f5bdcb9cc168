/*
 * Holds the app's storage paths as static fields, which are filled each time an instance is
 * constructed. appRoot joins the external storage directory with a string from the native
 * "hello-jni" library, and each sub-path comes from its own native method.
 */
package com.renlerel.notepad;

import android.os.Environment;

public class Utils 
{
	static String appRoot;
	static String imagesPath;
	static String videosPath;
	static String audioPath;
	static String filesPath;
	
	Utils()
	{
		appRoot = Environment.getExternalStorageDirectory().toString() + stringFromJNI();
		imagesPath = images();
		videosPath = videos();
		audioPath = audio();
		filesPath = files();
	}
	
	static
	{
		System.loadLibrary("hello-jni");

	}
	public static native String files();
	public static native String images();
	public static native String videos();
	public static native String audio();
	public static native String stringFromJNI();
	
}
