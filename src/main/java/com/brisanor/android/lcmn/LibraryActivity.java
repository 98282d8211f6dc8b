package com.brisanor.android.lcmn;

/**
 * The launcher: the library screen, also opened by notifications with the extras
 * "new_publication_available", "product-identifier" and "message". An application build may
 * change it.
 */
public class LibraryActivity extends AbstractLibraryActivity {
}
