/*
 * A library grid cell showing one publication's cover, flag, price action button, progress bar and
 * overlays. configure binds the publication. Taps on the cover, on the highlight overlay or on the
 * cell post a read or a preview event on the default EventBus, depending on the download state.
 * updateLayout takes a decoded cover bitmap, computes a scale that fits it in the cover view,
 * aligned to the bottom and centred, and moves the frame, shadows and overlays to match. configure
 * must run before any tap, context menu, flag update or layout pass, because these use the
 * publication without a null check.
 */
package com.brisanor.android.lcmn.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.ui.TextProgressBar;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.events.PublicationDeleteEvent;
import com.brisanor.android.lcmn.events.PublicationPreviewEvent;
import com.brisanor.android.lcmn.events.PublicationReadEvent;
import com.brisanor.android.lcmn.models.PublicationActionButtonConfigurator;
import com.brisanor.android.lcmn.models.PublicationDownloader;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.stores.PublicationStore;

import de.greenrobot.event.EventBus;

public class LibraryItemView extends RelativeLayout implements PublicationDownloader.PublicationDownloadObserver {

    /**
     * Result of calculateUpdateLayoutParameters: the cover's top and left offsets inside the image
     * view and its scaled width and height, all in pixels. updateLayout stores it on the view, so
     * the getter returns the most recent layout.
     */
    public static class UpdateLayoutParameters {

        public int paddingTop;
        public int paddingLeft;
        public int scaleWidht;
        public int scaleHeight;

        public UpdateLayoutParameters(int paddingTop, int paddingLeft, int scaleWidth, int scaleHeight) {
            this.paddingTop = paddingTop;
            this.paddingLeft = paddingLeft;
            this.scaleWidht = scaleWidth;
            this.scaleHeight = scaleHeight;
        }

    }

    /**
     * Child views are looked up once in init from library_item_layout. The getters below expose
     * them so callers can style or animate the cell.
     */
    private ImageView mPlaceholderImage;
    private ImageView mCoverImage;
    private TextView mCoverFlagText;
    private View mCoverImageFrame;
    private ImageView mCoverTopRightShadow;
    private ImageView mCoverBottomShadow;
    private View mCoverHighlightOverlay;
    private LinearLayout mTitleGroup;
    private TextView mActionTitleText;
    private TextView mTapToPreviewText;
    private PriceActionButton mBaseActionButton;
    private TextProgressBar mActionProgressBar;
    private View mCoverDownloadOverlay;
    private LinearLayout mActionGroup;
    private View mCoverSandboxOverlay;

    /**
     * Set from outside. This class uses it only to unregister itself as a download observer when
     * detached.
     */
    private PublicationDownloader publicatinoDownloader;
    private UpdateLayoutParameters updateLayoutParameters;

    /**
     * Null until configure is called. Most handlers below use it without a check.
     */
    private Publication mPublication;

    private MenuItem mReadMenuItem;
    private MenuItem mDeleteMenuItem;

