/*
 * Provides a base dialog fragment that inflates a layout chosen by the subclass and adapts it to
 * screen size. When the is_large_layout boolean is false, it hides the host action bar, gives the
 * root a white background and locks the activity to portrait. On large screens it allows
 * full-sensor rotation. The back key and an optional close_button both set isPreventBackButton and
 * go through close(), which restores full-sensor orientation and then either dismisses the dialog
 * or pops the back stack. onStart applies the window size.
 */
package com.brisanor.android.cmn.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.brisanor.android.cmn.BaseAppCompatActivity;
import com.brisanor.android.cmn.utils.ResourcesUtil;

public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Set to true just before each user-started close(), so onDestroyView does not run close() a
     * second time.
     */
    protected boolean isPreventBackButton = false;

    private DialogInterface.OnKeyListener dialogOnKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Only the key-up of a back press that was not canceled is consumed. Returning true
            // stops the default cancel handling, so the dialog closes through close() and the
            // orientation is reset. Key-down events and other keys return false and fall through.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled()) {
                isPreventBackButton = true;
                close(true);
                return true;
            }
            return false;
        }
    };

    private View.OnClickListener closeButton_onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            isPreventBackButton = true;
            close(true);
        }
    };

    /* Abstract */

    @LayoutRes
    protected abstract int getLayoutResId();

    /* Life cycle */

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the dialog framework attaches the returned view itself.
        View root = inflater.inflate(getLayoutResId(), container, false);
        if (root != null) {
            if (!isLargeScreen()) {
                hideActionBar();

                // Fullscreen dialogs need their own background
                root.setBackgroundResource(ResourcesUtil.getResId(getContext(), "white_dialog_background", ResourcesUtil.Type.DRAWABLE));

                if (getActivity() != null) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else {
                if (getActivity() != null) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                }
            }
            // close_button is optional in the layout; when it is absent, no click handler is set.
            View closeButton = root.findViewById(ResourcesUtil.getResId(getContext(), "close_button", ResourcesUtil.Type.ID));
            if (closeButton != null) {
                closeButton.setOnClickListener(closeButton_onClickListener);
            }
            // The icon id and the cpg_accent_color color are looked up by name in the app package.
            // SRC_IN keeps the icon's shape and replaces its colors with the accent.
            ImageView closeIcon = root.findViewById(getResources().getIdentifier("close_icon", "id", getContext().getPackageName()));
            if (closeIcon != null) {
                int cpgAccentColor = getResources().getIdentifier("cpg_accent_color", "color", getContext().getPackageName());
                closeIcon.setColorFilter(ContextCompat.getColor(getContext(), cpgAccentColor), PorterDuff.Mode.SRC_IN);
            }
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        // Covers teardown not started by close(), such as host removal, so the orientation lock
        // is still released. A config change keeps the dialog so it can be restored.
        if (!isPreventBackButton && (getActivity() == null || !getActivity().isChangingConfigurations())) {
            close(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sizing runs in onStart because the dialog window exists by then.
        setDialogSize(getResources().getDimensionPixelSize(ResourcesUtil.getResId(getContext(), "dialog_default_width", ResourcesUtil.Type.DIMENSION)),
                getResources().getDimensionPixelSize(ResourcesUtil.getResId(getContext(), "dialog_default_height", ResourcesUtil.Type.DIMENSION)));
    }

    public void hideActionBar() {
        if (getBaseActivity() != null) {
            getBaseActivity().hideActionBar();
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog != null) {
            // The dialog has no title bar, and a touch outside it does not dismiss it.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(dialogOnKeyListener);
        }
        return dialog;
    }

    /* Public */

    public void close(boolean isAnimated) {
        if (getActivity() != null) {
            // Undoes the portrait lock that onCreateView sets on small screens.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        if (getDialog() != null) {
            getDialog().dismiss();
        } else {
            // Without a dialog the fragment is shown embedded, so closing means popping the back
            // stack. Exceptions from popBackStackImmediate, such as an IllegalStateException after
            // state is saved, are printed and swallowed.
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            if (fragmentManager != null) {
                try {
                    fragmentManager.popBackStackImmediate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /* Protected */

    protected void setDialogSize(int width, int height) {
        if (getDialog() == null) {
            return;
        }
        // Applies the dialog_default_width and dialog_default_height dimensions, in pixels, to the
        // dialog window.
        getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(ResourcesUtil.getResId(getContext(), "dialog_default_width", ResourcesUtil.Type.DIMENSION)),
                getResources().getDimensionPixelSize(ResourcesUtil.getResId(getContext(), "dialog_default_height", ResourcesUtil.Type.DIMENSION)));
    }

    protected boolean isLargeScreen() {
        // The value comes from the is_large_layout boolean resource, so it follows the current
        // resource configuration.
        return getResources().getBoolean(ResourcesUtil.getResId(getContext(), "is_large_layout", ResourcesUtil.Type.BOOLEAN));
    }

    @Nullable
    protected BaseAppCompatActivity getBaseActivity() {
        // Returns null when the fragment is detached or the host is not a BaseAppCompatActivity;
        // hideActionBar then does nothing.
        if ((getActivity() != null) && (getActivity() instanceof BaseAppCompatActivity)) {
            return (BaseAppCompatActivity) getActivity();
        }
        return null;
    }
}
