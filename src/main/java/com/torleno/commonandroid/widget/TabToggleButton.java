/*
 * Builds a tab-style toggle button in code from a caller-given text and view id; colours bound to
 * the checked state show which tab is selected.
 */
package com.torleno.commonandroid.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.Gravity;
import android.widget.CompoundButton;

/**
 * A tab that toggles when clicked: white text on blue while checked, grey text on light grey
 * otherwise.
 */
public class TabToggleButton extends CompoundButton {

    /**
     * This is the same blue as the blue action button.
     */
    static final int CHECKED_COLOR = Color.argb(255, 2, 113, 206);
    static final int UNCHECKED_COLOR = Color.argb(255, 220, 220, 220);
    static final int CHECKED_TEXT_COLOR = Color.WHITE;
    static final int UNCHECKED_TEXT_COLOR = Color.argb(255, 100, 100, 100);

    public TabToggleButton(Context context, String text, int viewId) {
        super(context);
        setId(viewId);
        setText(text);
        setGravity(Gravity.CENTER);
        setClickable(true);

        // The checked state is added before the wildcard because a StateListDrawable uses the
        // first state that matches; in the reverse order every tab would show light grey.
        StateListDrawable drawables = new StateListDrawable();
        drawables.addState(new int[] { android.R.attr.state_checked }, new ColorDrawable(CHECKED_COLOR));
        drawables.addState(StateSet.WILD_CARD, new ColorDrawable(UNCHECKED_COLOR));
        setBackgroundDrawable(drawables);

        // The two arrays pair by index: the checked colour comes first and the wildcard is last as
        // the fallback.
        setTextColor(new ColorStateList(
                new int[][] { new int[] { android.R.attr.state_checked }, StateSet.WILD_CARD },
                new int[] { CHECKED_TEXT_COLOR, UNCHECKED_TEXT_COLOR }));
    }
}
