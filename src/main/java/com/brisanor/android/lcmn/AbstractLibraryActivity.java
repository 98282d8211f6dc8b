package com.brisanor.android.lcmn;

import com.brisanor.android.cmn.BaseAppCompatActivity;

/**
 * Base of the library's screens, which show download progress themselves. The library screen's
 * issue fills it in.
 */
public abstract class AbstractLibraryActivity extends BaseAppCompatActivity {

    /**
     * Set while a preview dialog is open, so that a second one does not open over it.
     */
    protected boolean mPreviewShowed;

    /**
     * Called by the preview dialog when it closes.
     */
    public void resetPreviewShowed() {
        mPreviewShowed = false;
    }
}
