/*
 * setPoints stores the array and invalidates the view, so the next onDraw paints one yellow filled
 * circle per non-null point at its x and y. clear sets null, and the view then draws nothing.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Laid over the camera preview: draws a small dot at each point the QR reader found.
 */
public class PointsOverlayView extends View {

    private static final float RADIUS_DP = 5f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Held by reference; later changes to the same array show only at the next redraw.
     */
    private PointF[] points;

    public PointsOverlayView(Context context) {
        this(context, null);
    }

    public PointsOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setPoints(PointF[] points) {
        this.points = points;
        invalidate();
    }

    public void clear() {
        setPoints(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (points == null) {
            return;
        }
        // Converted from dp on each draw, e.g. 5 dp at density 2.0 gives a 10 px radius.
        float radius = RADIUS_DP * getResources().getDisplayMetrics().density;
        for (PointF point : points) {
            if (point != null) {
                canvas.drawCircle(point.x, point.y, radius, paint);
            }
        }
    }
}
