package com.brisanor.android.lcmn;

/**
 * The library screen, opened by notifications with the extras "new_publication_available",
 * "product-identifier" and "message". The library screen's issue fills it in.
 */
public class LibraryActivity extends AbstractLibraryActivity {
}
