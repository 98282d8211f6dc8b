/*
 * Builds a feedback form on top of the base dialog: it finds the title, email and description
 * fields, a diagnostics checkbox, a submit button and a send overlay, focuses the title and opens
 * the keyboard after a short delay. After the first layout pass, the description field is
 * stretched to fill the height the other rows leave. On large screens, a global-layout listener
 * estimates the keyboard height and shrinks the dialog window by that amount. Submitting checks
 * connectivity and the email, optionally zips the log folder, and runs the NetworkRequest built by
 * the subclass. When the request finishes, the zip is deleted and the dialog closes.
 */
package com.brisanor.android.cmn.ui.dialogs;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brisanor.android.cmn.events.FeedbackScreenCloseEvent;
import com.brisanor.android.cmn.network.INetworkRequest;
import com.brisanor.android.cmn.network.NetworkRequest;
import com.brisanor.android.cmn.ui.BaseActionButton;
import com.brisanor.android.cmn.utils.LoggerConfigurator;
import com.brisanor.android.cmn.utils.NetworkUtil;
import com.brisanor.android.cmn.utils.ResourcesUtil;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseFeedbackDialogFragment extends BaseDialogFragment {
    private static final Logger logger = LoggerFactory.getLogger(BaseFeedbackDialogFragment.class);

    protected View mRoot;
    protected RelativeLayout mContent;
    protected EditText mTitleEditText;
    protected EditText mEmailEditText;
    protected EditText mDescriptionEditText;
    protected RelativeLayout mSendOverlay;
    protected CheckBox mCheckBox;
    /**
     * This field is separate from the one in BaseDialogFragment. The inherited back-key and
     * close-button handlers set the base copy, while the sendFeedback callbacks and this class's
     * onDestroyView use this one.
     */
    protected boolean isPreventBackButton = false;
    /**
     * Holds the zip that sendFeedback builds when diagnostics are requested, so
     * deleteDiagnosticsFile can remove it and reset it to null once the request completes.
     */
    protected File diagnosticsFile = null;

    /**
     * The last accepted keyboard-height estimate, in pixels. A value of 100 or less counts as no
     * keyboard, and the next layout pass estimates again.
     */
    private int keyboardHeight = 0;

    /* Abstract */

    protected abstract NetworkRequest getFeedbackNetworkRequest(@NonNull String title,
                                                                @NonNull String userEmail,
                                                                @NonNull String text,
                                                                @Nullable File logsFile);

    @Override
    @LayoutRes
    protected int getLayoutResId() {
        return ResourcesUtil.getResId(getContext(), "feedback_dialog_layout", ResourcesUtil.Type.LAYOUT);
    }

    /* Life cycle */

    @Override
    public void onStart() {
        super.onStart();
        // Cleared on each start, so the first layout after the dialog shows measures the keyboard
        // again.
        keyboardHeight = 0;
    }

    @Override
    public void onDestroyView() {
        // On small screens, teardown without an earlier close() still runs close(), which hides
        // the keyboard and posts the close event. On large screens this override skips that call.
        if (!isPreventBackButton && !isLargeScreen()) {
            close(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The white background is set on the dialog window for every screen size. The base class
        // sets it on the root only for small screens.
        if (getDialog() != null) {
            getDialog().getWindow().setBackgroundDrawableResource(ResourcesUtil.getResId(getContext(), "white_dialog_background", ResourcesUtil.Type.DRAWABLE));
        }

        if (!isLargeScreen() && (getActivity() != null)) {
            // On small screens, the host window shows the keyboard on entry and resizes for it.
            // close() later swaps STATE_VISIBLE for STATE_HIDDEN and keeps ADJUST_RESIZE.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base class inflates the layout and handles orientation, background and the close
        // button. The lookups below treat every feedback view as required: the casts and calls
        // assume each id is present.
        mRoot = super.onCreateView(inflater, container, savedInstanceState);
        if (mRoot != null) {
            mContent = (RelativeLayout) mRoot.findViewById(ResourcesUtil.getResId(getContext(), "feedback_content", ResourcesUtil.Type.ID));
            if (isLargeScreen()) {
                // Large screens do not get ADJUST_RESIZE from onActivityCreated, so the keyboard
                // is tracked by the global-layout listener on mContent instead.
                runAdjustResize();
            }
            mTitleEditText = (EditText) mRoot.findViewById(ResourcesUtil.getResId(getContext(), "title_edit_text", ResourcesUtil.Type.ID));
            mTitleEditText.requestFocus();
            mEmailEditText = (EditText) mRoot.findViewById(ResourcesUtil.getResId(getContext(), "email_edit_text", ResourcesUtil.Type.ID));
            mDescriptionEditText = (EditText) mRoot.findViewById(ResourcesUtil.getResId(getContext(), "description_edit_text", ResourcesUtil.Type.ID));

            BaseActionButton submitButton = (BaseActionButton) mRoot.findViewById(ResourcesUtil.getResId(getContext(), "submit_button", ResourcesUtil.Type.ID));
            submitButton.setStyle(BaseActionButton.Style.ACCENT);
            submitButton.setIcon(ResourcesUtil.getResId(getContext(), "ic_feedback", ResourcesUtil.Type.DRAWABLE));
            submitButton.setText(ResourcesUtil.getResId(getContext(), "FeedbackForm_SubmitButton_Title", ResourcesUtil.Type.STRING));
            submitButton.setOnClickListener(submitButton_onCLickListener);

            mCheckBox = (CheckBox) mRoot.findViewById(ResourcesUtil.getResId(getContext(), "checkbox", ResourcesUtil.Type.ID));
            mSendOverlay = (RelativeLayout) mRoot.findViewById(ResourcesUtil.getResId(getContext(), "send_overlay", ResourcesUtil.Type.ID));
            // The overlay starts hidden. sendFeedback shows it until the request completes.
            hideSendOverlay();

            // Description field is sized once the layout is measured
            mRoot.addOnLayoutChangeListener(onLayoutChangeListener);
            showSoftKeyboard(mTitleEditText);
        }
        return mRoot;
    }

    /* Events */

    protected View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Forwards to onLayoutChanged so subclasses can override the sizing.
            onLayoutChanged(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        }
    };

    /**
     * Exposes the same listener instance that runAdjustResize registers on mContent.
     */
    public ViewTreeObserver.OnGlobalLayoutListener getContent_onGlobalLayoutListener() {
        return content_onGlobalLayoutListener;
    }

    private ViewTreeObserver.OnGlobalLayoutListener content_onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (getActivity() == null) {
                return;
            }

            // When the decor view is at least as tall as it is wide, the estimate is reset, so
            // every layout pass in portrait estimates again.
            if (getActivity().getWindow().getDecorView().getHeight() >= getActivity().getWindow().getDecorView().getWidth()) {
                keyboardHeight = 0;
            }
            // An estimate of 100 or less is ignored. For example, an estimate of 700 is stored and
            // the window height becomes dialog_default_height minus 700. Once a value above 100 is
            // stored in landscape, later passes skip the calculation.
            if (keyboardHeight <= 100) {
                int estimatedKeyboardHeight = calculateKeyboardHeight();
                if (estimatedKeyboardHeight > 100) {
                    keyboardHeight = estimatedKeyboardHeight;
                    if (getDialog() != null) {
                        getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(ResourcesUtil.getResId(getContext(), "dialog_default_width", ResourcesUtil.Type.DIMENSION)),
                                getResources().getDimensionPixelSize(ResourcesUtil.getResId(getContext(), "dialog_default_height", ResourcesUtil.Type.DIMENSION)) - keyboardHeight);
                    }
                }
                Log.d("Keyboard Size", "Size: " + keyboardHeight);
            }
        }
    };

    private View.OnClickListener submitButton_onCLickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no connection the click ends here, before the email is checked.
            if (!NetworkUtil.checkInternetConnection(getActivity(), true)) {
                return;
            }
            // Only the email is validated: it must be non-empty and contain '@'. The title and
            // description may be empty.
            boolean correctEmail = ((mEmailEditText.getText() != null) && (mEmailEditText.getText().toString().length() > 0) && mEmailEditText.getText().toString().contains("@"));
            if (correctEmail) {
                String title = mTitleEditText.getText().toString();
                String email = mEmailEditText.getText().toString();
                String text = mDescriptionEditText.getText().toString();
                boolean isAttachDiagnostics = mCheckBox.isChecked();
                sendFeedback(title, email, text, isAttachDiagnostics);
            } else {
                if (getActivity() != null) {
                    // The error string is looked up by name; if the lookup returns 0, no toast is
                    // shown.
                    int emailErrorTextResId = getResources().getIdentifier("FeedbackForm_InvalidEmailNotification_Text", "string", getActivity().getPackageName());
                    if (emailErrorTextResId > 0) {
                        Toast.makeText(getActivity(), getResources().getString(emailErrorTextResId), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    /* Protected */

    protected void onLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The listener removes itself first, so the description height is computed once per
        // registration, from the first layout.
        mRoot.removeOnLayoutChangeListener(onLayoutChangeListener);
        int padding = view.getResources().getDimensionPixelSize(ResourcesUtil.getResId(getContext(), "dialog_default_padding_top", ResourcesUtil.Type.DIMENSION));
        if ((getActivity() != null) && (mDescriptionEditText != null)) {
            int[] sizeViews = new int[]{
                    ResourcesUtil.getResId(getContext(), "title_group", ResourcesUtil.Type.ID),
                    ResourcesUtil.getResId(getContext(), "title_edit_text", ResourcesUtil.Type.ID),
                    ResourcesUtil.getResId(getContext(), "email_edit_text", ResourcesUtil.Type.ID),
                    ResourcesUtil.getResId(getContext(), "actionGroup", ResourcesUtil.Type.ID)
            };
            if (mRoot != null) {
                int requiredSize = 0;
                // Example: with padding 16 and four rows of 48 px on a small screen, requiredSize
                // = 4 × (48 + 8) = 224; with bottom 1000, the description height becomes 1000 −
                // 224 − 8 = 768. Large screens add the full padding for each row and again at the
                // end.
                for (int viewId : sizeViews) {
                    View sizeView = mRoot.findViewById(viewId);
                    // A row missing from the layout adds neither height nor padding.
                    if (sizeView != null) {
                        requiredSize += sizeView.getHeight();
                        if (!isLargeScreen()) {
                            requiredSize += padding / 2;
                        } else {
                            requiredSize += padding;
                        }
                    }
                }

                View descriptionEditText = mRoot.findViewById(ResourcesUtil.getResId(getContext(), "description_edit_text", ResourcesUtil.Type.ID));
                ViewGroup.LayoutParams layoutParams = (descriptionEditText != null) ? descriptionEditText.getLayoutParams() : null;
                if (layoutParams != null) {
                    if (!isLargeScreen()) {
                        // bottom, the root's bottom edge within its parent, serves as the
                        // available height.
                        layoutParams.height = bottom - requiredSize - padding / 2;
                    } else {
                        layoutParams.height = bottom - requiredSize - padding;
                    }
                    mDescriptionEditText.invalidate();
                    mRoot.invalidate();
                }
            }
        }
    }

    protected void sendFeedback(@NonNull String title,
                                @NonNull String userEmail,
                                @NonNull String text,
                                boolean shouldIncludeDiagnostic) {
        // The overlay is shown first because zipping runs synchronously inside this call.
        showSendOverlay();

        if (shouldIncludeDiagnostic) {
            File diagnosticsFolder = new File(LoggerConfigurator.getLogPath());
            if (diagnosticsFolder.isDirectory()) {
                File[] innerFiles = diagnosticsFolder.listFiles();
                // Each entry in the log folder is passed to zip by its absolute path. The archive
                // itself is written into the same folder.
                String[] files = new String[innerFiles.length];
                for (int i = 0; i < innerFiles.length; i++) {
                    files[i] = innerFiles[i].getAbsolutePath();
                }
                diagnosticsFile = zip(files, LoggerConfigurator.getLogPath() + File.separator + "diagnostics.zip");
            }
        }

        // diagnosticsFile is null here unless a zip was just built, because it starts null and is
        // reset after each completed request.
        NetworkRequest feedbackRequest = getFeedbackNetworkRequest(title, userEmail, text, diagnosticsFile);
        feedbackRequest.runWithCompletionHandler(new INetworkRequest.CompletionHandler() {
            @Override
            public void onSuccess(@NonNull Object result) {
                // Success and error are handled the same way: the zip is removed, the overlay
                // hidden, the close marked as intended, and the dialog closed. No result or error
                // is shown to the user here.
                deleteDiagnosticsFile();

                hideSendOverlay();
                isPreventBackButton = true;
                close(true);
            }

            @Override
            public void onError(@NonNull Exception error) {
                deleteDiagnosticsFile();

                hideSendOverlay();
                isPreventBackButton = true;
                close(true);
            }
        });
    }

    protected void deleteDiagnosticsFile() {
        if ((diagnosticsFile != null) && diagnosticsFile.exists()) {
            boolean isDeleted = diagnosticsFile.delete();
            logger.debug("Diagnostics file was deleted " + isDeleted);
            diagnosticsFile = null;
        }
    }

    protected File zip(String[] _files, String zipFileName) {
        logger.debug("Compress started: " + zipFileName);
        try {
            // One 512-byte buffer is reused across all files, and each file is copied in chunks of
            // up to 512 bytes.
            int buffer = 512;
            BufferedInputStream origin;
            FileOutputStream dest = new FileOutputStream(zipFileName);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[buffer];
            for (int i = 0; i < _files.length; i++) {
                FileInputStream fi = new FileInputStream(_files[i]);
                origin = new BufferedInputStream(fi, buffer);
                // The entry name is the text after the last '/', so files are stored flat, without
                // folders.
                ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, buffer)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
            out.close();
        } catch (Exception e) {
            // The error is logged and the method goes on, so a File for zipFileName is returned
            // even when compression stopped part way.
            logger.error("Compress error", e);
        }
        logger.debug("Compress completed: " + zipFileName);
        return new File(zipFileName);
    }

    protected void hideSendOverlay() {
        // mSendOverlay is assigned in onCreateView, and both overlay helpers need it to be set.
        mSendOverlay.setVisibility(View.GONE);
    }

    protected void showSendOverlay() {
        mSendOverlay.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setDialogSize(int width, int height) {
        if (getDialog() == null) {
            return;
        }
        // Applies the same default width and height dimensions as
        // BaseDialogFragment.setDialogSize.
        getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(ResourcesUtil.getResId(getContext(), "dialog_default_width", ResourcesUtil.Type.DIMENSION)),
                getResources().getDimensionPixelSize(ResourcesUtil.getResId(getContext(), "dialog_default_height", ResourcesUtil.Type.DIMENSION)));
    }

    @Override
    public void close(boolean isAnimated) {
        // The keyboard is hidden and the soft-input mode reset before the dismiss, while the
        // fields are still attached to the window.
        hideSoftKeyboard();
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        super.close(isAnimated);
        if (isAnimated) {
            // Only animated closes post FeedbackScreenCloseEvent on the default EventBus, and
            // every close() call in these classes passes true.
            EventBus.getDefault().post(new FeedbackScreenCloseEvent());
        }
    }

    protected void showSoftKeyboardFinished(View view) {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT requests the keyboard without forcing it open.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    protected void runAdjustResize() {
        if (getDialog() == null) {
            return;
        }
        // Registered only when a dialog exists. After that, the listener runs on every global
        // layout of mContent.
        mContent.getViewTreeObserver().addOnGlobalLayoutListener(content_onGlobalLayoutListener);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Returning to portrait clears the estimate and restores the full default window height,
        // undoing the shrink applied in landscape.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            keyboardHeight = 0;
            if (getDialog() != null) {
                getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(ResourcesUtil.getResId(getContext(), "dialog_default_width", ResourcesUtil.Type.DIMENSION)),
                        getResources().getDimensionPixelSize(ResourcesUtil.getResId(getContext(), "dialog_default_height", ResourcesUtil.Type.DIMENSION)));
            }
        }
    }

    /* Private */

    private int calculateKeyboardHeight() {
        Rect r = new Rect();
        mContent.getWindowVisibleDisplayFrame(r);
        int screenHeight = getActivity().getWindow().getDecorView().getHeight();
        int screenWidth = getActivity().getWindow().getDecorView().getWidth();
        // The smaller decor dimension is used as the screen height. The visible frame height plus
        // the status bar height is then subtracted. Example: a 2000 × 1080 landscape decor gives
        // 1080; a visible frame 400 tall plus a 60 px status bar gives 460, so the estimate is
        // 620.
        screenHeight = (screenHeight > screenWidth) ? screenWidth : screenHeight;
        int realHeight = (r.bottom - r.top);
        int identifier = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (identifier > 0) {
            realHeight += getResources().getDimensionPixelSize(identifier);
        }
        return screenHeight - realHeight;
    }

    private boolean hideSoftKeyboard() {
        boolean isClosed = false;
        if (getActivity() == null) {
            return false;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Each field asks for the keyboard to hide. The returned value is the result for the last
        // field that is set, checked in the order description, title, email.
        if (mDescriptionEditText != null) {
            isClosed = imm.hideSoftInputFromWindow(mDescriptionEditText.getWindowToken(), 0);
        }
        if (mTitleEditText != null) {
            isClosed = imm.hideSoftInputFromWindow(mTitleEditText.getWindowToken(), 0);
        }
        if (mEmailEditText != null) {
            isClosed = imm.hideSoftInputFromWindow(mEmailEditText.getWindowToken(), 0);
        }
        return isClosed;
    }

    private void showSoftKeyboard(final View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        // Focus is taken at once, and the show request is posted to run 150 ms later.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                showSoftKeyboardFinished(view);
            }
        }, 150);
    }
}
