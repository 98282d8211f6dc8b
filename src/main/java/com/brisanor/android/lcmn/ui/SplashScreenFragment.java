/*
 * Shows the splash image and removes it only after both startup has finished and a fixed delay has
 * passed. startUpCompleted and the delayed runnable each set their own flag and call remove only
 * when the other flag is already set, so whichever happens last performs the removal. remove then
 * asks the library activity to start its UI.
 */
package com.brisanor.android.lcmn.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.brisanor.android.lcmn.AbstractLibraryActivity;
import com.brisanor.android.lcmn.R;

public class SplashScreenFragment extends Fragment {

    /**
     * Minimum display time in milliseconds before the splash can be removed.
     */
    private static final int REMOVE_DELAY = 1000;
    private boolean isStartUpCompleted = false;
    private boolean isRemoveDelayExpired = false;

    private ImageView mImageVIew;

    public void startUpCompleted() {
        isStartUpCompleted = true;

        // If the delay already expired, startup was the last condition, so the removal happens
        // now.
        if (isRemoveDelayExpired) {
            remove();
        }

    }

    public void remove() {
        if (getActivity() == null) {
            return;
        }

        // Removes whichever fragment occupies android.R.id.content, allowing state loss so that
        // the removal does not throw after the activity has saved its state.
        getActivity().getSupportFragmentManager().beginTransaction().remove(
                getActivity().getSupportFragmentManager().findFragmentById(android.R.id.content)).commitAllowingStateLoss();

        if (getActivity() instanceof AbstractLibraryActivity) {
            ((AbstractLibraryActivity) getActivity()).startupUI();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateImageView();
    }

    /**
     * Reloads the splash drawable, for example after a configuration change, so that resources
     * matching the new configuration are used; it is skipped while detached or before the image
     * view exists.
     */
    protected void updateImageView() {
        if (getActivity() == null) {
            return;
        }

        if (mImageVIew == null) {
            return;
        }

        mImageVIew.setImageDrawable(getResources().getDrawable(R.drawable.splash_screen));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.splash_screen_layout, container, false);
        mImageVIew = ((ImageView) layout.findViewById(R.id.splash_screen_image_view));
        updateImageView();

        Handler handler = new Handler();
        // Delayed on the thread that created the view. If startup has not completed when the delay
        // expires, only the flag is set, and startUpCompleted performs the removal later.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                isRemoveDelayExpired = true;

                if (isStartUpCompleted) {
                    remove();
                }
            }
        }, REMOVE_DELAY);

        return layout;
    }

}
