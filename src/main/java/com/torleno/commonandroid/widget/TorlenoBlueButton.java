package com.torleno.commonandroid.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.widget.Button;

/**
 * The app's blue action button: white text on blue, darker blue while pressed. The pressed state
 * is added before the wildcard because the first matching state wins.
 */
public class TorlenoBlueButton extends Button {

    static final int BUTTON_COLOR = Color.argb(255, 2, 113, 206);
    static final int BUTTON_PRESSED_COLOR = Color.argb(255, 0, 83, 176);
    static final int TEXT_COLOR = Color.WHITE;

    public TorlenoBlueButton(Context context) {
        super(context);

        StateListDrawable drawables = new StateListDrawable();
        drawables.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(BUTTON_PRESSED_COLOR));
        drawables.addState(StateSet.WILD_CARD, new ColorDrawable(BUTTON_COLOR));
        setBackgroundDrawable(drawables);

        setTextColor(TEXT_COLOR);
    }
}
