/*
 * Runs the library screen from start-up through the events that change it. onCreate shows the
 * splash and registers with EventBus; the splash later calls startupUI, which builds the tag strip
 * and the covers adapter from the stores, starts a sync and handles the launch intent. After that,
 * each event or menu choice either opens a screen or the reader, or ends in reloadLibrary, which
 * re-reads tags and publications for the tag last saved in TagsStore. reloadLibrary and
 * onNewIntent treat a null mLibraryAdapter as the UI not being built yet.
 */
package com.brisanor.android.lcmn;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisanor.android.cmn.BaseAppCompatActivity;
import com.brisanor.android.cmn.events.FeedbackScreenCloseEvent;
import com.brisanor.android.cmn.events.InfoScreenCloseEvent;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.ui.HorizontalSnappingRecyclerView;
import com.brisanor.android.lcmn.events.AuthenticationStatusChangedEvent;
import com.brisanor.android.lcmn.events.DownloadedPublicationUpdatedEvent;
import com.brisanor.android.lcmn.events.PreviewCloseEvent;
import com.brisanor.android.lcmn.events.PricesUpdatedEvent;
import com.brisanor.android.lcmn.events.PublicationDeleteEvent;
import com.brisanor.android.lcmn.events.PublicationPreviewEvent;
import com.brisanor.android.lcmn.events.PublicationReadEvent;
import com.brisanor.android.lcmn.events.SettingsCloseEvent;
import com.brisanor.android.lcmn.events.SubscriptionCloseEvent;
import com.brisanor.android.lcmn.events.SyncEvent;
import com.brisanor.android.lcmn.managers.CoverpageDialogFragmentsManager;
import com.brisanor.android.lcmn.managers.LibraryAnalyticsManager;
import com.brisanor.android.lcmn.managers.MigrationManager;
import com.brisanor.android.lcmn.managers.SyncManager;
import com.brisanor.android.lcmn.managers.authentication.AuthenticationManager;
import com.brisanor.android.lcmn.models.database.ApplicationConfiguration;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.Tag;
import com.brisanor.android.lcmn.stores.ConfigurationStore;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.android.lcmn.stores.TagsStore;
import com.brisanor.android.lcmn.ui.SplashScreenFragment;
import com.brisanor.android.lcmn.ui.TagsRecyclerView;
import com.brisanor.android.lcmn.ui.adapters.LibraryBaseAdapter;
import com.brisanor.android.lcmn.ui.adapters.TagsAdapter;
import com.brisanor.android.lcmn.ui.adapters.TagsItemDecoration;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library screen: a splash, then the covers of the synced publications filtered by the tag
 * chosen in the strip above them (a list on phones, a grid on tablets). It turns the covers' and
 * the dialogs' events into the reader, the dialogs and deletions, and keeps the application's
 * current activity and foreground state.
 */
public abstract class AbstractLibraryActivity extends BaseAppCompatActivity {

    private static final Logger logger = LoggerFactory.getLogger(AbstractLibraryActivity.class);

    /**
     * Placed over the content area in onCreate; it is the splash that calls startupUI.
     */
    private SplashScreenFragment mSplashScreenFragment;
    /**
     * Created in onCreate but used only after a successful sync, to check for old data and import
     * it.
     */
    private MigrationManager mMigrationManager;
    /**
     * Held as an AbsListView, so the same code drives whichever list or grid the layout supplies.
     */
    private AbsListView mLibraryView;
    /**
     * Null until startupUI.
     */
    private LibraryBaseAdapter mLibraryAdapter;
    private TagsRecyclerView mTagsRecyclerView;
    private TagsAdapter mTagsAdapter;
    /**
     * Set when a preview opens and cleared only by resetPreviewShowed, so further preview events
     * while one is shown open nothing.
     */
    private boolean mPreviewShowed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The current activity is set here and again in onResume, so it names this screen from
        // creation on and each time the screen comes back to the front.
        ApplicationManager.getInstance().setCurrentActivity(this);
        setContentView(R.layout.library_activity_layout);
        hideActionBar();

