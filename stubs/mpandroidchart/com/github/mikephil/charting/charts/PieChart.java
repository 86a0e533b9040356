/*
 * Stand-in for part of the MPAndroidChart library (v2 API), which no registry here serves. Written
 * for this project from its callers in TestResultActivity; it holds only the members the app calls.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;

/**
 * Draws one slice per entry, its angle in proportion to the entry's value, in the data set's
 * colours, with each slice's label and the description below the pie.
 */
public class PieChart extends View {
    private PieData data;
    private String description = "";
    private float phase = 1f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public PieData getData() {
        return data;
    }

    /** Sweeps the slices in over the given time. */
    public void animateY(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * This stub draws only filled slices, their x-labels and the description, and handles no
     * touch. The library's PieChart also draws a centre hole, a legend and value text by default,
     * shows a no-data message when data is null, and rotates and highlights slices on touch. When
     * the values sum to zero or less, this stub draws no slices.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textSize = 14 * getResources().getDisplayMetrics().density;
        paint.setTextSize(textSize);
        float size = Math.min(getWidth(), getHeight() - 2 * textSize);
        oval.set((getWidth() - size) / 2, 0, (getWidth() + size) / 2, size);
        if (data != null) {
            PieDataSet set = data.getDataSet();
            List<Entry> entries = set.getEntries();
            float total = 0;
            for (Entry e : entries) {
                total += e.getVal();
            }
            float start = -90;
            for (int i = 0; i < entries.size() && total > 0; i++) {
                Entry e = entries.get(i);
                float sweep = 360 * e.getVal() / total * phase;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor(i));
                canvas.drawArc(oval, start, sweep, true, paint);
                if (e.getVal() > 0 && e.getXIndex() < data.getXVals().size()) {
                    double mid = Math.toRadians(start + sweep / 2);
                    float r = size / 3;
                    String label = data.getXVals().get(e.getXIndex());
                    paint.setColor(Color.WHITE);
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(label, oval.centerX() + (float) (r * Math.cos(mid)),
                            oval.centerY() + (float) (r * Math.sin(mid)), paint);
                }
                start += sweep;
            }
        }
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(description, getWidth(), getHeight() - textSize / 2, paint);
    }
}
