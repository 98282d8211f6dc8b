/*
 * Static helpers that open the library's dialog screens over the current activity. Each show
 * method first builds the fragment, with arguments where needed. It then fetches the activity and
 * its support FragmentManager, which pops the top back stack entry, and passes both to
 * showSupportDialogFragment. That method chooses between a floating dialog and a full-screen
 * replace of the content view, based on the is_large_layout boolean resource.
 */
package com.brisanor.android.lcmn.managers;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.stores.SubscriptionStore;
import com.brisanor.android.lcmn.ui.FeedbackDialogFragment;
import com.brisanor.android.lcmn.ui.InfoScreenDialogFragment;
import com.brisanor.android.lcmn.ui.PreviewDialogFragment;
import com.brisanor.android.lcmn.ui.SettingsDialogFragment;
import com.brisanor.android.lcmn.ui.SubscriptionDialogFragment;

public class CoverpageDialogFragmentsManager {

    public static void showInfoScreen() {
        showSupportDialogFragment(getSupportActivity(), getSupportFragmentManager(), new InfoScreenDialogFragment());
    }

    public static void showFeedback() {
        showSupportDialogFragment(getSupportActivity(), getSupportFragmentManager(), new FeedbackDialogFragment());
    }

    public static void showPreview(Publication publication) {
        PreviewDialogFragment previewDialogFragment = new PreviewDialogFragment();
        Bundle bundle = new Bundle();
        // publication must be non-null; the preview fragment gets its product identifier under the
        // key extra_publication_identifier.
        bundle.putString("extra_publication_identifier", publication.getProductIdentifier());
        previewDialogFragment.setArguments(bundle);
        showSupportDialogFragment(getSupportActivity(), getSupportFragmentManager(), previewDialogFragment);
    }

    public static void showSettings() {
        showSupportDialogFragment(getSupportActivity(), getSupportFragmentManager(), new SettingsDialogFragment());
    }

    public static void showSubscriptionFragment(Bundle extras) {
        SubscriptionDialogFragment subscriptionDialogFragment = new SubscriptionDialogFragment();
        subscriptionDialogFragment.setArguments(extras);
        showSupportDialogFragment(getSupportActivity(), getSupportFragmentManager(), subscriptionDialogFragment);
    }

    public static boolean isSubscription() {
        // True only when the count is above zero; for example, 0 gives false and 2 gives true.
        if (LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class).getCountOfMarketSubscriptionsClearedForSale() > 0) {
            return true;
        } else {
            return false;
        }
    }

    private static FragmentManager getSupportFragmentManager() {
        AppCompatActivity activity = getSupportActivity();
        if (activity == null) {
            return null;
        }
        FragmentManager manager = activity.getSupportFragmentManager();
        // Runs on every show call, before the new dialog is added, so the top entry is removed
        // first, for example a full-screen dialog opened earlier.
        manager.popBackStackImmediate();
        return manager;
    }

    private static AppCompatActivity getSupportActivity() {
        if (ApplicationManager.getInstance().getCurrentActivity() == null) {
            if (ApplicationManager.getInstance().getCurrentActivity() instanceof Activity) {
                return null;
            }
        }
        // The cast requires the current activity to be an AppCompatActivity; any other Activity
        // type throws ClassCastException.
        return (AppCompatActivity) ApplicationManager.getInstance().getCurrentActivity();
    }

    private static void showSupportDialogFragment(Activity activity, FragmentManager manager, DialogFragment dialogFragment) {
        // With no activity nothing is shown, which also covers the null manager returned in that
        // case.
        if (activity == null) return;
        FragmentTransaction transaction = manager.beginTransaction();
        // The boolean is looked up by name in the app's own package; if it is missing, the id is 0
        // and getBoolean throws.
        int largeLayoutId = activity.getResources().getIdentifier("is_large_layout", "bool", activity.getPackageName());
        if (activity.getResources().getBoolean(largeLayoutId)) {
            dialogFragment.show(manager, "dialog");
        } else {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // On smaller layouts the dialog replaces the window content as an ordinary fragment,
            // and the back stack entry lets Back remove it.
            transaction.replace(android.R.id.content, dialogFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }
}
