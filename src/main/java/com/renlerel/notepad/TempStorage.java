package com.renlerel.notepad;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Picks a temp folder: "temp" on external storage when mounted, otherwise the app cache dir. The
 * path is static, so it is shared by all instances.
 */
public class TempStorage 
{


	private static File tempDir;

	public TempStorage(Context context)
	{
		String state = android.os.Environment.getExternalStorageState();
		if (state.equals(android.os.Environment.MEDIA_MOUNTED)) 
		{  
			// External storage is mounted: use a temp folder on it
			tempDir = new File(Environment.getExternalStorageDirectory(), "temp");
		} 
		else 
		{
			// Fall back to the app's cache directory
			tempDir = context.getCacheDir();
		}
		if(!tempDir.exists())
		{
			tempDir.mkdirs();
		}  
	}
	

}