    /**
     * FINISHED posts a read event. Any state other than UNPACKING, DOWNLOADING or DELETING posts a
     * preview event. The three busy states ignore the tap. init attaches this to the cover image,
     * the highlight overlay and the cell itself.
     */
    private View.OnClickListener actionOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mPublication.getDownloadStateEnum() == PublicationDownloadState.FINISHED) {
                EventBus.getDefault().post(new PublicationReadEvent(mPublication));
            } else if (mPublication.getDownloadStateEnum() != PublicationDownloadState.UNPACKING
                    && mPublication.getDownloadStateEnum() != PublicationDownloadState.DOWNLOADING
                    && mPublication.getDownloadStateEnum() != PublicationDownloadState.DELETING) {
                EventBus.getDefault().post(new PublicationPreviewEvent(mPublication));
            }
        }
    };

    /**
     * Returns true so the menu treats the click as handled and stops dispatching it.
     */
    private MenuItem.OnMenuItemClickListener readMenuItem_onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            EventBus.getDefault().post(new PublicationReadEvent(mPublication));
            return true;
        }
    };

    private MenuItem.OnMenuItemClickListener deleteMenuItem_onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            EventBus.getDefault().post(new PublicationDeleteEvent(mPublication));
            return true;
        }
    };

    /**
     * Hands the tap to the button's own callback. That callback is used without a null check, so
     * it must be set before the button can be tapped.
     */
    private View.OnClickListener actionButton_clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mBaseActionButton.tapCallback.onTapHandler();
        }
    };

    public void setUpdateLayoutParameters(UpdateLayoutParameters updateLayoutParameters) {
        this.updateLayoutParameters = updateLayoutParameters;
    }

    public UpdateLayoutParameters getUpdateLayoutParameters() {
        return updateLayoutParameters;
    }
    public PublicationDownloader getPublicationDownloader() {
        return this.publicatinoDownloader;
    }
    public void setPublicationDownloader(PublicationDownloader paramPublicationDownloader) {
        this.publicatinoDownloader = paramPublicationDownloader;
    }
    public ImageView getPlaceholderImage() {
        return mPlaceholderImage;
    }
    public ImageView getCoverImageView() {
        return mCoverImage;
    }
    public TextView getCoverFlagText() {
        return mCoverFlagText;
    }
    public View getCoverImageFrame() {
        return mCoverImageFrame;
    }
    public ImageView getCoverBottomShadow() {
        return mCoverBottomShadow;
    }
    public View getCoverHighlightOverlay() {
        return mCoverHighlightOverlay;
    }
    public ImageView getCoverTopRightShadow() {
        return mCoverTopRightShadow;
    }
    public TextView getActionTitleText() {
        return mActionTitleText;
    }
    public LinearLayout getTitleGroup() {
        return mTitleGroup;
    }
    public PriceActionButton getActionButton() {
        return mBaseActionButton;
    }
    public TextProgressBar getActionProgressBar() {
        return mActionProgressBar;
    }
    /**
     * Replaces the bound publication, then refreshes the action button (and with it the highlight)
     * and the flag. The tap-to-preview text is refreshed only through setDownloadStateEnabled or
     * updateViewsVisibility.
     */
    public void configure(Publication publication) {
        mPublication = publication;
        updateActionButton();
        updateFlag();
    }
    public View getDownloadOverlay() {
        return mCoverDownloadOverlay;
    }
    public View getSandboxOverlay() {
        return mCoverSandboxOverlay;
    }
    public LinearLayout getActionGroup() {
        return mActionGroup;
    }

    public LibraryItemView(Context context) {
        super(context);
        init(null, 0);
    }

    public LibraryItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public LibraryItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Showing uses VISIBLE for both views. Hiding uses INVISIBLE for the progress bar, which keeps
     * its layout space, but GONE for the download overlay. The tap-to-preview text is re-evaluated
     * afterwards.
     */
    public void setDownloadStateEnabled(boolean isEnabled, boolean isDeleteing) {
        if (isEnabled) {
            this.mActionProgressBar.setVisibility(View.VISIBLE);
            this.mCoverDownloadOverlay.setVisibility(VISIBLE);
        } else {
            this.mActionProgressBar.setVisibility(View.INVISIBLE);
            this.mCoverDownloadOverlay.setVisibility(GONE);
        }
        updateViewsVisibility();
    }

    /**
     * isShown is true only when the bar and every ancestor are visible, so this reports false
     * while the cell is detached or hidden, even if the bar itself is VISIBLE.
     */
    public boolean isDownloadingStateEnabled() {
        return mActionProgressBar.isShown();
    }

    /**
     * A negative progress passes -1 through as the value. Otherwise the fraction is turned into a
     * percent of a maximum of 100: for example, 0.456 becomes round(45.6) = 46.
     */
    public void setDownloadProgress(float progress, String text) {
        if (progress < 0.0f) {
            mActionProgressBar.updateProgress(100, -1, text);
        } else {
            int progressPercent = Math.round(progress * 100.0f);
            mActionProgressBar.updateProgress(100, progressPercent, text);
        }
    }

    /**
     * The configurator sets up the price button from the publication. The highlight is refreshed
     * right after because it also depends on the download state.
     */
    public void updateActionButton() {
        PublicationActionButtonConfigurator.configure(mBaseActionButton, mPublication);
        updateHighlightOverlay();
    }

    /**
     * Returns early before configure, which is the case during init. The tap-to-preview view
     * exists only in some layouts, so it may be null. It is shown only while the state is NONE.
     */
    public void updateViewsVisibility() {
        if (mPublication == null) {
            return;
        }
        if (mTapToPreviewText != null) {
            int tapToPreviewVisibility = mPublication.getDownloadStateEnum() == PublicationDownloadState.NONE ? View.VISIBLE : View.GONE;
            mTapToPreviewText.setVisibility(tapToPreviewVisibility);
        }
    }

    /**
     * Refreshes the flag before changing the visibility of the action group, so the flag and
     * sandbox overlay match the current publication.
     */
    public void setVisibilityOverlays(int visibility) {
        updateFlag();
        getActionGroup().setVisibility(visibility);
    }

    /**
     * The actual-release check comes first, so an actual-release publication never shows the
     * sandbox overlay, even if it is a sandbox item. In that branch the text is set but the flag
     * stays GONE. Sandbox items show both the flag and the overlay. All other publications clear
     * and hide both.
     */
    protected void updateFlag() {
        if (LibraryCpgManager.getInstance().getEntity(PublicationStore.class).isPublicationActualRelease(mPublication)) {
            getCoverFlagText().setText("Actual release");
            getCoverFlagText().setVisibility(View.GONE);
            getSandboxOverlay().setVisibility(View.GONE);
        } else if (mPublication.getIsSandbox()) {
            getCoverFlagText().setText("Sandbox");
            getCoverFlagText().setVisibility(View.VISIBLE);
            getSandboxOverlay().setVisibility(View.VISIBLE);
        } else {
            getCoverFlagText().setText("");
            getCoverFlagText().setVisibility(View.GONE);
            getSandboxOverlay().setVisibility(View.GONE);
        }

    }

    /**
     * Visible only for FINISHED. Other states use INVISIBLE, so the overlay keeps its size and
     * position in the layout.
     */
    protected void updateHighlightOverlay() {
        PublicationDownloadState downloadState = mPublication.getDownloadStateEnum();
        if (downloadState == PublicationDownloadState.FINISHED) {
            getCoverHighlightOverlay().setVisibility(View.VISIBLE);
        } else {
            getCoverHighlightOverlay().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Inflates the layout straight into this view, wires the click handlers, and hides the frame
     * and both shadows until updateLayout shows them. It ends by disabling the download state. The
     * updateViewsVisibility call inside that returns early because no publication is bound yet.
     */
    protected void init(AttributeSet attrs, int defStyle) {
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.library_item_layout, this, true);

        mPlaceholderImage = (ImageView) findViewById(R.id.placeholder_image);
        mCoverImage = (ImageView) findViewById(R.id.cover_image);
        mCoverImage.setOnClickListener(actionOnClickListener);
        mTitleGroup = (LinearLayout) findViewById(R.id.title_group);
        mCoverImageFrame = findViewById(R.id.cover_image_frame);
        mCoverImageFrame.setVisibility(View.GONE);
        mCoverTopRightShadow = (ImageView) findViewById(R.id.cover_top_right_shadow_image);
        mCoverTopRightShadow.setVisibility(View.GONE);
        mCoverBottomShadow = (ImageView) findViewById(R.id.cover_bottom_shadow_image);
        mCoverBottomShadow.setVisibility(View.GONE);
        mCoverHighlightOverlay = findViewById(R.id.cover_highlight_overlay);
        mCoverHighlightOverlay.setOnClickListener(actionOnClickListener);
        setOnClickListener(actionOnClickListener);
        mCoverFlagText = (TextView) findViewById(R.id.cover_flag_text);

        mActionTitleText = (TextView) findViewById(R.id.action_title);
        // This view is optional in the layout. When it is absent the field stays null and
        // updateViewsVisibility skips it.
        View tabToPreviewTextRef = findViewById(R.id.tab_to_preview_title);
        if (tabToPreviewTextRef != null) {
            mTapToPreviewText = (TextView) tabToPreviewTextRef;
        }

        mBaseActionButton = (PriceActionButton) findViewById(R.id.action_button);
        mBaseActionButton.setOnClickListener(actionButton_clickListener);
        mActionProgressBar = (TextProgressBar) findViewById(R.id.action_progress_bar);
        mCoverDownloadOverlay = findViewById(R.id.cover_download_overlay);
        mCoverSandboxOverlay = findViewById(R.id.cover_sandbox_overlay);
        mActionGroup = (LinearLayout) findViewById(R.id.action_group);
        setDownloadStateEnabled(false, false);
    }

    /**
     * Read and delete entries are added only for a finished publication. Otherwise the menu keeps
     * whatever the superclass added.
     */
    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
        inflateContextMenu(mPublication, menu);
    }

    /**
     * Unregisters so the downloader stops calling back into a view that has left the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.publicatinoDownloader != null) {
            this.publicatinoDownloader.removeDownloadObserver(this);
        }
    }

    /**
     * Uses the menu inflater of the activity that ApplicationManager reports as current. The
     * listeners are attached to the items found by the read and delete ids in the inflated menu.
     */
    protected void inflateContextMenu(Publication publication, ContextMenu contextMenu) {
        if (publication == null) {
            return;
        }
        if (publication.getDownloadStateEnum() == PublicationDownloadState.FINISHED) {
            ApplicationManager.getInstance().getCurrentActivity()
                    .getMenuInflater()
                    .inflate(R.menu.library_item_context_menu, contextMenu);
            mReadMenuItem = contextMenu.findItem(R.id.read);
            mReadMenuItem.setOnMenuItemClickListener(readMenuItem_onMenuItemClickListener);
            mDeleteMenuItem = contextMenu.findItem(R.id.delete);
            mDeleteMenuItem.setOnMenuItemClickListener(deleteMenuItem_onMenuItemClickListener);
        }
    }

    /**
     * Uses the smaller of the two ratios, so the whole bitmap fits inside the view with its aspect
     * ratio kept. A non-positive ratio, as when the view is not yet measured, falls back to 1.0,
     * the bitmap's natural size. Example: a 200x300 bitmap in a 300x600 view gives ratios 1.5 and
     * 2.0, so ratio 1.5, scaled size 300x450, paddingTop 150 and paddingLeft 0.
     */
    private UpdateLayoutParameters calculateUpdateLayoutParameters(Bitmap paramBitmap, ImageView paramImageView) {

        int bitmapWidth = paramBitmap.getWidth();
        int bitmapHeight = paramBitmap.getHeight();
        int viewWidth = paramImageView.getMeasuredWidth();
        int viewHeight = paramImageView.getMeasuredHeight();

        float widthRatio = viewWidth / (float) bitmapWidth;
        float heightRatio = viewHeight / (float) bitmapHeight;
        if (widthRatio <= 0.0f) {
            widthRatio = 1.0f;
        }
        if (heightRatio <= 0.0f) {
            heightRatio = 1.0f;
        }

        float ratio = Math.min(widthRatio, heightRatio);
        // Adding 0.5 before truncating rounds to the nearest pixel: 1.5 * 201 = 301.5 becomes 302.
        int scaleWidht = (int) (ratio * bitmapWidth + 0.5f);
        int scaleHeight = (int) (ratio * bitmapHeight + 0.5f);

        // The cover is bottom-aligned and horizontally centered inside the view.
        int paddingTop = (viewHeight - scaleHeight);
        int paddingLeft = (viewWidth - scaleWidht) / 2;

        return new UpdateLayoutParameters(paddingTop, paddingLeft, scaleWidht, scaleHeight);
    }

    /**
     * Computes and stores the fitted cover geometry, then places each decoration on the cover.
     * paramBoolean selects one of two placement modes. When true, the progress bar and the action
     * group are widened to the cover. When false, the title group, bottom shadow, highlight and
     * sandbox overlay also get their Y set. The final setVisibilityOverlays call runs updateFlag,
     * so a publication must already be bound.
     */
    public void updateLayout(Bitmap paramBitmap, ImageView paramImageView, boolean paramBoolean) {

        setUpdateLayoutParameters(calculateUpdateLayoutParameters(paramBitmap, paramImageView));

        final int paddingTop = getUpdateLayoutParameters().paddingTop;
        final int paddingLeft = getUpdateLayoutParameters().paddingLeft;
        final int scaleWidht = getUpdateLayoutParameters().scaleWidht;
        final int scaleHeight = getUpdateLayoutParameters().scaleHeight;

        // Top padding pushes the drawable area down by paddingTop, which puts the scaled cover at
        // the bottom of the image view.
        paramImageView.setPadding(0, paddingTop, 0, 0);

        ViewGroup.LayoutParams progressBarLayoutParametersRef = getActionProgressBar().getLayoutParams();
        if (progressBarLayoutParametersRef != null && paramBoolean) {
            ViewGroup.LayoutParams localLayoutParams1 = progressBarLayoutParametersRef;
            localLayoutParams1.width = scaleWidht;

            // Centres the bar vertically on the cover: with scaleHeight 450, a 40 px bar and
            // paddingTop 150, Y = (450 - 40) / 2 + 150 = 355.
            final int progressBarY = (scaleHeight - getActionProgressBar().getHeight()) / 2 + paddingTop;
            getActionProgressBar().setY(progressBarY);
            getActionProgressBar().setX(paddingLeft);
        }

        ViewGroup.LayoutParams coverImageFrameLayoutParameters = null;
        View coverImageFrameRef = getCoverImageFrame();
        if (coverImageFrameRef != null) {
            coverImageFrameLayoutParameters = coverImageFrameRef.getLayoutParams();
        }
        // The frame takes the cover's exact size and top-left corner, and is made visible here for
        // the first time since init hid it.
        if (coverImageFrameLayoutParameters != null && coverImageFrameRef != null) {
            ViewGroup.LayoutParams localLayoutParams2 = coverImageFrameLayoutParameters;
            localLayoutParams2.width = scaleWidht;
            localLayoutParams2.height = scaleHeight;
            coverImageFrameRef.setX(paddingLeft);
            coverImageFrameRef.setY(paddingTop);
            coverImageFrameRef.setVisibility(View.VISIBLE);
        }

        ViewGroup.LayoutParams titleGroupLayoutParameters = null;
        View titleGroupRef = getTitleGroup();
        if (titleGroupRef != null) {
            titleGroupLayoutParameters = titleGroupRef.getLayoutParams();
        }
        // Only when paramBoolean is false, and only when the cover's top is above the action
        // button's top, is the title group moved up to the cover's top. Otherwise it keeps its
        // layout position.
        if (titleGroupLayoutParameters != null && titleGroupRef != null && !paramBoolean) {
            ViewGroup.LayoutParams actionButtonLayoutParameters = null;
            View actionButtonRef = getActionButton();
            if (actionButtonRef != null) {
                actionButtonLayoutParameters = actionButtonRef.getLayoutParams();
            }
            if (actionButtonLayoutParameters != null && actionButtonRef != null) {
                int actionButtonTop = actionButtonRef.getTop();
                if (paddingTop < actionButtonTop) {
                    titleGroupRef.setY(paddingTop);
                }
            }
        }

        ViewGroup.LayoutParams coverBottomShadowLayoutParameters = null;
        View coverBottomShadowRef = getCoverBottomShadow();
        if (coverBottomShadowRef != null) {
            coverBottomShadowLayoutParameters = coverBottomShadowRef.getLayoutParams();
        }
        Resources resources = getContext().getResources();
        // The shadow size from resources shortens the bottom shadow's width and the top-right
        // shadow's height by the same amount.
        int coverShadowImageSize = resources.getDimensionPixelSize(R.dimen.library_cover_shadows_padding_size);
        if (coverBottomShadowLayoutParameters != null && coverBottomShadowRef != null) {
            ViewGroup.LayoutParams localLayoutParams3 = coverBottomShadowLayoutParameters;
            localLayoutParams3.width = scaleWidht - coverShadowImageSize;
            coverBottomShadowRef.setVisibility(View.VISIBLE);
            if (!paramBoolean) {
                coverBottomShadowRef.setX(paddingLeft);
                // Puts the bottom shadow's top edge on the cover's bottom edge: paddingTop 150
                // plus scaleHeight 450 gives Y 600.
                int bottomShadowTopLeftCornerY = scaleHeight + paddingTop;
                coverBottomShadowRef.setY(bottomShadowTopLeftCornerY);
            }
        }

        ViewGroup.LayoutParams coverTopRightShadowLayoutParameters = null;
        View coverTopRightShadowRef = getCoverTopRightShadow();
        if (coverTopRightShadowRef != null) {
            coverTopRightShadowLayoutParameters = coverTopRightShadowRef.getLayoutParams();
        }
        if (coverTopRightShadowLayoutParameters != null && coverTopRightShadowRef != null) {
            ViewGroup.LayoutParams localLayoutParams4 = coverTopRightShadowLayoutParameters;
            localLayoutParams4.height = scaleHeight - coverShadowImageSize;
            // Both modes place the shadow shadowSize below the cover's top. When false, X is the
            // cover's right edge inside the image view. When true, X is computed by centring the
            // cover in this cell's measured width: with 400 and scale 300, (400 - 300) / 2 + 300 =
            // 350.
            if (!paramBoolean) {
                float topRightShadowY = coverShadowImageSize + paddingTop;
                coverTopRightShadowRef.setY(topRightShadowY);
                float topRightShadowX = paddingLeft + scaleWidht;
                coverTopRightShadowRef.setX(topRightShadowX);
            } else {
                float coverImageWidth = coverShadowImageSize + paddingTop;
                coverTopRightShadowRef.setY(coverImageWidth);
                float coverImageTopLeftCornerX = (getMeasuredWidth() - scaleWidht) / 2 + scaleWidht;
                coverTopRightShadowRef.setX(coverImageTopLeftCornerX);
            }
            coverTopRightShadowRef.setVisibility(View.VISIBLE);
        }

        ViewGroup.LayoutParams actionGroupLayoutParameters = null;
        if (getActionGroup() != null) {
            actionGroupLayoutParameters = getActionGroup().getLayoutParams();
        }
        // The action group is resized only in the true mode; in the false mode it keeps its layout
        // width.
        if (actionGroupLayoutParameters != null && paramBoolean) {
            ViewGroup.LayoutParams localLayoutParams5 = actionGroupLayoutParameters;
            localLayoutParams5.width = scaleWidht;
        }

        // The download overlay is used without a null check. Only its X is set, so its Y comes
        // from the layout.
        ViewGroup.LayoutParams downloadOverlayLayoutParameters = getDownloadOverlay().getLayoutParams();
        if (downloadOverlayLayoutParameters != null) {
            ViewGroup.LayoutParams localLayoutParams6 = downloadOverlayLayoutParameters;
            localLayoutParams6.width = scaleWidht;
            localLayoutParams6.height = scaleHeight;
            getDownloadOverlay().setX(paddingLeft);
        }

        ViewGroup.LayoutParams coverHighlightOverlayLayoutParameters = getCoverHighlightOverlay().getLayoutParams();
        if (coverHighlightOverlayLayoutParameters != null) {
            ViewGroup.LayoutParams localLayoutParams7 = coverHighlightOverlayLayoutParameters;
            localLayoutParams7.width = scaleWidht;
            localLayoutParams7.height = scaleHeight;
            getCoverHighlightOverlay().setX(paddingLeft);
            if (!paramBoolean) {
                getCoverHighlightOverlay().setY(paddingTop);
            }
        }

        ViewGroup.LayoutParams coverFlagTextLayoutParameters = getCoverFlagText().getLayoutParams();
        if (coverFlagTextLayoutParameters != null) {
            // Y is measured from the scaled height alone, without paddingTop. With scaleHeight
            // 450, a 30 px text and 10 px of padding, Y is 410.
            int coverFlagTextY = scaleHeight - getCoverFlagText().getMeasuredHeight() - getContext().getResources().getDimensionPixelSize(R.dimen.sandbox_flag_padding_bottom);
            getCoverFlagText().setY(coverFlagTextY);
            getCoverFlagText().setX(paddingLeft);
        }

        ViewGroup.LayoutParams sandboxOverlayLayoutParameters = getSandboxOverlay().getLayoutParams();
        if (sandboxOverlayLayoutParameters != null) {
            ViewGroup.LayoutParams localLayoutParams8 = sandboxOverlayLayoutParameters;
            localLayoutParams8.width = scaleWidht;
            localLayoutParams8.height = scaleHeight;
            if (!paramBoolean) {
                getSandboxOverlay().setY(paddingTop);
            }
            getSandboxOverlay().setX(paddingLeft);
        }

        // Shows the action group and refreshes the flag once all positions have been applied.
        setVisibilityOverlays(View.VISIBLE);
    }

}
