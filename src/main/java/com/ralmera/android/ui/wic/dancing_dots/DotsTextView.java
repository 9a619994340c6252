package com.ralmera.android.ui.wic.dancing_dots;

import android.content.Context;
import android.widget.TextView;

/**
 * A text view whose text steps through ".", ".." and "..." and round again, one cycle a period,
 * while it is attached to a window.
 */
public class DotsTextView extends TextView {

    private static final String[] DOTS = {".", "..", "..."};

    private int period = 1000;
    private int step = 0;

    private final Runnable stepper = new Runnable() {
        @Override
        public void run() {
            setText(DOTS[step]);
            step = (step + 1) % DOTS.length;
            postDelayed(this, period / DOTS.length);
        }
    };

    public DotsTextView(Context context) {
        super(context);
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(stepper);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(stepper);
        super.onDetachedFromWindow();
    }
}
