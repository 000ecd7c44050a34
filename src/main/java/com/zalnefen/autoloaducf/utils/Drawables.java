/*
 * Builds rounded button backgrounds that darken to three quarters of each colour channel while
 * pressed.
 */
package com.zalnefen.autoloaducf.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

public class Drawables {

    /**
     * Rounded background in the given colour; a pressed button shows a darker shade of it.
     */
    public static Drawable createButtonBackgroundDrawable(Context context, int color) {
        StateListDrawable drawable = new StateListDrawable();
        // Example: colour (200, 100, 40) gives pressed (150, 75, 30), with integer division
        // rounding down.
        drawable.addState(new int[]{ android.R.attr.state_pressed },
                shape(context, Color.rgb(Color.red(color) * 3 / 4, Color.green(color) * 3 / 4, Color.blue(color) * 3 / 4)));
        // The empty state set matches any state, so it has to come after the pressed entry.
        drawable.addState(new int[]{}, shape(context, color));

        return drawable;
    }

    private static GradientDrawable shape(Context context, int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(4 * context.getResources().getDisplayMetrics().density);

        return shape;
    }
}
