/*
 * Stand-in for the arc chart library's SeriesItem (com.hookedonplay.decoviewlib), which no
 * registry here serves: one arc's colour, range (min, max, start value), line width and the
 * interpolator of its moves. Built with SeriesItem.Builder as the app does.
 */
package com.hookedonplay.decoviewlib.charts;

import android.animation.TimeInterpolator;

/**
 * Holds only colour, range, line width and interpolator; the library's SeriesItem also has a
 * two-colour Builder and options such as inset, rounded caps, chart style, spin duration and a
 * series label, which this stub leaves out.
 */
public class SeriesItem {
    private final int color;
    private final float minValue;
    private final float maxValue;
    private final float initialValue;
    private final float lineWidth;
    private final TimeInterpolator interpolator;

    private SeriesItem(Builder builder) {
        color = builder.color;
        minValue = builder.minValue;
        maxValue = builder.maxValue;
        initialValue = builder.initialValue;
        lineWidth = builder.lineWidth;
        interpolator = builder.interpolator;
    }

    public int getColor() {
        return color;
    }

    public float getMinValue() {
        return minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public float getInitialValue() {
        return initialValue;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public TimeInterpolator getInterpolator() {
        return interpolator;
    }

    public static class Builder {
        private final int color;
        private float minValue = 0f;
        private float maxValue = 100f;
        private float initialValue = 0f;
        private float lineWidth = 30f;
        private TimeInterpolator interpolator;

        public Builder(int color) {
            this.color = color;
        }

        public Builder setRange(float minValue, float maxValue, float initialValue) {
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.initialValue = initialValue;
            return this;
        }

        public Builder setLineWidth(float lineWidth) {
            this.lineWidth = lineWidth;
            return this;
        }

        public Builder setInterpolator(TimeInterpolator interpolator) {
            this.interpolator = interpolator;
            return this;
        }

        public SeriesItem build() {
            return new SeriesItem(this);
        }
    }
}
