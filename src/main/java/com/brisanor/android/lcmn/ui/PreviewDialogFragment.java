/*
 * A dialog that shows the previews of one publication and offers its buy or action button.
 * onCreateView looks up the publication from the "extra_publication_identifier" argument and binds
 * the views. It then either shows an error, shows previews the store already holds, or asks
 * PublicationPreviewsStore to fetch them, with the listener calling back into
 * obtainPreviewsCompleted or obtainPreviewsError. Page changes in the pager go through updateItem
 * to refresh the description and the circle bar. close releases the store every time and posts a
 * PreviewCloseEvent only when confirmed.
 */
package com.brisanor.android.lcmn.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brisanor.android.cmn.ui.BaseActionButton;
import com.brisanor.android.cmn.ui.CircleBar;
import com.brisanor.android.cmn.ui.dialogs.BaseDialogFragment;
import com.brisanor.android.cmn.utils.NetworkUtil;
import com.brisanor.android.lcmn.AbstractLibraryActivity;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.events.PreviewCloseEvent;
import com.brisanor.android.lcmn.models.PublicationActionButtonConfigurator;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationPreview;
import com.brisanor.android.lcmn.models.database.PublicationPreviewsAvailability;
import com.brisanor.android.lcmn.stores.PublicationPreviewsStore;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.android.lcmn.ui.adapters.PreviewsPagerAdapter;

import de.greenrobot.event.EventBus;

import java.util.List;

public class PreviewDialogFragment extends BaseDialogFragment {

    private ViewPager mPager;
    private Publication mPublication;
    private TextView mDescription;
    private TextView mDescriptionTitle;
    /**
     * Last value given to setLoading; true while a preview download is pending.
     */
    private boolean mLoading;
    private RelativeLayout mPreviewDescriptionGroup;
    private CircleBar mCircleBar;
    private ProgressBar mPreviewProgressBar;
    private TextView mErrorText;
    /**
     * Configured by PublicationActionButtonConfigurator, which also supplies the tapCallback run
     * on click.
     */
    private PriceActionButton mBaseActionButton;

