/*
 * Adds an application-context setup step and a sync trigger to the provider.
 */
package com.brisanor.android.cmn.interfaces;

import android.content.Context;

public interface ICpgManager extends IAbstractEntityProvider {

    void onCreate(Context applicationContext);
    void performSync();
}