        // The splash lies over the library in the content container until startupUI.
        mSplashScreenFragment = new SplashScreenFragment();
        // The commit is asynchronous, so the fragment is attached later rather than by the next
        // line.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mSplashScreenFragment).commit();

        // Registered for the activity's whole life and unregistered in onDestroy; EventBus
        // delivers the onEventMainThread methods on the main thread.
        EventBus.getDefault().register(this);

        // Old data is imported after a sync has brought the publications it belongs to.
        mMigrationManager = new MigrationManager(this);
        mSplashScreenFragment.startUpCompleted();
    }

    /**
     * Called by the splash when it goes away.
     */
    public void startupUI() {
        showActionBar();

        List<Tag> tags = LibraryCpgManager.getInstance().getEntity(TagsStore.class).getAll();
        Tag selectedTag = getLastSelectedTag(tags);
        mTagsAdapter = new TagsAdapter(tags);
        mTagsRecyclerView = (TagsRecyclerView) findViewById(R.id.tags_recycler_view);
        mTagsRecyclerView.setAdapter(mTagsAdapter);
        mTagsRecyclerView.addItemDecoration(new TagsItemDecoration(this, R.drawable.tags_divider));
        mTagsRecyclerView.setOnItemSelectedListener(new HorizontalSnappingRecyclerView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(RecyclerView.Adapter adapter, View view, int position) {
                // The choice is saved before reloadLibrary, which reads the selected tag back from
                // TagsStore rather than taking it from here.
                TagsStore.saveLastSelectedTagId(mTagsAdapter.getItemData(position).getRecordId());
                reloadLibrary();
            }
        });
        mTagsRecyclerView.selectAndScrollToTag(selectedTag);

        // Only the selected tag's publications are listed; reloadLibrary later replaces this data
        // for whatever tag is then saved.
        mLibraryAdapter = new LibraryBaseAdapter(LibraryCpgManager.getInstance().getEntity(PublicationStore.class)
                .getAllPublicationsFromContentServer(selectedTag.getRecordId()));
        mLibraryView = (AbsListView) findViewById(R.id.library_view);
        mLibraryView.setAdapter(mLibraryAdapter);

        // The sync starts only once the adapter exists, so the reloadLibrary triggered by its
        // SyncEvent has something to refresh.
        LibraryCpgManager.getInstance().getEntity(SyncManager.class).performSync(this);
        // The extras of the starting intent are handled only now, because handling them needs the
        // adapter to find a publication.
        handleIntentExtras(getIntent());
    }

    public void resetPreviewShowed() {
        mPreviewShowed = false;
    }

    /**
     * The tag chosen last, or "all" when there is none or it is gone.
     */
    private Tag getLastSelectedTag(List<Tag> tags) {
        Long lastSelectedTagId = TagsStore.readLastSelectedTagId();
        Tag allTag = null;
        for (Tag tag : tags) {
            // The saved id wins as soon as it matches; if it is null or matches nothing, the loop
            // still runs to the end to find the fallback, and the result is null when neither is
            // present.
            if (lastSelectedTagId != null && tag.getRecordId() == lastSelectedTagId) {
                return tag;
            }
            // The tag with record id -100 is the fallback that the method's comment calls all.
            if (tag.getRecordId() == -100L) {
                allTag = tag;
            }
        }
        return allTag;
    }

    private void reloadLibrary() {
        // Before startupUI there is nothing to reload, so events that arrive during the splash
        // change nothing on screen.
        if (mLibraryAdapter == null) {
            return;
        }
        // Tags are read again on every reload, so when the saved tag has gone the selection falls
        // back as getLastSelectedTag describes.
        List<Tag> tags = LibraryCpgManager.getInstance().getEntity(TagsStore.class).getAll();
        Tag selectedTag = getLastSelectedTag(tags);
        mTagsAdapter.refresh(tags);
        mTagsRecyclerView.selectAndScrollToTag(selectedTag);
        mLibraryAdapter.setData(LibraryCpgManager.getInstance().getEntity(PublicationStore.class)
                .getAllPublicationsFromContentServer(selectedTag.getRecordId()));
        mLibraryAdapter.notifyDataSetChanged();
    }

    /**
     * Extras of the notifications that open the library: a new issue shows its preview, a message
     * is shown as it is.
     */
    private void handleIntentExtras(Intent intent) {
        if (intent.getBooleanExtra("new_publication_available", false)) {
            // The publication is looked up through the adapter; when none matches, no preview is
            // posted.
            Publication publication = mLibraryAdapter.getPublicationByProductIdentifier(intent.getStringExtra("product-identifier"));
            if (publication != null) {
                // Posted rather than shown directly, so it passes through the mPreviewShowed check
                // in the preview event handler.
                EventBus.getDefault().post(new PublicationPreviewEvent(publication));
            }
        }
        String message = intent.getStringExtra("message");
        if (message != null) {
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setNeutralButton(R.string.Global_Alert_OKButton_Title, null)
                    .show();
        }
    }

    private void migrateOldData() {
        // The dialog cannot be cancelled, so it stays up until the migration reports completion or
        // an error; progress runs from 0 to 100.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(R.string.Library_MigrationProgress_Title));
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.show();
        mMigrationManager.startMigrationAsync(new MigrationManager.MigrationListener() {
            @Override
            public void onProgress(int progress) {
                progressDialog.setProgress(progress);
            }

            @Override
            public void onComlete() {
                progressDialog.dismiss();
                reloadLibrary();
            }

            @Override
            public void onError(Throwable e) {
                // The library is reloaded on failure as on success, so the list matches whatever
                // the import did manage to store.
                logger.error("Import of old data failed", e);
                progressDialog.dismiss();
                reloadLibrary();
            }
        });
    }

    //region Activity Lifecycle
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent returning the newest intent, which startupUI reads if it has
        // not run yet.
        setIntent(intent);
        // Before startupUI the extras wait for it.
        if (mLibraryAdapter != null) {
            handleIntentExtras(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStopActivity in onStop, so analytics cover the time the screen is started.
        LibraryCpgManager.getInstance().getEntity(LibraryAnalyticsManager.class).onStartActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationManager.getInstance().setCurrentActivity(this);
        // activityResumed here and activityPaused in onPause bracket the time this screen is in
        // the foreground for ApplicationManager.
        ApplicationManager.getInstance().activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationManager.getInstance().activityPaused();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LibraryCpgManager.getInstance().getEntity(LibraryAnalyticsManager.class).onStopActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, so no event reaches the activity while it is being
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    //endregion

    //region Options Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.library_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu depends on sign-in state, the subscription offer and the stored configuration;
        // SyncEvent and AuthenticationStatusChangedEvent invalidate it so this runs again.
        boolean isUserLoggedIn = LibraryCpgManager.getInstance().getEntity(AuthenticationManager.class).isUserLoggedIn();
        ApplicationConfiguration configuration = LibraryCpgManager.getInstance().getEntity(ConfigurationStore.class).anyApplicationConfiguration();
        menu.findItem(R.id.library_menu_subscribe).setVisible(CoverpageDialogFragmentsManager.isSubscription());
        menu.findItem(R.id.library_menu_login).setTitle(isUserLoggedIn ? R.string.UserLoginView_LogoutButton_Title : R.string.UserLoginView_LoginButton_Title);
        menu.findItem(R.id.library_menu_restore).setVisible(isUserLoggedIn);
        // Feedback shows only when a configuration exists and its flag is exactly TRUE; a null
        // flag hides it.
        menu.findItem(R.id.library_menu_feedback).setVisible(configuration != null && Boolean.TRUE.equals(configuration.getFeedbackEnabled()));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.library_menu_login) {
            LibraryCpgManager.getInstance().getEntity(AuthenticationManager.class).startUserLoginFlow();
        } else if (id == R.id.library_menu_restore) {
            LibraryCpgManager.getInstance().getEntity(AuthenticationManager.class).restoreUserPurchases();
        } else if (id == R.id.library_menu_subscribe) {
            CoverpageDialogFragmentsManager.showSubscriptionFragment(null);
        } else if (id == R.id.library_menu_settings) {
            CoverpageDialogFragmentsManager.showSettings();
        } else if (id == R.id.library_menu_info) {
            CoverpageDialogFragmentsManager.showInfoScreen();
        } else if (id == R.id.library_menu_feedback) {
            CoverpageDialogFragmentsManager.showFeedback();
        } else {
            // Items not handled here go to the superclass; handled ones return true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    //endregion

    //region Events
    public void onEventMainThread(PublicationPreviewEvent event) {
        if (mPreviewShowed) {
            return;
        }
        mPreviewShowed = true;
        CoverpageDialogFragmentsManager.showPreview(event.publication);
        LibraryCpgManager.getInstance().getEntity(LibraryAnalyticsManager.class)
                .logPreviewPageViewStart(event.publication.getProductIdentifier(), event.publication.getName());
    }

    public void onEventMainThread(PublicationReadEvent event) {
        Intent intent = new Intent(this, PublicationReaderActivity.class);
        // The reader is told which publication to open by its product identifier.
        intent.putExtra("extra_publication_identifier", event.publication.getProductIdentifier());
        startActivity(intent);
    }

    public void onEventMainThread(PublicationDeleteEvent event) {
        LibraryCpgManager.getInstance().getEntity(PublicationStore.class).deleteStoredFilesOfPublication(event.publication,
                new Publication.DeleteStoredFilesListener() {
                    @Override
                    public void onStart() {
                        // Redraws the covers as soon as deletion starts; the list itself is
                        // rebuilt only in onEnd, after the files are deleted.
                        mLibraryAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onEnd() {
                        reloadLibrary();
                    }
                });
    }

    public void onEventMainThread(SyncEvent event) {
        // What the menu offers (subscriptions for sale, feedback) comes with the sync.
        supportInvalidateOptionsMenu();
        if (event.success) {
            // Publications marked removed or hidden are deleted, and old data imported, only after
            // a successful sync; the reload below runs either way.
            LibraryCpgManager.getInstance().getEntity(PublicationStore.class).deleteRemovedOrHiddenPublications();
            if (mMigrationManager.hasOldData()) {
                migrateOldData();
            }
        }
        reloadLibrary();
    }

    public void onEventMainThread(PricesUpdatedEvent event) {
        reloadLibrary();
    }

    public void onEventMainThread(DownloadedPublicationUpdatedEvent event) {
        // An updated downloaded publication starts downloading again at once, with no prompt.
        event.publication.getDownloader().initiateDownload();
    }

    public void onEventMainThread(AuthenticationStatusChangedEvent event) {
        supportInvalidateOptionsMenu();
        reloadLibrary();
    }

    /**
     * The dialogs hide the action bar on phones.
     */
    private void onDialogClosed() {
        // Every dialog's close event ends here, and the reload picks up any change made in that
        // dialog.
        showActionBar();
        reloadLibrary();
    }

    public void onEventMainThread(PreviewCloseEvent event) {
        onDialogClosed();
    }

    public void onEventMainThread(SettingsCloseEvent event) {
        onDialogClosed();
    }

    public void onEventMainThread(SubscriptionCloseEvent event) {
        onDialogClosed();
    }

    public void onEventMainThread(InfoScreenCloseEvent event) {
        onDialogClosed();
    }

    public void onEventMainThread(FeedbackScreenCloseEvent event) {
        onDialogClosed();
    }
    //endregion
}
