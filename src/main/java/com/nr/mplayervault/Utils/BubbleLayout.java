/*
 * Paints a speech-bubble background behind its child: a rounded rectangle with a triangle rising
 * from its top edge. The constructor pads the child so it sits inside the rectangle and below the
 * triangle.
 */
package com.nr.mplayervault.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Shows its child in a speech bubble whose tail points up, at what stands above it.
 */
public class BubbleLayout extends FrameLayout {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path bubble = new Path();
    private float tail;

    public BubbleLayout(Context context, AttributeSet attrs) {

        super(context, attrs);
        // A ViewGroup skips onDraw by default; without this the bubble would never be painted.
        setWillNotDraw(false);
        paint.setColor(0xFFFFF176);
        // tail is 8 dp in pixels and serves as the triangle's height, the corner radius and the
        // unit for the padding and triangle positions. At density 2 it is 16 px, giving 24 px of
        // side padding, 40 px at the top, and a triangle from x 32 to 64 with its tip at 48.
        tail = 8 * getResources().getDisplayMetrics().density;
        int padding = (int) (1.5f * tail);
        setPadding(padding, padding + (int) tail, padding, padding);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        bubble.reset();
        bubble.addRoundRect(new RectF(0, tail, getWidth(), getHeight()), tail, tail, Path.Direction.CW);
        bubble.moveTo(2 * tail, tail);
        bubble.lineTo(3 * tail, 0);
        bubble.lineTo(4 * tail, tail);
        bubble.close();
        canvas.drawPath(bubble, paint);
        super.onDraw(canvas);
    }
}
