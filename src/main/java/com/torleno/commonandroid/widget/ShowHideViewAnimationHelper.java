package com.torleno.commonandroid.widget;

import android.view.View;

/**
 * Show and hide animations for single views. A hide ends with the view GONE and its scale and
 * offset restored; a show makes the view VISIBLE first. Starting a new animation on a view cancels
 * the one running on the same properties, whose end action then does not run.
 */
public class ShowHideViewAnimationHelper {

    static final long DURATION_MS = 250;
    static final long FADE_DURATION_MS = 150;

    public void startShowFromCenter(View view) {
        view.animate().cancel();
        view.setVisibility(View.VISIBLE);
        view.setScaleX(0);
        view.setScaleY(0);
        view.animate().scaleX(1).scaleY(1).setDuration(DURATION_MS);
    }

    public void startHideToCenter(final View view) {
        view.animate().scaleX(0).scaleY(0).setDuration(DURATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
                view.setScaleX(1);
                view.setScaleY(1);
            }
        });
    }

    /**
     * Fades the view out, runs the given runnable, then fades the view back in.
     */
    public void startFadeOutThenInAnimation(final View view, final Runnable runBetween) {
        view.animate().alpha(0).setDuration(FADE_DURATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                runBetween.run();
                view.animate().alpha(1).setDuration(FADE_DURATION_MS);
            }
        });
    }

    public void startHideSlideRight(final View view) {
        view.animate().translationX(view.getWidth()).setDuration(DURATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
                view.setTranslationX(0);
            }
        });
    }

    public void startShowSlideLeft(View view) {
        view.animate().cancel();
        view.setVisibility(View.VISIBLE);
        view.setTranslationX(view.getWidth());
        view.animate().translationX(0).setDuration(DURATION_MS);
    }
}
