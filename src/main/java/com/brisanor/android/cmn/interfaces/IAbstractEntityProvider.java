/*
 * Supplies cached entity instances by class, plus the shared application preferences.
 */
package com.brisanor.android.cmn.interfaces;

import android.content.SharedPreferences;

public interface IAbstractEntityProvider {

    <T extends IAbstractEntity> T getEntity(Class<T> entityClass);

    SharedPreferences getSharedPreferences();
}
