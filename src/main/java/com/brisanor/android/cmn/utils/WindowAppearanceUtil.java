/*
 * Switches an activity's window in and out of full screen through FLAG_FULLSCREEN, and hides or
 * shows its support action bar to match.
 */
package com.brisanor.android.cmn.utils;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Hides and shows the status bar together with the action bar of the activity behind a context;
 * other contexts are left alone.
 */
public class WindowAppearanceUtil {

    public static void hideStatusBar(Context context) {
        if (!(context instanceof Activity)) {
            return;
        }
        ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = getSupportActionBar(context);
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    public static void showStatusBar(Context context) {
        if (!(context instanceof Activity)) {
            return;
        }
        ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = getSupportActionBar(context);
        if (actionBar != null) {
            actionBar.show();
        }
    }

    private static ActionBar getSupportActionBar(Context context) {
        // Only an AppCompatActivity has a support action bar; for any other activity this gives
        // null, and the two methods change the window flag alone.
        return context instanceof AppCompatActivity ? ((AppCompatActivity) context).getSupportActionBar() : null;
    }
}
