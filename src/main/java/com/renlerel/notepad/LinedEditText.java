/*
 * Draws evenly spaced ruling lines behind an EditText's text, like lined paper; every constructor
 * prepares the same paint before onDraw uses it.
 */
package com.renlerel.notepad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

public class LinedEditText extends EditText
{
    private Paint paint;
    public LinedEditText(Context context)
    {
        super(context);
        initPaint();
    }

    public LinedEditText(Context context,AttributeSet attrs)
    {
        super(context,attrs);
        initPaint();
    }

    public LinedEditText(Context context,AttributeSet attrs,int defStyle)
    {
        super(context,attrs,defStyle);
        initPaint();
    }

    private void initPaint()
    {
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        // ARGB value: alpha 0x80 gives black at about half opacity.
        paint.setColor(0x80000000);
    }


    @Override
    protected void onDraw(Canvas canvas)
    {
        // The canvas is in the view's own coordinates, so the lines span 0 to the width.
        int left = 0;
        int right = getWidth();
        int topPadding = getPaddingTop();
        int bottomPadding = getPaddingBottom();
        int leftPadding = getPaddingLeft();
        int rightPadding = getPaddingRight();
        int viewHeight = getHeight();
        int lineHeight = getLineHeight();
        // Integer division drops a partial line: height 500, padding 20 top and bottom, line
        // height 46 give 460/46 = 10 lines, at y 66 through 480.
        int numberOfLines = (viewHeight-topPadding-bottomPadding)/lineHeight;
        int baseY = 0;
        for(int i=0;i<numberOfLines;i++)
        {
            baseY = (i+1)*lineHeight + topPadding;
            canvas.drawLine(left+leftPadding, baseY, right-rightPadding, baseY, paint);
        }

        // Called after the lines so the text is painted on top of them.
        super.onDraw(canvas);
    }

}
