/*
 * Shows the preferences from preferences_compat and keeps the automatic-delete list's title in the
 * form "title (selected entry)". The change listener set in onCreateView does this, and it is run
 * once by hand so the title is right as soon as the screen appears.
 */
package com.brisanor.android.lcmn.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.brisanor.android.lcmn.R;

public class SettingsFragmentCompat extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run before onCreateView's findPreference, which can only find preferences that have
        // already been added.
        addPreferencesFromResource(R.xml.preferences_compat);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View parentView = super.onCreateView(inflater, container, savedInstanceState);
        String automaticDeleteListDescription = parentView.getResources().getString(R.string.AppSettings_AutomaticDelete_Footer);
        String automaticDeleteListTitle = parentView.getResources().getString(R.string.AppSettings_AutomaticDelete_Title);

        // findPreference returns null when the XML has no preference with this key, and then the
        // title is left as defined.
        final ListPreference automaticDeleteListPreference = (ListPreference) findPreference(parentView.getResources().getString(R.string.automatic_delete_key));
        if (automaticDeleteListPreference != null) {
            automaticDeleteListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The value is set before getEntry is read, so the title reflects the new
                    // choice rather than the old one.
                    automaticDeleteListPreference.setValue(newValue.toString());
                    // For example, the title "Automatic delete" with the entry "Weekly" gives
                    // "Automatic delete (Weekly)"; a value matching no entry gives "(null)".
                    String localTitle = (automaticDeleteListTitle +" ("+ automaticDeleteListPreference.getEntry()+")");
                    automaticDeleteListPreference.setTitle(localTitle);
                    // Returning true lets the preference store the new value as well.
                    return true;
                }
            });

            // Set the initial value and update the title with its entry
            automaticDeleteListPreference.callChangeListener(automaticDeleteListPreference.getValue());
        }

        return parentView;
    }
}
