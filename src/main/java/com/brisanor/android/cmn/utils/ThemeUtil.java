package com.brisanor.android.cmn.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;

/**
 * Looks up the application's resources and theme attributes by name.
 */
public class ThemeUtil {

    /**
     * Returns the id of the resource with the given name and type in the application's package, or 0
     * when there is none.
     */
    public static int getResourceId(Context context, String name, String defType) {
        // Same as ResourcesUtil.getResId, but the type is given as its name, e.g. "drawable".
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    /**
     * Resolves a theme attribute of the context's theme. An unknown attribute (or id 0) gives an
     * empty value whose data is 0.
     */
    public static TypedValue getAttribute(Context context, int attrResId) {
        TypedValue typedValue = new TypedValue();
        if (attrResId != 0) {
            // true follows references, so data holds the final value rather than another
            // resource's id.
            context.getTheme().resolveAttribute(attrResId, typedValue, true);
        }
        return typedValue;
    }

    /**
     * A colour list for the pressed, selected and disabled states, with the normal colour for the
     * rest.
     */
    public static ColorStateList makeDefaultSelector(Context context, int normalColor, int pressedColor,
            int selectedColor, int disabledColor) {
        // ColorStateList uses the first matching entry, so order is priority: a pressed and
        // selected view shows the pressed colour. The empty set matches everything and must stay
        // last.
        int[][] states = {
                {android.R.attr.state_pressed},
                {android.R.attr.state_selected},
                {-android.R.attr.state_enabled},
                {}
        };
        return new ColorStateList(states, new int[]{pressedColor, selectedColor, disabledColor, normalColor});
    }
}
