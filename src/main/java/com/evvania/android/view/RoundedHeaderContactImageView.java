/*
 * Draws the inherited header image clipped to the largest centred circle that fits the view, then
 * strokes a white ring just inside that circle. Every constructor sets up the ring paint once, and
 * the clip path object is reused on each draw.
 */
package com.evvania.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Header photo drawn as a circle with a white ring around it.
 */
public class RoundedHeaderContactImageView extends HeaderContactImageView {

    private static final float BORDER_WIDTH_DP = 3;

    private final Path clipPath = new Path();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundedHeaderContactImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupBorder();
    }

    public RoundedHeaderContactImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupBorder();
    }

    public RoundedHeaderContactImageView(Context context) {
        super(context);
        setupBorder();
    }

    private void setupBorder() {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        // The 3 dp width becomes pixels for the screen density, e.g. 6 px at density 2.0, and it
        // is fixed at construction.
        borderPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BORDER_WIDTH_DP,
                getResources().getDisplayMetrics()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // A 200x120 view gives centre (100, 60) and radius 60, so the circle touches the top and
        // bottom edges.
        float radius = Math.min(centerX, centerY);

        // The image is clipped to the largest circle that fits; the ring is drawn on top, inside
        // that circle, so it is not cut off.
        clipPath.reset();
        clipPath.addCircle(centerX, centerY, radius, Path.Direction.CW);
        // Saving before the clip and restoring after the image keeps the clip from applying to the
        // ring or to anything drawn later on this canvas.
        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);

        // A stroke is centred on its path, so shrinking the radius by half the width keeps the
        // whole ring inside the circle: radius 60 with a 6 px stroke draws at 57 and covers 54 to
        // 60.
        canvas.drawCircle(centerX, centerY, radius - borderPaint.getStrokeWidth() / 2, borderPaint);
    }
}
