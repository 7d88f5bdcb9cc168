/*
 * Reads an image's dimensions first, picks a power-of-two sample size from the screen size
 * recorded at construction, then decodes the smaller bitmap and hands it to an ImageView.
 */
package com.renlerel.notepad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Decodes image files down-sampled to at most the screen size. Decoding runs on the calling
 * thread.
 */
public class ImageLoader 
{
	private int maxWidth;
	/**
	 * Fixed at construction; a later rotation does not change them.
	 */
	private int maxHeight;
	
	public ImageLoader(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		maxWidth = metrics.widthPixels;
		maxHeight = metrics.heightPixels;
	}
	
	/**
	 * A file that cannot be decoded leaves the view empty.
	 */
	public void displayImage(String path, ImageView imageView)
	{
		imageView.setImageBitmap(decode(path));
	}
	
	Bitmap decode(String path)
	{
		// First pass reads only the size
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// A file BitmapFactory cannot read leaves the sizes non-positive, so the second decode is
		// skipped.
		if(options.outWidth <= 0 || options.outHeight <= 0)
			return null;
		// Powers of two until both sides fit, e.g. 4000x3000 on a 1080x1920 screen gives 4
		int sampleSize = 1;
		// Integer division: a 1081-pixel side on a 1080 screen still doubles to 2.
		while(options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight)
			sampleSize *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