    /**
     * Swaps the content views and the progress bar. Each view is null-checked because the fields
     * are only assigned in onCreateView, so a call made earlier only records the flag.
     */
    public void setLoading(boolean loading) {
        mLoading = loading;

        if (mPreviewDescriptionGroup != null) {
            mPreviewDescriptionGroup.setVisibility(mLoading ? View.GONE : View.VISIBLE);
        }

        if (mCircleBar != null) {
            mCircleBar.setVisibility(mLoading ? View.GONE : View.VISIBLE);
        }

        if (mPager != null) {
            mPager.setVisibility(mLoading ? View.GONE : View.VISIBLE);
        }

        if (mCircleBar != null) {
            mCircleBar.setVisibility(mLoading ? View.GONE : View.VISIBLE);
        }

        if (mPreviewProgressBar != null) {
            mPreviewProgressBar.setVisibility(mLoading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only large layouts get a fixed window size from the preview dimensions; other layouts
        // keep the size the base class gives the dialog.
        if (getResources().getBoolean(R.bool.is_large_layout)) {
            setDialogSize(getResources().getDimensionPixelSize(R.dimen.preview_dialog_default_width), getResources()
                    .getDimensionPixelSize(R.dimen.preview_dialog_default_height));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Lets the library activity clear its record of an open preview, so that a later preview
        // can be shown again.
        if (getActivity() != null && getActivity() instanceof AbstractLibraryActivity) {
            ((AbstractLibraryActivity) getActivity()).resetPreviewShowed();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getDialog is null when the fragment is hosted as an embedded view rather than as a
        // dialog, so the window background is only set for a real dialog.
        if (getDialog() != null) {
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.white_dialog_background);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.preview_dialog_layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view comes from the base class, so every findViewById below relies on the
        // layout returned by getLayoutResId.
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);
        mCircleBar = (CircleBar) rootView.findViewById(R.id.preview_circle_bar);
        mPreviewDescriptionGroup = (RelativeLayout) rootView.findViewById(R.id.preview_bottom_group);

        final Bundle extras = getArguments();
        if (extras != null) {
            final String pIdentifier = extras.getString("extra_publication_identifier");

            // A missing or empty identifier leaves mPublication null, which later sends the view
            // down the error path and leaves the action button unconfigured.
            if (pIdentifier != null && pIdentifier.length() > 0) {
                mPublication = LibraryCpgManager.getInstance().getEntity(PublicationStore.class)
                        .getPublicationWithProductIdentifier(pIdentifier);
            }
        }

        // On small layouts the background is drawn on the root view itself, and the action bar is
        // hidden.
        if (!getResources().getBoolean(R.bool.is_large_layout)) {
            hideActionBar();
            rootView.setBackgroundResource(R.drawable.white_dialog_background);
        }

        TextView previewTitle = (TextView) rootView.findViewById(R.id.preview_title_text);
        if (mPublication != null) {
            previewTitle.setText(mPublication.getName());
        }

        mDescription = (TextView) rootView.findViewById(R.id.preview_description_text);
        mDescriptionTitle = (TextView) rootView.findViewById(R.id.preview_description_title_text);

        mBaseActionButton = (PriceActionButton) rootView.findViewById(R.id.preview_item_button);
        mBaseActionButton.setStyle(BaseActionButton.Style.ACCENT);
        mBaseActionButton.setOnClickListener(actionButtonClickListener);

        mPager = (ViewPager) rootView.findViewById(R.id.previews_pager);
        mPager.setSelected(true);
        mPager.setOnPageChangeListener(pagerOnPageChangeListener);

        mPreviewProgressBar = (ProgressBar) rootView.findViewById(R.id.preview_progress_bar);

        mErrorText = (TextView) rootView.findViewById(R.id.preview_error_text);
        // Stays hidden until obtainPreviewsError makes it visible.
        mErrorText.setVisibility(View.GONE);

        // When the identifier argument does not resolve to a stored publication, the error text is
        // shown instead of previews.
        if (mPublication == null) {
            obtainPreviewsError();
        } else if (mPublication.getPreviewsAvailabilityEnum() == PublicationPreviewsAvailability.AVAILABLE) {
            obtainPreviewsCompleted();
        } else {
            // The progress bar is shown until the store calls onComplete or onError.
            setLoading(true);
            PublicationPreviewsStore.getInstance().obtainPreviews(mPublication, new PublicationPreviewsStore
                    .PreviewDownloaderListener() {

                @Override
                public void onComplete(Object result) {
                    obtainPreviewsCompleted();
                }

                @Override
                public void onError(Throwable exception) {
                    obtainPreviewsError();
                }
            }, getActivity());
        }

        // Runs for all three outcomes above; it does nothing when no publication was found.
        updateActionButton();

        return rootView;
    }

    /**
     * Reads the previews back from the store rather than from the listener result. The pager gets
     * an adapter only when at least one preview exists. The circle bar gets the count and
     * selection 0, for example configure(3, 0) for three previews and configure(0, 0) for none.
     */
    protected void obtainPreviewsCompleted() {
        setLoading(false);

        List<PublicationPreview> previews = PublicationPreviewsStore.getInstance().getPreviewsViaPublication
                (mPublication);
        if (previews != null && !previews.isEmpty()) {
            PreviewsPagerAdapter adapter = new PreviewsPagerAdapter(previews, getActivity());
            mPager.setAdapter(adapter);

            // Fills the title and description for the first page directly, since the page listener
            // only reacts to page selections.
            updateItem(0);
        }

        if (mCircleBar != null) {
            mCircleBar.configure(previews != null ? previews.size() : 0, 0);
        }
    }

    protected void obtainPreviewsError() {
        // The store's error callback can arrive after the fragment is detached, and the network
        // check and the view updates below need a live activity.
        if (getActivity() == null) {
            // fragment destroyed ... stop
            return;
        }

        setLoading(false);
        // With a connection present the failure is reported as "no previews available"; without
        // one it is reported as an unreachable host.
        if (NetworkUtil.checkInternetConnection(getActivity(), false)) {
            // update UI
            mErrorText.setText(R.string.Previews_NoPreviewsAvailable_Body);
        } else {
            mErrorText.setText(R.string.NetworkManager_HostUnreachableAlert_Body);
        }

        mErrorText.setVisibility(View.VISIBLE);
    }

    /**
     * Returns early until obtainPreviewsCompleted has set an adapter. If the adapter has no
     * preview for the position, the description text stays unchanged, but the circle bar still
     * moves to the position.
     */
    protected void updateItem(int position) {
        if (mPager == null) {
            return;
        }

        if (mPager.getAdapter() == null) {
            return;
        }


        PreviewsPagerAdapter adapter = (PreviewsPagerAdapter) mPager.getAdapter();
        PublicationPreview preview = adapter.getItemFromPosition(position);

        if (preview != null) {
            mDescriptionTitle.setText(preview.getTitle());
            mDescription.setText(preview.getDescription());
        }

        if (mCircleBar != null) {
            mCircleBar.setSelected(position);
        }
    }

    @Override
    protected void setDialogSize(int width, int height) {
        // Without a dialog window there is nothing to resize.
        if (getDialog() == null) {
            return;
        }
        getDialog().getWindow().setLayout(width, height);
    }

    /**
     * Public so that callers can refresh the button after the publication's state changes; without
     * a button or a publication it does nothing.
     */
    public void updateActionButton() {
        if (mBaseActionButton != null && mPublication != null) {
            PublicationActionButtonConfigurator.configure(mBaseActionButton, mPublication);
        }
    }

    private ViewPager.OnPageChangeListener pagerOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            updateItem(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
    /**
     * Runs the button's own tap action first, then sets the inherited isPreventBackButton flag and
     * closes with confirm set to true, which posts PreviewCloseEvent.
     */
    private View.OnClickListener actionButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mBaseActionButton.tapCallback.onTapHandler();
            isPreventBackButton = true;
            close(true);
        }
    };

    @Override
    public void close(boolean confirm) {
        super.close(confirm);
        // Released on every close, whether confirmed or not.
        PublicationPreviewsStore.getInstance().release();
        if (confirm) {
            EventBus.getDefault().post(new PreviewCloseEvent());
        }

    }
}
