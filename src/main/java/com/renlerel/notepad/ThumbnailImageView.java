/*
 * Measures like a plain ImageView, then replaces the height with the measured width so grid cells
 * come out square.
 */
package com.renlerel.notepad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Grid cell image that is as tall as it is wide.
 */
public class ThumbnailImageView extends ImageView
{
	public ThumbnailImageView(Context context)
	{
		super(context);
	}
	
	public ThumbnailImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		// The height spec from the parent is ignored here.
		setMeasuredDimension(width, width);
	}
}
