package com.brisanor.android.cmn.utils;

import android.content.Context;

/**
 * The icon and colour of the app's notifications.
 */
public class NotificationIconSupport {

    /**
     * The app's own icon.
     */
    public static int getNotificationIcon(Context context) {
        return context.getApplicationInfo().icon;
    }

    /**
     * The theme's colorPrimary, 0 when the theme has none.
     */
    public static int getHighlightColor(Context context) {
        return ThemeUtil.getAttribute(context, ThemeUtil.getResourceId(context, "colorPrimary", "attr")).data;
    }
}
