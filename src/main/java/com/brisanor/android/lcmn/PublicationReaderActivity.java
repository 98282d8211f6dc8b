package com.brisanor.android.lcmn;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opens the publication named by the extra "extra_publication_identifier". The reader's issue makes
 * it the reader (a cmn.ReaderActivity).
 */
public class PublicationReaderActivity extends AppCompatActivity {
}
