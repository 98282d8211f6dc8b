/*
 * A dialog that hosts SettingsFragmentCompat in its frameLayout container. It sizes and styles
 * itself like the preview dialog, and it posts a SettingsCloseEvent when closed with confirmation.
 */
package com.brisanor.android.lcmn.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brisanor.android.cmn.ui.dialogs.BaseDialogFragment;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.events.SettingsCloseEvent;

import de.greenrobot.event.EventBus;

public class SettingsDialogFragment extends BaseDialogFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.settings_dialog_layout;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Uses the preview dialog dimensions for its size on large layouts only.
        if (getResources().getBoolean(R.bool.is_large_layout)) {
            setDialogSize(getResources().getDimensionPixelSize(R.dimen.preview_dialog_default_width), getResources()
                    .getDimensionPixelSize(R.dimen.preview_dialog_default_height));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Skipped when the fragment is not shown as a dialog, since there is then no window to
        // style.
        if (getDialog() != null) {
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.white_dialog_background);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // On small layouts the dialog background is painted on the root view, and the action bar
        // is hidden.
        if (!getResources().getBoolean(R.bool.is_large_layout)) {
            hideActionBar();
            rootView.setBackgroundResource(R.drawable.white_dialog_background);
        }

        // The preference fragment is added only when the layout provides the container and no
        // restored preference fragment is already attached to it.
        if( rootView.findViewById(R.id.frameLayout) != null
                && getChildFragmentManager().findFragmentById(R.id.frameLayout) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.frameLayout, new SettingsFragmentCompat()).commit();
        }

        return rootView;
    }

    @Override
    protected void setDialogSize(int width, int height) {
        // Returns early because without a dialog there is no window to lay out.
        if (getDialog() == null) {
            return;
        }
        getDialog().getWindow().setLayout(width, height);
    }

    @Override
    public void close(boolean confirm) {
        super.close(confirm);

        // An unconfirmed close dismisses the dialog without notifying EventBus subscribers.
        if (confirm) {
            EventBus.getDefault().post(new SettingsCloseEvent());
        }

    }
}
