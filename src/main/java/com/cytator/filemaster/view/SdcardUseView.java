/*
 * Holds an array of segments that may be set from any thread, and paints them in onDraw as
 * adjacent rectangles across the full width, each sized by its share of the total. Nothing is
 * drawn over the grey when there are no segments or their sizes add up to zero or less. Segment
 * fields are public and read at draw time.
 */
package com.cytator.filemaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar of coloured segments, each as wide as its share of the sum of all sizes,
 * drawn left to right over a light grey background.
 */
public class SdcardUseView extends View {

    /**
     * One part of the bar. The size is kept as a long so byte counts stay exact; the float
     * constructor exists for callers that pass a float literal.
     */
    public static class Segment {
        public int color;
        public long size;

        public Segment(int color, long size) {
            this.color = color;
            this.size = size;
        }

        /**
         * The cast truncates toward zero, so 2.9f becomes 2.
         */
        public Segment(int color, float size) {
            this(color, (long) size);
        }
    }

    private final Paint paint = new Paint();

    private Segment[] segments;

    public SdcardUseView(Context context) {
        super(context);
    }

    public SdcardUseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stores the segments and redraws; safe to call from any thread.
     */
    public void setSegments(Segment[] segments) {
        this.segments = segments;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, width, height, paint);

        // Reads the field once into a local, so both loops use the same array even if setSegments
        // swaps it mid-draw.
        Segment[] current = segments;
        if (current == null) {
            return;
        }
        // negative sizes count as 0
        long sum = 0;
        for (Segment segment : current) {
            sum += Math.max(segment.size, 0);
        }
        // Stops here rather than divide by a zero sum.
        if (sum <= 0) {
            return;
        }
        float left = 0;
        for (Segment segment : current) {
            // The share is computed in float before scaling. For width 300 and sizes 1 and 2, the
            // rectangles span 0..100 and 100..300, whereas integer division would make every share
            // 0.
            float right = left + width * ((float) Math.max(segment.size, 0) / sum);
            paint.setColor(segment.color);
            canvas.drawRect(left, 0, right, height, paint);
            left = right;
        }
    }
}
