package com.brisanor.android.cmn;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.brisanor.android.cmn.utils.ThemeUtil;

/**
 * @see androidx.appcompat.app.AppCompatActivity
 *
 */
public class BaseAppCompatActivity extends AppCompatActivity {
    /**
     * Holds the system UI visibility captured when the bars were hidden, so showing them restores
     * the earlier flags instead of clearing everything.
     */
    private int mDefaultUiOptions = 0;

    //region Private Members
    private String mFacebookAppId;
	//endregion

    //region Activity Lifecycle
    /**
     * Applies the darkened primary color to the status bar
     */
    @Override
    protected void onStart() {
        super.onStart();
        applyHueOnStatusBar();
    }
    //endregion

    //region Public Methods
    protected String getFacebookAppId() {
        return mFacebookAppId;
    }

    /**
     * Check if application was initialized for the publication selected
     *
     * @return true if application is initialized, false otherwise
     */
    public boolean isFacebookAppInitialized() {
        // check if variable mFacebookAppId was initialized
        if(mFacebookAppId == null) {
            // extract it dynamically from resources strings for the selected publication
            int stringId = getResources().getIdentifier("facebook_app_id", "string", getPackageName());
            // getIdentifier returns 0 when the resource is absent, so the id stays null and the
            // lookup is retried on the next call.
            if (stringId > 0) {
                mFacebookAppId = getResources().getString(stringId);
            }
        }
        // initialized only when a non-empty id was found
        return mFacebookAppId != null && !mFacebookAppId.isEmpty();
    }

    @SuppressWarnings("deprecation")
    public void hideStatusBarAndActionBar() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { // SDK < 16
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = getWindow().getDecorView();
            // Saved before overwriting so showStatusBarAndActionBar can put back the exact
            // previous flags. If show runs before hide, this is still 0.
            mDefaultUiOptions = decorView.getSystemUiVisibility();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        hideActionBar();
    }

    @SuppressWarnings("deprecation")
    public void showStatusBarAndActionBar() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { // SDK < 16
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(mDefaultUiOptions);
        }

        showActionBar();
    }

    @SuppressWarnings("deprecation")
    public void hideActionBar() {
        // The framework action bar is tried first; the support action bar is used only when no
        // framework bar exists.
        if (getActionBar() != null) {
            getActionBar().hide();
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @SuppressWarnings("deprecation")
    public void showActionBar() {
        if (getActionBar() != null) {
            getActionBar().show();
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
    }

    @SuppressWarnings("deprecation")
    public void setActionBarHomeButtonEnable(boolean enable) {
        if (getActionBar() != null) {
            getActionBar().setHomeButtonEnabled(enable);
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(enable);
        }
    }

    /**
     * Method used to set custom action bar title in top of activity
     *
     * Parameter object title has a generic type, so that it can be a String or a Integer.
     *
     * (1) a String must be a non null string
     * (2) a Integer must be a string id from strings.xml file
     *
     * @param titleObject <Object title>
     */
    public void setCustomActionBarTitle(Object titleObject) {
        // Title display is enabled even when titleObject is null, so a null call still turns
        // titles on without changing the text.
        allowDisplayShowTittle();

        String titleText = null;

        if(titleObject == null) {
            return;
        }

        if(titleObject instanceof String) {
            titleText = String.valueOf(titleObject);
        }
        else if(titleObject instanceof Integer) {
            // The Integer must be a valid string resource id, or getString throws.
            titleText = getResources().getString((Integer)titleObject);
        }

        if(getActionBar() != null) {
            getActionBar().setTitle(titleText);
        }
        else if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleText);
        }
    }
    //endregion

    //region Private Methods

    /**
     * Darkens the theme's colorPrimary and uses it as status bar color
     */
    private void applyHueOnStatusBar() {
        // setup primary color for windows with action bar
        Window window = getWindow();

        // If the colorPrimary attribute is not found, the color stays 0 and the status bar becomes
        // black after darkening.
        int mutedColor = 0;

        // finds the color of the themes
        int resId = getResources().getIdentifier("colorPrimary", "attr", getPackageName());
        if (resId > 0) {
            mutedColor = ThemeUtil.getAttribute(this, resId).data;
        }

        float[] HSV = new float[3];

        Color.colorToHSV(mutedColor, HSV);

        // Halving the HSV value darkens the color while keeping hue and saturation, for example
        // value 0.8 becomes 0.4.
        HSV[2] *= 0.5f; // value component
        int statusBarColor = Color.HSVToColor(HSV);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Translucent status must be cleared and system bar backgrounds enabled, or
            // setStatusBarColor has no visible effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusBarColor);
        }
    }

    private void allowDisplayShowTittle() {
        if(getActionBar() != null) {
            getActionBar().setDisplayShowTitleEnabled(true);
        }
        else if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }
    //endregion
}
