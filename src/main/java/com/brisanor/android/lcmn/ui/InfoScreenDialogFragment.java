/*
 * Supplies the base info-screen dialog with device and configuration data. Each answer is read
 * from the application configuration held by the ConfigurationStore. When no configuration exists,
 * isWhiteLabeled reports false and getInfoXML returns null.
 */
package com.brisanor.android.lcmn.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brisanor.android.cmn.ui.dialogs.BaseInfoScreenDialogFragment;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.models.database.Device;
import com.brisanor.android.lcmn.stores.ConfigurationStore;

public class InfoScreenDialogFragment extends BaseInfoScreenDialogFragment {

    public InfoScreenDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup paramViewGroup, Bundle savedInstanceState) {
        return super.onCreateView(inflater, paramViewGroup, savedInstanceState);
    }

    /**
     * Looks the configuration up again on every call, so isWhiteLabeled and getInfoXML each query
     * the store twice: once for the presence check and once to read the value.
     */
    protected ApplicationConfiguration getApplicationConfiguration() {
        return LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration();
    }

    @Override
    protected String getDeviceIdentifier() {
        return Device.getDeviceIdentifier();
    }

    @Override
    protected boolean isApplicationConfiguration() {
        return getApplicationConfiguration() != null;
    }

    @Override
    protected boolean isWhiteLabeled() {
        // Falls back to false when no configuration exists, so the base dialog treats a missing
        // configuration as not white-labelled.
        return isApplicationConfiguration() ? getApplicationConfiguration().getIsWhitelabeled() : false;
    }

    @Override
    protected String getInfoXML() {
        return isApplicationConfiguration() ? getApplicationConfiguration().getInfoXML() : null;
    }

}
