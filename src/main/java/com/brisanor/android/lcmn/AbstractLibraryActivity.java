package com.brisanor.android.lcmn;

import com.brisanor.android.cmn.BaseAppCompatActivity;

/**
 * Base of the library's screens, which show download progress themselves. The library screen's
 * issue fills it in.
 */
public abstract class AbstractLibraryActivity extends BaseAppCompatActivity {
}
