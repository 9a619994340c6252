/*
 * Shows a dimmed full-screen overlay with a spinner and a loading caption followed by dots while a
 * search is in progress, and closes itself when the search ends. In onCreate it first registers a
 * listener on the SearchController singleton that finishes the activity on success or on failure.
 * It then builds the whole view tree in code. Finally, when the launching intent marks the contact
 * as already available locally, it tells the controller straight away that a search was sent and
 * succeeded.
 */
package com.ralmera.manual_search;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import core.AppConfig;
import app.intents.Logger;
import core.SearchController;

import com.ralmera.android.ui.wic.dancing_dots.DotsTextView;

/**
 * In case we need to do a foreground search
 * once it's done, kill this dialog activity
 */
public class LoadingActivity extends Activity {

    private static final String logTag = LoadingActivity.class.getSimpleName();
    private final int retryLimit = 20;
    /**
     * Read from the LOCAL_CONTACT intent extra and false when the extra is absent; it decides
     * whether onCreate reports the search as finished immediately.
     */
    private boolean hasContactLocally = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasContactLocally = getIntent().getBooleanExtra("LOCAL_CONTACT", false);

        // Registered before the notifications at the end of onCreate are issued, so this
        // activity's listener is the one in place when they are sent.
        SearchController.getInstance(this).setListener(
                new RalmeRaSearchProcessListener() {
                    @Override
                    public void onSearchSent() {
                        Logger.debug(logTag, "onSearchSent");
                    }

                    @Override
                    public void onSearchSuccess() {
                        Logger.debug(logTag, "onSearchSuccess");
                        LoadingActivity.this.finish();
                    }

                    @Override
                    public void onSearchFailed(String failCode) {
                        Logger.error(logTag, "onSearchFailed with " + failCode);
                        // A failure is logged twice, once as an error carrying the code and once
                        // as the stack trace of a locally built exception, and then the activity
                        // finishes.
                        try {
                            throw new Exception("onSearchFailed with " + failCode);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            LoadingActivity.this.finish();
                        }
                    }
                });

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final FrameLayout parentLayout = new FrameLayout(this);
        // ARGB colour with alpha 0x88 (136 of 255), so whatever is behind the activity shows
        // through about half dimmed.
        parentLayout.setBackgroundColor(Color.parseColor("#88000000"));

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        linearLayout.addView(new ProgressBar(this), linearLayoutParams);

        TextView dotsAnimationTextView;
        LinearLayout textViewHolder = new LinearLayout(this);
        textViewHolder.setOrientation(LinearLayout.HORIZONTAL);
        TextView tvContactSearched = new TextView(this);
        tvContactSearched.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        // Any literal "..." is removed from the configured text because the dots come from the
        // separate view beside it; for example "Searching..." becomes "Searching".
        tvContactSearched.setText(AppConfig.getInstance().loadingText.replace("...", ""));
        textViewHolder.addView(tvContactSearched);
        // API levels above GINGERBREAD_MR1 (10) get the animated DotsTextView with a period of
        // 1000, while older ones get a plain TextView showing a static "...".
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            dotsAnimationTextView = new DotsTextView(this);
            ((DotsTextView) dotsAnimationTextView).setPeriod(1000);

        } else {
            dotsAnimationTextView = new TextView(this);
            dotsAnimationTextView.setText("...");
        }
        dotsAnimationTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        dotsAnimationTextView.setTextColor(Color.WHITE);
        // One LinearLayout params object is shared by the spinner, this dots view and the text
        // row, so all three are centred horizontally.
        dotsAnimationTextView.setLayoutParams(linearLayoutParams);
        textViewHolder.addView(dotsAnimationTextView);
        linearLayout.addView(textViewHolder, linearLayoutParams);
        parentLayout.addView(linearLayout, layoutParams);

        setContentView(parentLayout, params);
        Logger.debug(logTag, "hasContactLocally=" + hasContactLocally);
        // A contact that is already available locally needs no search, so the sent and success
        // notifications are issued right away.
        if (hasContactLocally) {
            SearchController.getInstance(this).notifySearchSent();
            SearchController.getInstance(this).notifySearchSuccess();
        }
    }
}
