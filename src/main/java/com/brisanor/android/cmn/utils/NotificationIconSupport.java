package com.brisanor.android.cmn.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * The small icon and colour of the application's notifications, looked up by name so that each
 * application supplies its own: the drawable "ic_notification" (a plain silhouette, as the system
 * requires) and the colour "notification_highlight_color".
 */
public class NotificationIconSupport {

    /**
     * Falls back to the application's icon when there is no notification icon.
     */
    public static int getNotificationIcon(Context context) {
        int iconId = ResourcesUtil.getResId(context, "ic_notification", ResourcesUtil.Type.DRAWABLE);
        // getResId gives 0 when the application has no such drawable.
        return iconId != 0 ? iconId : context.getApplicationInfo().icon;
    }

    /**
     * 0, the system's default, when there is no highlight colour.
     */
    public static int getHighlightColor(Context context) {
        int colorId = ResourcesUtil.getResId(context, "notification_highlight_color", ResourcesUtil.Type.COLOR);
        // Turns the id into the colour value for the current theme and configuration.
        return colorId != 0 ? ContextCompat.getColor(context, colorId) : 0;
    }
}
