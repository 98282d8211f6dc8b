/*
 * Marks an object that keeps a reference to the provider that created it.
 */
package com.brisanor.android.cmn.interfaces;

public interface IAbstractEntity {

    IAbstractEntityProvider getProvider();

}
