/*
 * Stand-in for the arc chart library's DecoView (com.hookedonplay.decoviewlib), which no registry
 * here serves. Only what the app calls: deleteAll(), addSeries(SeriesItem) (returns the series'
 * index) and addEvent(DecoEvent). It holds the series and each one's current value, moves a value
 * with an animator when an event comes, and draws each series as an arc from 12 o'clock,
 * clockwise, covering the value's share of the series' range.
 */
package com.hookedonplay.decoviewlib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;

import java.util.ArrayList;
import java.util.List;

public class DecoView extends View {
    private final List<SeriesItem> series = new ArrayList<>();
    private final List<Float> values = new ArrayList<>();
    private final List<ValueAnimator> animators = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public DecoView(Context context) {
        this(context, null);
    }

    public DecoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void deleteAll() {
        for (ValueAnimator animator : animators) {
            animator.cancel();
        }
        animators.clear();
        series.clear();
        values.clear();
        invalidate();
    }

    public int addSeries(SeriesItem item) {
        series.add(item);
        values.add(item.getInitialValue());
        invalidate();
        return series.size() - 1;
    }

    public void addEvent(DecoEvent event) {
        final int index = event.getIndex();
        SeriesItem item = series.get(index);
        final ValueAnimator animator = ValueAnimator.ofFloat(values.get(index), event.getEndPosition());
        animator.setDuration(event.getDuration());
        if (item.getInterpolator() != null) {
            animator.setInterpolator(item.getInterpolator());
        }
        animator.addUpdateListener(a -> {
            if (index < values.size() && animators.contains(a)) {
                values.set(index, (Float) a.getAnimatedValue());
                invalidate();
            }
        });
        animators.add(animator);
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < series.size(); i++) {
            SeriesItem item = series.get(i);
            float range = item.getMaxValue() - item.getMinValue();
            if (range <= 0f) {
                continue;
            }
            float share = Math.max(0f, Math.min(1f, (values.get(i) - item.getMinValue()) / range));
            float half = item.getLineWidth() / 2f;
            bounds.set(getPaddingLeft() + half, getPaddingTop() + half,
                    getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
            paint.setColor(item.getColor());
            paint.setStrokeWidth(item.getLineWidth());
            canvas.drawArc(bounds, -90f, 360f * share, false, paint);
        }
    }
}
