package com.brisanor.android.cmn.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Looks up the application's resources by name, so that shared code can use resources that each
 * application supplies.
 */
public class ResourcesUtil {

    public enum Type {
        /**
         * Each value carries the type name that getIdentifier expects. DIMENSION is "dimen", not
         * "dimension".
         */
        STRING("string"),
        DRAWABLE("drawable"),
        ID("id"),
        LAYOUT("layout"),
        DIMENSION("dimen"),
        BOOLEAN("bool"),
        COLOR("color"),
        INTEGER("integer"),
        STYLE("style");

        private final String mDefType;

        Type(String defType) {
            mDefType = defType;
        }
    }

    /**
     * Returns the id of the named resource in the application's package, or 0 when there is none.
     */
    public static int getResId(Context context, String name, Type type) {
        // Lookup by name is slower than an R constant, so callers should not repeat it in tight
        // loops.
        return context.getResources().getIdentifier(name, type.mDefType, context.getPackageName());
    }

    /**
     * Returns the named string (a String) or drawable (a Drawable); null when the resource does not
     * exist or is of another type.
     */
    public static Object getResource(Context context, String name, Type type) {
        int resId = getResId(context, name, type);
        if (resId == 0) {
            return null;
        }
        switch (type) {
            case STRING:
                return context.getString(resId);
            case DRAWABLE:
                return ContextCompat.getDrawable(context, resId);
            // Other types give null even when the resource exists.
            default:
                return null;
        }
    }
}
