/*
 * Fills a triangle whose corners are fixed once, in the constructor, from the rectangle given
 * there. The path never reads the drawable's bounds, so later setBounds calls do not move the
 * triangle. Alpha and colour filter both go to its single paint.
 */
package com.evlevan.crossdj.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A filled triangle inside the given rectangle, pointing up (top) or down (bottom).
 */
public class ArrowDrawable extends Drawable {

    public enum Orientation {
        top, bottom
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public ArrowDrawable(Rect arrowBounds, int color, Orientation orientation) {
        paint.setColor(color);
        // The base lies on the side opposite the tip: for a top arrow in (0,0,20,10), the base
        // runs from (0,10) to (20,10) and the tip is at (10,0).
        int base = orientation == Orientation.top ? arrowBounds.bottom : arrowBounds.top;
        int tip = orientation == Orientation.top ? arrowBounds.top : arrowBounds.bottom;
        path.moveTo(arrowBounds.left, base);
        path.lineTo(arrowBounds.centerX(), tip);
        path.lineTo(arrowBounds.right, base);
        path.close();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the triangle leaves the rectangle's corners uncovered and its edges
        // are anti-aliased.
        return PixelFormat.TRANSLUCENT;
    }
}
