package com.brisanor.android.cmn.utils;

import android.content.Context;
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
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    /**
     * Resolves a theme attribute of the context's theme. An unknown attribute (or id 0) gives an
     * empty value whose data is 0.
     */
    public static TypedValue getAttribute(Context context, int attrResId) {
        TypedValue typedValue = new TypedValue();
        if (attrResId != 0) {
            context.getTheme().resolveAttribute(attrResId, typedValue, true);
        }
        return typedValue;
    }
}
