package com.brisanor.android.cmn;

import com.brisanor.android.cmn.interfaces.IAbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;

/**
 * Entity that keeps a reference to the provider it came from.
 */
public class AbstractEntity implements IAbstractEntity {
    private IAbstractEntityProvider mProvider;

    /**
     * The provider is kept as given, so getProvider returns the same reference, including null.
     */
    public AbstractEntity(IAbstractEntityProvider provider) {
        super();
        mProvider = provider;
    }

    @Override
    public IAbstractEntityProvider getProvider() {
        return mProvider;
    }
}
