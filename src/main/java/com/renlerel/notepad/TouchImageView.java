/*
 * Drives the image through one Matrix: fitImage resets it to a centred fit whenever the drawable
 * or view size changes, and pinches post-scale it around the fingers' focus point, with scale
 * tracking the zoom so it can be clamped.
 */
package com.renlerel.notepad;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Full-screen image that starts fitted to the view. Pinching zooms between 1x and 4x.
 */
public class TouchImageView extends ImageView
{
	static final float MAX_SCALE = 4f;
	
	private Matrix matrix = new Matrix();
	private ScaleGestureDetector scaleDetector;
	// Zoom relative to the fitted image
	private float scale = 1f;
	
	public TouchImageView(Context context)
	{
		super(context);
		init(context);
	}
	
	public TouchImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context)
	{
		// setImageMatrix only takes effect under the MATRIX scale type.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				// Clamps the running zoom, e.g. at scale 3.5 a gesture factor of 1.5 would give
				// 5.25, is held at 4, and the matrix is scaled by only 4 / 3.5 ≈ 1.14.
				float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
				float factor = newScale / scale;
				scale = newScale;
				// Scaling about the focus keeps the point between the fingers fixed on screen.
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}
	
	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable);
		fitImage();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// The view's size is first known here, so an image set earlier gets fitted now.
		fitImage();
	}
	
	/**
	 * Resets to fit-centre. Does nothing until both the image and the view size are known.
	 */
	private void fitImage()
	{
		Drawable drawable = getDrawable();
		// The super constructor may set an image before the fields are assigned
		if(matrix == null || drawable == null || getWidth() == 0 || getHeight() == 0)
			return;
		scale = 1f;
		matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		setImageMatrix(matrix);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// While two fingers are down the pinch is the image's, not a page drag of the pager
		getParent().requestDisallowInterceptTouchEvent(event.getPointerCount() > 1);
		scaleDetector.onTouchEvent(event);
		// Returning true keeps the later move and up events of the gesture coming to this view.
		return true;
	}
}
