/*
 * A feedback dialog that takes all of its behaviour from the base class. It only supplies the
 * concrete network request that carries the email, text, token and optional attachment file
 * gathered by the base dialog.
 */
package com.brisanor.android.lcmn.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brisanor.android.cmn.network.NetworkRequest;
import com.brisanor.android.cmn.ui.dialogs.BaseFeedbackDialogFragment;
import com.brisanor.android.lcmn.network.FeedbackNetworkRequest;

import java.io.File;

public class FeedbackDialogFragment extends BaseFeedbackDialogFragment {

    public FeedbackDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        return super.onCreateView(paramLayoutInflater, paramViewGroup, paramBundle);
    }

    /**
     * The base dialog calls this to get the request it sends. All four arguments are passed
     * through unchanged.
     */
    @Override
    protected NetworkRequest getFeedbackNetworkRequest(String email, String feedbackText, String token, File file) {
        return new FeedbackNetworkRequest(email, feedbackText, token, file);
    }

}
