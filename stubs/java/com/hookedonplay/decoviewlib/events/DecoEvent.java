/*
 * Stand-in for the arc chart library's DecoEvent (com.hookedonplay.decoviewlib), which no registry
 * here serves: a move of one series (by index) to a new value over a duration. Built with
 * DecoEvent.Builder as the app does.
 */
package com.hookedonplay.decoviewlib.events;

public class DecoEvent {
    private final float endPosition;
    private final int index;
    private final long duration;

    private DecoEvent(Builder builder) {
        endPosition = builder.endPosition;
        index = builder.index;
        duration = builder.duration;
    }

    public float getEndPosition() {
        return endPosition;
    }

    public int getIndex() {
        return index;
    }

    public long getDuration() {
        return duration;
    }

    public static class Builder {
        private final float endPosition;
        private int index;
        private long duration = 1000;

        public Builder(float endPosition) {
            this.endPosition = endPosition;
        }

        public Builder setIndex(int index) {
            this.index = index;
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public DecoEvent build() {
            return new DecoEvent(this);
        }
    }
}
