/*
 * An abstract reader screen that pages through a publication and switches its navigation controls
 * on and off. init reads a publication path from the launching intent, loads the publication into
 * a PublicationStore and binds its pages to the pager; it also sets up the topics list, the text
 * search panel and the bottom bar. Every page change goes through PublicationStore.setCurrentPage
 * and comes back through onChangeCurrentPage, which moves the pager and scrolls the thumbnail and
 * category strips. The mInvokedSelectingVia flags mark a change that a list started, so that the
 * pager's own page-selected callback does not set the page a second time. Zones on a page (links,
 * galleries, videos, attachments, image sequences) are sent to other activities or to the
 * ZoomManager, and each is logged through an optional AnalyticsManager.
 */
package com.brisanor.android.cmn;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.brisanor.android.cmn.adapters.CategoriesAdapter;
import com.brisanor.android.cmn.adapters.PagesAdapter;
import com.brisanor.android.cmn.adapters.TextSearchAdapter;
import com.brisanor.android.cmn.adapters.ThumbsAdapter;
import com.brisanor.android.cmn.adapters.TopicsAdapter;
import com.brisanor.android.cmn.events.PageSingleTapEvent;
import com.brisanor.android.cmn.events.SoundEvent;
import com.brisanor.android.cmn.managers.AnalyticsManager;
import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.managers.FileManager;
import com.brisanor.android.cmn.managers.SoundScopeManager;
import com.brisanor.android.cmn.managers.TextSearchManager;
import com.brisanor.android.cmn.models.interactivity.AttachedDocumentVO;
import com.brisanor.android.cmn.models.interactivity.GalleryVO;
import com.brisanor.android.cmn.models.interactivity.HyperLinkVO;
import com.brisanor.android.cmn.models.interactivity.ImageSequenceVO;
import com.brisanor.android.cmn.models.interactivity.PageLinkVO;
import com.brisanor.android.cmn.models.interactivity.ScrollViewVO;
import com.brisanor.android.cmn.models.interactivity.VideoVO;
import com.brisanor.android.cmn.models.publication.CategoryVO;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.models.publication.PublicationVO;
import com.brisanor.android.cmn.models.publication.TopicVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.stores.PublicationStore;
import com.brisanor.android.cmn.stores.ZonesStore;
import com.brisanor.android.cmn.ui.CategoriesRecyclerView;
import com.brisanor.android.cmn.ui.HorizontalItemDecoration;
import com.brisanor.android.cmn.ui.HorizontalSnappingRecyclerView;
import com.brisanor.android.cmn.ui.MViewPager;
import com.brisanor.android.cmn.ui.TextSearchView;
import com.brisanor.android.cmn.ui.ThumbsRecyclerView;
import com.brisanor.android.cmn.ui.TopicsListView;
import com.brisanor.android.cmn.ui.ViewPager;
import com.brisanor.android.cmn.ui.ZoomManager;
import com.brisanor.android.cmn.ui.zones.AttachedDocumentZoneView;
import com.brisanor.android.cmn.ui.zones.GalleryZoneView;
import com.brisanor.android.cmn.ui.zones.HyperlinkZoneView;
import com.brisanor.android.cmn.ui.zones.ImageSequenceZoneView;
import com.brisanor.android.cmn.ui.zones.PageLinkZoneView;
import com.brisanor.android.cmn.ui.zones.ScrollZoneView;
import com.brisanor.android.cmn.ui.zones.SoundZoneView;
import com.brisanor.android.cmn.ui.zones.VideoZoneView;
import com.brisanor.android.cmn.utils.DrawableUtil;
import com.brisanor.android.cmn.utils.FileUtil;
import com.brisanor.android.cmn.utils.ResourcesUtil;
import com.brisanor.android.cmn.utils.ThemeUtil;
import com.brisanor.android.cmn.utils.WindowAppearanceUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

/**
 * Base class for the reader; a subclass must supply the share text and may override the exit
 * decision, the publication path, the analytics manager and the product id and name used in logs.
 */
@SuppressWarnings("deprecation")
public abstract class ReaderActivity extends BaseAppCompatActivity implements
		ImageSequenceZoneView.OnImageSequenceListener, PublicationStore.OnPublicationListener,
        AttachedDocumentZoneView.OnAttachedDocumentListener, PageLinkZoneView.OnPageLinkListener,
        VideoZoneView.OnVideoZoneViewListener, MViewPager.OnViewPagerListener, 
		HyperlinkZoneView.OnHyperLinkListener, 
		ScrollZoneView.OnScrollViewElementListener,
		GalleryZoneView.OnInteractiveGalleryViewListener,
	 	TextSearchView.OnTextSearchListViewListener {

	/**
	 * Intent extra key that obtainPublicationPath reads to find which publication to open.
	 */
	private static final String EXTRA_PUBLICATION_PATH = "extra_publication_path";
	/** Protected properties */
	protected boolean mInvokedSelectingViaCategoriesListView = false;
	/**
	 * Same role as the categories flag, set by the thumbnails strip listener; pageSelected(int)
	 * clears both flags together in one step.
	 */
	protected boolean mInvokedSelectingViaThumbsListView = false;
	/** Private properties */
	private boolean mInvokedSelectingViaTopicsListView;
	/**
	 * The state the last switchHorizontalNavigationVisibility call asked for, not the group's real
	 * visibility; the two can differ while an animation is running or after an immediate hide.
	 */
	private boolean isHorizontalNavigationVisible;
	/**
	 * True from the search icon click until hideSearch; while it is true, query changes run text
	 * searches and the search view takes its expanded width.
	 */
	private boolean isSearchViewCollapsed;
	/**
	 * True until the first onChangeCurrentPage, which jumps the pager directly and is not logged
	 * as a page view.
	 */
	private boolean isFirstRun;
	private View mBottomBarFromHorizontalNavigationGroup;
	private LinearLayout mHorizontalNavigationGroup;
	private RelativeLayout mOverlay;
	private ImageButton mCoverButton;
	private ImageButton mContentButton;
	private ImageButton mShareAppButton;
	private MViewPager mViewPagerView;
	private FrameLayout mRootLayout;
	private PublicationStore mPublicationStore;
	private ThumbsRecyclerView mThumbs;
	private CategoriesRecyclerView mCategories;
	private View mEmptyCategoryView;
	private TopicsListView mTopicsListView;
	private MenuItem mTopicsMenuItem;
	private TextSearchView mTextSearchView;
	private SearchView mSearchView;
	private MenuItem mSearchViewMenuItem;
	private ZoomManager mZoomManager;
	/**
	 * Background thread that waits 500 ms before moving the pager, so the strips can scroll first;
	 * interrupted and dropped when a newer page change arrives or on clear.
	 */
	private Thread mViewPagerThread;
	/**
	 * Captured in onCreateOptionsMenu; hideMenuItems and showMenuItems loop over every item in it.
	 */
	private Menu mMenu;

    /**
     * Created lazily by getAnalyticsManager; stays null when no subclass supplies one.
     */
    private AnalyticsManager mAnalyticsManager;

	/** Public API */
	public final FrameLayout getRootLayout() {
		return mRootLayout;
	}

	protected final ZoomManager getZoomManager() {
		return mZoomManager;
	}

	/**
	 * Reports INVISIBLE until init has found the group, so a caller gets a valid visibility value
	 * before setup.
	 */
	protected final int getHorizontalNavigationGroupVisibility() {
		return mHorizontalNavigationGroup != null ? mHorizontalNavigationGroup.getVisibility() : View.INVISIBLE; 
	}

	public final MViewPager getViewPager() {
		return mViewPagerView;
	}
	
	/**
	 * Reports INVISIBLE until init has found the topics list, like the navigation group getter.
	 */
	protected final int getTopicsVisibility() {
		return mTopicsListView != null ? mTopicsListView.getVisibility() : View.INVISIBLE;
	}

    protected final PublicationStore getPublicationStore() {
        return mPublicationStore;
    }

	protected final MenuItem getTopicsMenuItem() {
		return mTopicsMenuItem;
	}
	
	protected final Menu getMenu() {
		return mMenu;
	}

    /**
     * Calling this may also create the manager, because it goes through the lazy getter.
     */
    private boolean hasAnalyticsManager() {
        return getAnalyticsManager() != null;
    }

    /**
     * With the default instantiateAnalyticsManager returning null, the factory is called again on
     * every use until a subclass returns a manager.
     */
    private AnalyticsManager getAnalyticsManager() {
        if (mAnalyticsManager == null) {
            mAnalyticsManager = instantiateAnalyticsManager();
        }
        return mAnalyticsManager;
    }

    /**
     * Returns false before init and after clear, when the store is null.
     */
    protected boolean isPublication() {
        if (mPublicationStore == null)
            return false;
        return mPublicationStore.isPublication();
    }

    /**
     * Does nothing after clear, when the store has been released.
     */
    protected final void setCurrentPage(PageVO page, int position) {
        if (mPublicationStore != null)
            mPublicationStore.setCurrentPage(page, position);
    }

	/** abstract methods **/
	protected abstract String getShareEmailBody();

	/** Callbacks */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is stored first because activateTopics and the zoom handlers later show or hide
		// every item in it.
		getMenuInflater().inflate(R.menu.reader_activity_menu, menu);
		mMenu = menu;
		
		// Both action items start with the normal tint; the topics icon is tinted as selected only
		// while the topics list is shown.
		mTopicsMenuItem = menu.findItem(R.id.action_topics);
		setMenuItemHighlight(mTopicsMenuItem, false);
		//
		mSearchViewMenuItem = menu.findItem(R.id.action_search);
		setMenuItemHighlight(mSearchViewMenuItem, false);
		//
		refreshActionBar();
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called from onCreateOptionsMenu and again from every showActionBar, so the search view is
	 * set up again each time the bars appear. The topics item is shown only when the publication
	 * has topics. The search item is shown only when TextSearchManager supports text search;
	 * otherwise it is hidden.
	 */
	private void refreshActionBar() {
        if (mPublicationStore == null)
            return;
        if (!mPublicationStore.isPublication())
            return;

        // Nothing happens when the store is missing or holds something other than a publication.
        PublicationVO publicationVO = mPublicationStore.getPublicationVO();

        if (publicationVO.topics == null)
            deactivateTopics();
        else
            activateTopics();

        // The menu items are null before onCreateOptionsMenu runs; in that case only the topics
        // part of the refresh takes effect.
        if (mSearchViewMenuItem == null)
            return;

        if (TextSearchManager.getInstance().isTextSearchSupported()) {
            mSearchView = (SearchView) mSearchViewMenuItem.getActionView();
            setupSearchView(mSearchView);
        } else
            mSearchViewMenuItem.setVisible(false);

        // mSearchView stays null when search is unsupported and was never set, so the listeners
        // below are wired only for a real search view.
        if (mSearchView == null)
            return;

        // Sets the search view's width to match the current expanded or collapsed state before it
        // is shown.
        updateLayoutParamsOnSearchView();

        // The placeholder string is looked up by name at runtime rather than through a generated
        // constant.
        int stringRes = getResources().getIdentifier("Reader_Search_InputPlaceholder", "string", getPackageName());
        String inputPlaceHold = getResources().getString(stringRes);

        mSearchView.setQueryHint(inputPlaceHold);
        mSearchView.setOnSearchClickListener(mSearchViewOnSearchClickListener);
        mSearchView.setOnCloseListener(mSearchViewOnCloseListener);
        mSearchView.setOnQueryTextListener(mSearchViewOnQueryTextListener);
        // Show searchView in menu.
        mSearchViewMenuItem.setVisible(true);
	}

    @SuppressWarnings("ResourceType")
    private void setupSearchView(SearchView searchView) {
        LinearLayout searchViewBody = (LinearLayout)searchView.getChildAt(0);
        if (searchViewBody != null) {
            // search icon.
            ImageView searchIcon = (ImageView)searchViewBody.getChildAt(1);
            if (searchIcon != null) {
                // Set custom search icon.
                String packageName = getPackageName();
                // getIdentifier returns 0 when no drawable has that name, so the stock icon stays
                // unless the app ships a custom one.
                int searchIconId = getResources().getIdentifier("ic_search", "drawable", packageName);
                if (searchIconId > 0)
                    searchIcon.setImageResource(searchIconId);
                // Set highlight
                setDrawableHighlight(searchIcon.getDrawable(), false);
            }
        }
        // close icon
        LinearLayout closeIconBody = (LinearLayout)searchViewBody.getChildAt(2);
        if (closeIconBody != null) {
            LinearLayout closeIconBody2 = (LinearLayout)closeIconBody.getChildAt(1);
            if (closeIconBody2 != null) {
                ImageView closeIcon = (ImageView) closeIconBody2.getChildAt(1);
                if (closeIcon != null) {
                    // Set custom close icon.
                    closeIcon.setImageResource(R.drawable.ic_search_close);
                    // Set highlight.
                    setDrawableHighlight(closeIcon.getDrawable(), false);
                }
            }
        }
        // search input text
        LinearLayout searchInputBody = (LinearLayout)searchView.getChildAt(0);
        if (searchInputBody != null) {
            LinearLayout searchEditBody = (LinearLayout)searchInputBody.getChildAt(2);
            if (searchEditBody != null) {
                LinearLayout searchEditBody2 = (LinearLayout)searchEditBody.getChildAt(1);
                if (searchEditBody2 != null) {
                    SearchView.SearchAutoComplete inputTextView = (SearchView.SearchAutoComplete)searchEditBody2.getChildAt(0);
                    if (inputTextView != null) {
                        // Set hint color
                        int hintColorAttrId = getResources().getIdentifier("actionBarIconSelectedColor", "attr", getPackageName());
                        if (hintColorAttrId > 0) {
                            int hintColor = ThemeUtil.getAttribute(this, hintColorAttrId).data;
                            inputTextView.setHintTextColor(hintColor);
                        }
                    }
                }
            }
        }
    }

	/**
	 * Tints with the theme's selected or normal action bar icon color; a null drawable is ignored.
	 */
	private void setDrawableHighlight(Drawable drawable, boolean highlight) {
		if (drawable == null) return;

		if (highlight) {
			int color = ThemeUtil.getAttribute(this, R.attr.actionBarIconSelectedColor).data;
			DrawableUtil.tintDrawable(drawable, color);
		}
		else {
			int color = ThemeUtil.getAttribute(this, R.attr.actionBarIconNormalColor).data;
			DrawableUtil.tintDrawable(drawable, color);
		}
	}
	
	/**
	 * Hides the topics item and removes its click listener so it cannot open the list while search
	 * is active.
	 */
	private void deactivateTopics() {
		if (mTopicsMenuItem == null) return;
		mTopicsMenuItem.setVisible(false);		
		mTopicsMenuItem.setOnMenuItemClickListener(null);
	}

	/**
	 * showMenuItems runs first and makes every menu item visible again, which also brings back
	 * items hidden by a zoom-in. After that, the topics item is wired to open the list.
	 */
	private void activateTopics() {
		showMenuItems();
		if (mTopicsMenuItem == null) return;
		mTopicsMenuItem.setVisible(true);
		mTopicsMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				showTopics();
				return true;
			}
		});		
	}

	@Override
	public void onBackPressed() {
		// Back goes through the decideOnTheReaderExit hook so a subclass can step in.
		decideOnTheReaderExit();
	}

	/**
	 * Back does what home does; a subclass may do more before the reader closes.
	 */
	protected void decideOnTheReaderExit() {
		finishReader();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The home button calls finishReader directly and does not pass through
		// decideOnTheReaderExit.
		if (id == android.R.id.home) {
			finishReader();
			return true;
		}		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * While a zoom view is open, back or home zooms out and hides the status bar again instead of
	 * closing. The request is ignored if there is no zoom view or a zoom animation is still
	 * running. finish runs only when nothing is zoomed.
	 */
	protected void finishReader() {
		if (mZoomManager != null && mZoomManager.isZoomed()) {
			ZoomManager.IZoom zoomView = mZoomManager.getZoomView();
			if (zoomView == null) return;
			
			// If zoom in/out is in progress, then return.
			if (mZoomManager.isZoomInProgress())
				return;
			
			mZoomManager.zoomOut(zoomView);
			WindowAppearanceUtil.hideStatusBar(this);
			return;
		}
		finish();
	}

	/**
	 * Tints the item's icon with the theme's selected or normal action bar color; a null item is
	 * ignored.
	 */
	protected final void setMenuItemHighlight(MenuItem item, boolean highlight) {
		if (item == null) return;

		if (highlight) {
			int color = ThemeUtil.getAttribute(this, R.attr.actionBarIconSelectedColor).data;
			DrawableUtil.tintDrawable(item.getIcon(), color);
		}
		else {
            int color = ThemeUtil.getAttribute(this, R.attr.actionBarIconNormalColor).data;
            DrawableUtil.tintDrawable(item.getIcon(), color);
		}

	}

    /**
     * Bottom bar buttons use the bottom bar's own highlight and text colors, not the action bar
     * colors.
     */
    private void setImageButtonHighlight(ImageButton imageButton, boolean highlight) {
        if (imageButton == null) return;

        int color;

        if (highlight)
            color = ThemeUtil.getAttribute(this, R.attr.bottomActionBarHighlightColor).data;
        else
            color = ThemeUtil.getAttribute(this, R.attr.bottomActionBarTextColor).data;

        DrawableUtil.tintDrawable(imageButton.getDrawable(), color);
    }

    /**
     * Releases everything init set up. The delay thread is stopped first; its posted step also
     * returns early once mPublicationStore is null. Fields are nulled afterwards, so the getters
     * and guarded helpers see null.
     */
    protected final void clear() {
        if (mViewPagerThread != null) {
            mViewPagerThread.interrupt();
            mViewPagerThread = null;
        }
        if (mZoomManager != null) {
            mZoomManager.clear();
            mZoomManager = null;
        }
        // ZonesStore is a shared singleton that init bound to this publication path, so it is
        // cleared here.
        ZonesStore.getInstance().clear();
        if (mViewPagerView != null) {
            mViewPagerView.removeAllViews();
            // The pager's views are removed first, and then the adapter is cleared.
            PagesAdapter adapter = (PagesAdapter) mViewPagerView.getAdapter();
            if (adapter != null)
                adapter.clear();
            mViewPagerView = null;
        }
        if (mPublicationStore != null) {
            mPublicationStore.clear();
            mPublicationStore = null;
        }
        // removeThumbs and removeCategories still need mHorizontalNavigationGroup, which is not
        // nulled here.
        if (mThumbs != null) {
            removeThumbs();
        }
        if (mCategories != null) {
            removeCategories();
        }
        if (mTopicsListView != null) {
            mTopicsListView.setOnItemSelectedListener(null);
            topicsListUncofigureData();
            mTopicsListView = null;
        }

        if (mRootLayout != null)
            mRootLayout = null;

        // The shared text search and sound managers are reset, and this activity stops receiving
        // EventBus events.
        TextSearchManager.getInstance().onDestroy();
        EventBus.getDefault().unregister(this);
        SoundScopeManager.getInstance().clear();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be inflated before init, because init finds every view by id.
		super.onCreate(savedInstanceState);
		setContentView(getContentLayoutID());
		init();
	}

    @Override
    protected void onDestroy() {
        // clear runs before super.onDestroy while the views and stores are still reachable.
        clear();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers this activity as the current one and keeps the screen on while the reader is
        // in the foreground.
        ApplicationManager.getInstance().setCurrentActivity(this);
        ApplicationManager.getInstance().keepScreenOn(true);
        //
        if (hasAnalyticsManager())
            getAnalyticsManager().onStartActivity(this);
    }

	@Override
	protected void onResume() {
		super.onResume();
        //
        boolean hideStatusBar = true;
        if (mHorizontalNavigationGroup != null &&
            mHorizontalNavigationGroup.getVisibility() != View.GONE) {
            hideStatusBar = false;
        }
        // When a search view exists, its visibility alone decides.
        if (mSearchView != null)
            hideStatusBar = mSearchView.getVisibility() == View.GONE;
        if (hideStatusBar)
            WindowAppearanceUtil.hideStatusBar(this);
        //
        if (mViewPagerView != null)
			mViewPagerView.onResume();
		if (mZoomManager != null)
			mZoomManager.onResume();
		// Returning to the screen always resets the topics icon to the normal tint.
		setMenuItemHighlight(mTopicsMenuItem, false);

        ApplicationManager.getInstance().activityResumed();
        SoundScopeManager.getInstance().onResume();
    }

	@Override
	protected void onPause() {
		super.onPause();
		if (mViewPagerView != null)
			mViewPagerView.onPause();
		if (mZoomManager != null)
			mZoomManager.onPause();

        ApplicationManager.getInstance().activityPaused();
        SoundScopeManager.getInstance().onPause();
	}

    /**
     * Turns the configuration orientation into the string passed to page view analytics.
     */
    protected String getScreenOrientation() {
        int orientation = getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" :
                (orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "unknown");
    }

	/**
	 * Setup order matters. EventBus registration comes first and is skipped if already registered,
	 * because registering the same subscriber twice throws. Then the store is created and given
	 * its listener, and the publication is loaded. Text search and zones are bound to the same
	 * path. Views are found and wired last.
	 */
	protected void init() {

		if(!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);

		ApplicationManager.getInstance().setCurrentActivity(this);

		mPublicationStore = new PublicationStore();
		mPublicationStore.setOnPublicationListener(this);
        //
        String publicationPath = obtainPublicationPath();
		// The same publication path goes to FileManager, TextSearchManager and ZonesStore; it is
		// null when the intent carried no extras.
		PublicationVO publicationVO = FileManager.obtainPublicationVO(publicationPath);
		mPublicationStore.setPublicationVO(publicationVO);
		//
        TextSearchManager.getInstance().setPublicationPath(publicationPath);
        //
		ZonesStore.getInstance().init(publicationPath);
		//
		mRootLayout = (FrameLayout) findViewById(android.R.id.content);
		//
		mViewPagerView = (MViewPager) findViewById(R.id.viewPager);
		mViewPagerView.setOnPageChangeListener(mViewPagerOnPageChangeListener);
		mViewPagerView.setOnViewPagerListener(this);
		//
		if (mPublicationStore.isPublication()) {
			ArrayList<PageVO> pageVOs = mPublicationStore.getPages();
			PagesAdapter pagesAdapter = new PagesAdapter(this, pageVOs);
			mViewPagerView.setAdapter(pagesAdapter);
		}
		//
		mTopicsListView = (TopicsListView) findViewById(R.id.topicsListView);
		// addTopicsList shows the list here, but hideTopics(true) at the end of init hides it
		// again, so at startup this only binds the adapter.
		if (mPublicationStore.isPublication()) {
			if (mPublicationStore.getPublicationVO().topics != null)
				addTopicsList();
		}
		mTopicsListView.setOnItemClickListener(mTopicsListViewOnItemClickListener);
		//
		int identifier = getResources().getIdentifier("textSearchView", "id", getPackageName());
        mTextSearchView = (TextSearchView) findViewById(identifier);
        mTextSearchView.setPublicationStore(mPublicationStore);
        mTextSearchView.setTextSearchView(this);
		updateLayoutParamsOnTextSearchView();
		//
		mHorizontalNavigationGroup = (LinearLayout) findViewById(R.id.horizontalNavigationGroup);
		// Navigation starts hidden; the first tap or toggle shows it.
		isHorizontalNavigationVisible = false;
        mCoverButton = (ImageButton) findViewById(R.id.coverImageButton);
        setImageButtonHighlight(mCoverButton, false);
		mCoverButton.setOnClickListener(mCoverImageButtonOnClickListener);
        //
        mContentButton = (ImageButton) findViewById(R.id.contentImageButton);
        setContentButtonHighlight(false);
        mContentButton.setOnClickListener(mContentsButtonOnClickListener);
		//
        mShareAppButton = (ImageButton) findViewById(R.id.shareAppImageButton);
        setImageButtonHighlight(mShareAppButton, false);
        mShareAppButton.setOnClickListener(mShareAppButtonOnClickListener);
		//
		mBottomBarFromHorizontalNavigationGroup = findViewById(R.id.bottomBarFromHorizontalNavigationGroup);
        View content = mBottomBarFromHorizontalNavigationGroup.findViewById(R.id.bottomBarFromHorizontalNavigationGroupContent);
        // Lollipop and later use a drawable resource. Older builds stack a theme-colored fill
        // under a stroke in a LayerDrawable, and before Jelly Bean they use the deprecated setter,
        // which the class-level SuppressWarnings covers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            content.setBackgroundResource(R.drawable.bottom_bar_background);
        else {
            ShapeDrawable fillDrawable = new ShapeDrawable(new RectShape());
            fillDrawable.getPaint().setColor(ThemeUtil.getAttribute(this, R.attr.categoriesBackgroundColor).data);
            fillDrawable.getPaint().setStyle(Paint.Style.FILL);

            ShapeDrawable strokeDrawable = new ShapeDrawable(new RectShape());
            strokeDrawable.getPaint().setColor(ThemeUtil.getAttribute(this, R.attr.thumbsListStrokeColor).data);
            strokeDrawable.getPaint().setStyle(Paint.Style.STROKE);
            strokeDrawable.getPaint().setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.stroke_width));

            Drawable[] arrayLayers = {fillDrawable, strokeDrawable};
            LayerDrawable layered = new LayerDrawable(arrayLayers);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                content.setBackgroundDrawable(layered);
            else
                content.setBackground(layered);
        }

        updateLayoutParamsBottomBarHorizontalNavigationGroup();
		//
		mOverlay = (RelativeLayout) findViewById(R.id.overlay);
        // getFraction with base and pbase of 1 returns the fraction itself as a float; for
        // example, a resource of 60% gives an alpha of 0.6.
        float alpha = getResources().getFraction(R.fraction.overlays_alpha, 1, 1);
		mOverlay.setAlpha(alpha);
		mOverlay.setOnClickListener(mOverlayOnClickListener);
		mOverlay.setVisibility(View.INVISIBLE);
		//
		mZoomManager = (ZoomManager) findViewById(R.id.zoomHelperView);
		//
		isFirstRun = true;
		hideSearch(true, false);
		hideTopics(true);
		hideActionBar(true);
	}
	
	private int getContentLayoutID() {
		return R.layout.reader_activity_layout;
	}

	/**
	 * Does nothing if the thumbnails already exist or there is no publication with pages. The
	 * thumbnail aspect ratio comes from the first page that has a frame, and is 1 when none does.
	 * Example: a 768 by 1024 frame gives 0.75.
	 */
	private void addThumbs() {
        if (mPublicationStore == null)
            return;
        if (!mPublicationStore.isPublication())
            return;
        if (mPublicationStore.getPages() == null)
            return;
        if (mThumbs != null)
            return;

		mThumbs = new ThumbsRecyclerView(this);
		
		double pageRatio = 1;
		for (PageVO pageVO : mPublicationStore.getPages()) {
			if (pageVO.getFrameVO() == null)
				continue;
			pageRatio = (double) pageVO.getFrameVO().width / (double) pageVO.getFrameVO().height;
			break;
		}
		mThumbs.setAdapter(new ThumbsAdapter(mPublicationStore.getPages(), pageRatio));
		mThumbs.addItemDecoration(new HorizontalItemDecoration(this, R.drawable.thumbs_divider));
		mThumbs.setOnItemSelectedListener(mThumbsListViewOnItemSelectedListener);		
		// Scrolling is posted so that it runs after the new strip has been laid out, and it uses
		// the store's position at that time.
		mThumbs.post(new Runnable() {			
			@Override
			public void run() {
				mThumbs.scrollToPosition(mPublicationStore.getCurrentPagePosition());
			}
		});
		mHorizontalNavigationGroup.addView(mThumbs);
	}
	
	/**
	 * Detaches the adapter and listener and removes the strip, so the next show builds a fresh
	 * one.
	 */
	private void removeThumbs() {
        if (mThumbs == null)
            return;
		//
		mThumbs.removeAllViewsInLayout();
		mThumbs.setAdapter(null);
		mThumbs.setOnItemSelectedListener(null);
		mHorizontalNavigationGroup.removeView(mThumbs);
		mThumbs = null;
	}
	
	/**
	 * Reuses the list's existing adapter if there is one, so the list keeps its data across show
	 * and hide. The top margin is updated first so the list sits below the status bar and action
	 * bar.
	 */
	private void addTopicsList() {
		if (mPublicationStore== null)
			return;
		if (!mPublicationStore.isPublication())
			return;
		if (mPublicationStore.getPublicationVO().topics == null)
			return;

        updateLayoutParamsOnTopicsList();
		
		TopicsAdapter topicsAdapter = (TopicsAdapter) mTopicsListView.getAdapter();
		if (topicsAdapter == null)
			topicsAdapter = new TopicsAdapter(this, mPublicationStore.getPublicationVO().topics);
		
		mTopicsListView.setAdapter(topicsAdapter);
		topicsAdapter.notifyDataSetChanged();
		mTopicsListView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		updateLayoutParamsOnTextSearchView();
        updateLayoutParamsBottomBarHorizontalNavigationGroup();
		updateLayoutParamsOnTopicsList();
		updateLayoutParamsOnSearchView();
        //
        hideKeyboard();
		//
		super.onConfigurationChanged(configuration);
	}
	
	/**
	 * Any nonzero bottom margin on the bottom bar is reset to zero; a zero margin is left alone.
	 */
	private void updateLayoutParamsBottomBarHorizontalNavigationGroup() {
		if (mBottomBarFromHorizontalNavigationGroup == null)
			return;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mBottomBarFromHorizontalNavigationGroup.getLayoutParams();
		if (layoutParams == null)
			return;
		if (layoutParams.bottomMargin == 0)
			return;

		layoutParams.setMargins(0, 0, 0, 0);
	}
	
	/**
	 * Puts the list below both bars; for example, a 48 px status bar plus a 112 px action bar
	 * gives a top margin of 160. The margin is skipped when it is already equal.
	 */
	private void updateLayoutParamsOnTopicsList() {
		if (mTopicsListView == null)
			return;
		
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTopicsListView.getLayoutParams();
		int topMargin = getStatusBarHeight() + getActionBarHeight();
		if (layoutParams == null)
			return;
		if (layoutParams.topMargin == topMargin)
			return;
		
		layoutParams.setMargins(0, topMargin, 0, 0);
	}
	
	/**
	 * Applies the same top offset as the topics list, so search results start below the status bar
	 * and action bar.
	 */
	private void updateLayoutParamsOnTextSearchView() {
		if (mTextSearchView == null)
			return;

		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mTextSearchView.getLayoutParams();
        int topPadding = getStatusBarHeight() + getActionBarHeight();
        if (rlp == null)
            return;
        if (rlp.topMargin == topPadding)
            return;
		rlp.setMargins(0, topPadding, 0, 0);
	}
	
	/**
	 * When the search is expanded on a large layout, the width comes from a dimension found by
	 * name; on other layouts the width is left unchanged. Either way the text search margins are
	 * refreshed. When collapsed, the view fills the parent's width.
	 */
	private void updateLayoutParamsOnSearchView() {
		if (mSearchView == null)
			return;
				
		ViewGroup.LayoutParams layoutParams = mSearchView.getLayoutParams();		
		if (layoutParams == null)
			return;
		
		if (isSearchViewCollapsed) {
			if (isLargeLayout()) {
				int identifier = getResources().getIdentifier("text_search_view_width", "dimen", getPackageName());
				int newWidth = getResources().getDimensionPixelSize(identifier);				
				if (layoutParams == null)
					return;
				if (layoutParams.width != newWidth) {
					layoutParams.width = newWidth;
				}
			}
			else {
				if (mTextSearchView != null) {
					int identifier = getResources().getIdentifier("text_search_view_left_offset", "dimen", getPackageName());
					@SuppressWarnings("unused")
					int offset = getResources().getDimensionPixelSize(identifier);					
				}
			}
			updateLayoutParamsOnTextSearchView();
		}
		else {
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		}
	}
	
	/**
	 * Does nothing if a strip already exists. A publication without categories gets a blank spacer
	 * one sixth of the category height (for example, 120 px gives 20 px); mEmptyCategoryView stops
	 * a second spacer from being added. Otherwise a category strip is added and, once laid out,
	 * scrolled to the category that holds the current page.
	 */
	private void addCategories() {
        if (mPublicationStore == null)
            return;
        if (!mPublicationStore.isPublication())
            return;
        if (mPublicationStore.getPages() == null)
            return;
        if (mCategories != null)
            return;
		
		if (!mPublicationStore.getPublicationVO().isCategories()) {
            if (mEmptyCategoryView != null)
                return;

			mEmptyCategoryView = new View(this);
			int identifier = getResources().getIdentifier("category_height", "dimen", getPackageName());
			int categoryHeight = getResources().getDimensionPixelSize(identifier);			
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					(categoryHeight / 6));
			mHorizontalNavigationGroup.addView(mEmptyCategoryView, layoutParams);
			
		}
		else {
			mCategories = new CategoriesRecyclerView(this, null);
			mCategories.setAdapter(new CategoriesAdapter(mPublicationStore.getPublicationVO().categories));
			mCategories.setOnItemSelectedListener(mCategoriesListViewOnItemSelectedListener);
			mCategories.post(new Runnable() {		
				@Override
				public void run() {
					// The index comes from getCategoryVOIndexViaPageVO and is -1 when no category
					// lists the current page.
					int position = getCategoryVOIndexViaPageVO(mPublicationStore.getCurrentPage());
					mCategories.scrollToPosition(position);					
				}
			});
			mHorizontalNavigationGroup.addView(mCategories);			
		}
		
	}
	
	/**
	 * addCategories adds either the strip or the spacer, never both, so only one branch has
	 * anything to remove.
	 */
	private void removeCategories() {
		if (mCategories != null) {
			mCategories.removeAllViewsInLayout();
			mCategories.setAdapter(null);
			mCategories.setOnItemSelectedListener(null);
			mHorizontalNavigationGroup.removeView(mCategories);
			mCategories = null;
		}
		else if (mEmptyCategoryView != null) {
			mHorizontalNavigationGroup.removeView(mEmptyCategoryView);
			mEmptyCategoryView = null;
		}
	}

	/**
	 * Removes the list's child views and hides it but keeps the adapter; it does nothing if no
	 * adapter was ever set.
	 */
	private void topicsListUncofigureData() {
        if (mTopicsListView == null)
            return;
        if (((TopicsAdapter) mTopicsListView.getAdapter()) == null)
            return;

		mTopicsListView.removeAllViewsInLayout();
		mTopicsListView.setVisibility(View.GONE);		
	}
	
	/**
	 * Returns null when the intent has no extras; a subclass can override this to supply the path
	 * another way.
	 */
	protected String obtainPublicationPath() {
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		if (extras != null) {
			return extras.getString(EXTRA_PUBLICATION_PATH);
		}
		return null;
	}
	
	/**
	 * Hides the topics list and highlights the contents button even if the group is already
	 * visible. The strips are created in the show animation's onAnimationStart, not here.
	 */
	private void showHorizontalNavigation() {
		hideTopics(false);
		setContentButtonHighlight(true);
        //
		if (mHorizontalNavigationGroup.getVisibility() == View.VISIBLE)
			return;
		if (isAnimationRunning(mHorizontalNavigationGroup))
			return;
		
		Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.horizontal_navigation_group_show_animation);
		animation.setAnimationListener(mHorizontalNavigationGroupShowAnimationListener);
		mHorizontalNavigationGroup.startAnimation(animation);
	}

	/**
	 * The immediate path removes the strips right away. The animated path leaves that to the hide
	 * listener's onAnimationEnd. A request that arrives while an animation is running is dropped.
	 */
	private void hideHorizontalNavigation(boolean immediate) {
		if (mHorizontalNavigationGroup.getVisibility() == View.GONE)
			return;
		if (isAnimationRunning(mHorizontalNavigationGroup))
			return;
		
		if (immediate) {
			mHorizontalNavigationGroup.setVisibility(View.GONE);
			removeThumbs();
			removeCategories();
            setContentButtonHighlight(false);
		}
		else {
			Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.horizontal_navigation_group_hide_animation);
			animation.setAnimationListener(mHorizontalNavigationGroupHideAnimationListener);
			mHorizontalNavigationGroup.startAnimation(animation);
		}
	}
	
	/**
	 * Flips the recorded state and then shows or hides the navigation and bars together; in both
	 * cases topics are hidden and search is collapsed.
	 */
	protected final void switchHorizontalNavigationVisibility() {
		boolean isVisible = !isHorizontalNavigationVisible;
		if (isVisible) {
			showHorizontalNavigation();
			showActionBar();
		}
		else {
			hideHorizontalNavigation(false);
			hideActionBar(false);
		}
		hideTopics(false);
		hideSearch(false, false);
		isHorizontalNavigationVisible = isVisible;
	}
	
	/**
	 * Jumps without a smooth scroll, so a distant page appears at once.
	 */
	private void setViewPagerCurrentItem(int index) {
		mViewPagerView.setCurrentItem(index, false);
	}

	/**
	 * Returns the page's index in the categories list, counting entries that are not CategoryVO.
	 * Example: entries [header, A with pages 0 to 3, B with pages 4 to 7] and page 5 give 2.
	 * Returns -1 when no category lists the page or there is no publication.
	 */
	private int getCategoryVOIndexViaPageVO(PageVO currentPageVO) {
		if (!mPublicationStore.isPublication())
			return -1;
		
		ArrayList<IEntry> categories = mPublicationStore.getPublicationVO().categories;
		for (int index = 0; index < categories.size(); index++) {
			IEntry entry = categories.get(index);
			if (entry instanceof CategoryVO) {
				CategoryVO categoryVO = (CategoryVO) entry;
				if (categoryVO.pages != null) {
					if (categoryVO.pages.indexOf(currentPageVO) != -1)
						return index;
				}
			}
		}
		return -1;
	}
	
	/**
	 * The immediate path hides the bottom bar and overlay at once. The animated path fades the
	 * overlay out and lets its listener hide it, then starts the bottom bar hide unless the bar is
	 * already gone or animating.
	 */
	protected final void hideActionBar(boolean immediate) {
		WindowAppearanceUtil.hideStatusBar(this);
		//
        if (immediate) {
            mBottomBarFromHorizontalNavigationGroup.setVisibility(View.GONE);
            mOverlay.setVisibility(View.INVISIBLE);
        }
        else {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
            animation.setAnimationListener(mOverlayFadeOutAnimationListener);
            mOverlay.startAnimation(animation);
        }
        //
		hideHorizontalNavigation(immediate);
		//
		if (mBottomBarFromHorizontalNavigationGroup.getVisibility() == View.GONE)
			return;
		if (isAnimationRunning(mBottomBarFromHorizontalNavigationGroup))
			return;
		
		hideBottomBarFromHorizontalNavigationGroup();		
	}

	/**
	 * Has no visibility guard; onTextSearchViewShow calls it directly.
	 */
	private void hideBottomBarFromHorizontalNavigationGroup() {
		Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.horizontal_navigation_group_hide_animation);					
		animation.setAnimationListener(mBottomBarFromHorizontalNavigationGroupHideAnimationListener);
		mBottomBarFromHorizontalNavigationGroup.startAnimation(animation);
	}

	@Override
	public void showActionBar() {
		refreshActionBar();
		WindowAppearanceUtil.showStatusBar(this);
		//						
		showHorizontalNavigation();
        //
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        animation.setAnimationListener(mOverlayFadeInAnimationListener);
        mOverlay.startAnimation(animation);
        //
		if (mBottomBarFromHorizontalNavigationGroup.getVisibility() == View.VISIBLE)
			return;
		
		animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.horizontal_navigation_group_show_animation);
		animation.setAnimationListener(mBottomBarFromHorizontalNavigationGroupShowAnimationListener);
		mBottomBarFromHorizontalNavigationGroup.startAnimation(animation);		
	}
	
	/**
	 * Navigation is hidden first so the two panels never show at once; the list is filled in the
	 * show listener's onAnimationStart.
	 */
	private void showTopics() {
		hideHorizontalNavigation(false);
		//
		if (mTopicsListView.getVisibility() == View.VISIBLE)
			return;
		if (isAnimationRunning(mTopicsListView))
			return;
		
		Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.topics_show_animation);
		animation.setAnimationListener(mTopicsShowAnimationListener);
		mTopicsListView.startAnimation(animation);
	}

	/**
	 * The expanded flag is reset before the layout update, so the search view goes back to full
	 * width. mTextSearchView must already exist; init sets it before its own call.
	 */
	private void hideSearch(boolean immediately, boolean saveFocus) {
		isSearchViewCollapsed = false;

		if (mSearchView != null)
			mSearchView.onActionViewCollapsed();

        mTextSearchView.hide(immediately, saveFocus);

		updateLayoutParamsOnSearchView();
	}

	/**
	 * Does nothing if the list is already gone or animating; the immediate path clears and hides
	 * it at once.
	 */
	private void hideTopics(boolean immediate) {
        if (mTopicsListView == null)
            return;
        if (mTopicsListView.getVisibility() == View.GONE)
            return;
        if (isAnimationRunning(mTopicsListView))
            return;
				
		if (immediate) {			
			topicsListUncofigureData();
			mTopicsListView.setVisibility(View.GONE);
		}
		else {
			Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.topics_hide_animation);
			animation.setAnimationListener(mTopicsHideAnimationListener);
			mTopicsListView.startAnimation(animation);
		}
	}
	
	/**
	 * Turns one pager selection into a store update. Any pending list flag swallows the selection:
	 * the topics flag is checked first, and the thumbs and categories flags are cleared together.
	 * Otherwise the page at that adapter position becomes current.
	 */
	private PageVO pageSelected(int position) {		
		if (mInvokedSelectingViaTopicsListView) {
			mInvokedSelectingViaTopicsListView = false;
			return null;
		}
		else if (mInvokedSelectingViaThumbsListView ||
				 mInvokedSelectingViaCategoriesListView) {
			mInvokedSelectingViaThumbsListView = false;
			mInvokedSelectingViaCategoriesListView = false;
			return null;
		}
		
		PageVO currentPage = getPageVOFromPosition(position);
		if (currentPage != null) {
			mPublicationStore.setCurrentPage(currentPage, position);
			return currentPage;
		}
		return null;
	}
	
	/**
	 * The search result is stored on the page before it becomes current. result.page is used both
	 * as the adapter position and as the store position.
	 */
	private PageVO pageSelected(TextSearchAdapter.TextSearchResultVO searchResultVO) {
		PageVO currentPage = getPageVOFromPosition(searchResultVO.result.page);
        if (currentPage != null) {
            currentPage.setTextSearchResultVO(searchResultVO);
			mPublicationStore.setCurrentPage(currentPage, searchResultVO.result.page);
			return currentPage;
		}
		return null;
	}
	
	/**
	 * Needs the pager adapter; any adapter item that is not a PageVO yields null.
	 */
	private PageVO getPageVOFromPosition(int position) {
		PagesAdapter pagesAdapter = (PagesAdapter) mViewPagerView.getAdapter();
		Object object = pagesAdapter.getDataFromPosition(position);
		if (object instanceof PageVO) {  
			return (PageVO) object;
		}
		return null;
	}
	
	/**
	 * Returns without sharing if the body or the app name is null. An empty body shares only the
	 * store link; a body such as "Read this" becomes "Read this" followed by a space and the link.
	 * The app name is both the subject and the chooser title.
	 */
	protected final void shareApp() {

		String shareEmailBody = getShareEmailBody();
		String appName = getAppName();
		if (shareEmailBody == null || appName == null)
			return;
			
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
		StringBuilder textBuilder = new StringBuilder();
        if (shareEmailBody.length() > 0) {
            textBuilder.append(shareEmailBody);
            textBuilder.append(" ");
        }
		textBuilder.append(url);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, textBuilder.toString());
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
		sharingIntent.setType("text/plain");
		startActivity(Intent.createChooser(sharingIntent, appName));
	}
	
	/**
	 * The link's value is a page index into the store's pages; the store's listener callback then
	 * moves the pager.
	 */
	@Override 
	public final void onPageLinkSelected(PageLinkVO pageLinkVO) {
		PageVO currentPage = mPublicationStore.getPages().get(pageLinkVO.value);
		mPublicationStore.setCurrentPage(currentPage, pageLinkVO.value);
	}

	@Override
	public void onChangeCurrentPage(PageVO pageVO, final int position) {

		if (mViewPagerThread != null && !mViewPagerThread.isInterrupted()) {
			mViewPagerThread.interrupt();
			mViewPagerThread = null;
		}
		//
		final int categoryIndex = getCategoryVOIndexViaPageVO(pageVO);
		//
		if (isFirstRun) {
			setViewPagerCurrentItem(position);
			if (mThumbs != null) {
				mThumbs.post(new Runnable() {
					@Override
					public void run() {
						mThumbs.scrollToPosition(position);
					}
				});
			}
			if (mCategories != null) {
				mCategories.post(new Runnable() {
					@Override
					public void run() {
						mCategories.scrollToPosition(categoryIndex);
					}
				});
			}
			isFirstRun = false;
		}
		else {
			boolean process = false;
			//
			if (mThumbs != null) {
				mThumbs.post(new Runnable() {
					@Override
					public void run() {
						mThumbs.scrollToPosition(position);
					}
				});
				process = true;
			}
			//
			if (mCategories != null) {
				mCategories.post(new Runnable() {
					@Override
					public void run() {
						mCategories.scrollToPosition(categoryIndex);
					}
				});
				process = true;				
			}
			//
			if (mViewPagerThread == null && process) {
				mViewPagerThread = new Thread(viewPagerRunnable);
				mViewPagerThread.start();
			}
			else {
				setViewPagerCurrentItem(position);
			}

			// Logged only after the first run, so the page opened at startup is not counted.
			logPageViewStatistic(getProductIdentifier(), getProductName(), position);
		}
	}

    /**
     * Each log helper returns early when the product id or name is null, or the event data is
     * null, and also when no analytics manager exists.
     */
    private void logPageViewStatistic(String productId, String productName, int position) {
        if (productId == null || productName == null)
            return;
        if (hasAnalyticsManager())
            getAnalyticsManager().logPageView(productId, productName, position, getScreenOrientation());
    }

    private void logImageGalleryStatistic(String productId, String productName, int page, GalleryVO galleryVO, boolean isShow) {
        if (productId == null || productName == null)
            return;
        if (galleryVO == null)
            return;
        if (hasAnalyticsManager())
            getAnalyticsManager().logImageGalleryView(productId, productName, page, galleryVO.title, isShow);
    }

    private void logImageSequenceStatistic(String productId, String productName, int page, ImageSequenceVO imageSequenceVO, boolean isShow) {
        if (productId == null || productName == null)
            return;
        if (imageSequenceVO == null)
            return;
        if (hasAnalyticsManager())
            getAnalyticsManager().logImageSequenceView(productId, productName, page, imageSequenceVO.title, isShow);
    }

    protected final void logHyperlinkStatistic(String productId, String productName, int page, HyperLinkVO hyperLinkVO) {
        if (productId == null || productName == null)
            return;
        if (hyperLinkVO == null)
            return;
        if (hasAnalyticsManager())
            getAnalyticsManager().logLinkInvocation(productId, productName, page, hyperLinkVO.title);
    }

    private void logVideoStatistic(String productId, String productName, int page, VideoVO videoVO) {
        if (productId == null || productName == null)
            return;
        if (videoVO == null)
            return;
        if (hasAnalyticsManager())
            getAnalyticsManager().logVideoPlay(productId, productName, page, videoVO.title);
    }

    private void logSoundEventStatistic(String productId, String productName, int page, SoundEvent soundEvent) {
        if (productId == null || productName == null)
            return;
        if (soundEvent == null)
            return;
        // Only sound events in the PLAYING state are logged.
        if (soundEvent.state != SoundZoneView.SoundZoneState.PLAYING)
            return;
        if (hasAnalyticsManager())
            getAnalyticsManager().logSoundPlay(productId, productName, page, soundEvent.data.title);
    }


	/**
	 * After the sleep, it reads the store's current position rather than a captured one, so the
	 * latest selection wins. An interrupt that arrives during the sleep ends it early, and the
	 * move is still posted.
	 */
	private final Runnable viewPagerRunnable = new Runnable() {
		
		@Override
		public void run() {
			
			if (Thread.interrupted())
				return;
			
			try {
				Thread.sleep(500);
			} catch (Exception e) {}
			
			// The pager must be moved on the UI thread; the null check covers an activity cleared
			// during the wait.
			runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					if (mPublicationStore == null)
						return;
					final int position = mPublicationStore.getCurrentPagePosition();
					setViewPagerCurrentItem(position);					
				}
			});			
			
		}
	};
	
	// EventBus Callbacks
	public final void onEventMainThread(PageSingleTapEvent event) {
		switchHorizontalNavigationVisibility();
	}
	
	/**
	 * Each sound event is logged against the current reading page; logSoundEventStatistic keeps
	 * only playing sounds.
	 */
	public final void onEventMainThread(SoundEvent event) {
		logSoundEventStatistic(getProductIdentifier(), getProductName(), getCurrentReadingPage(), event);
	}
	
	@Override
	public final void onViewPagerSwitchNavigationVisibility() {
		switchHorizontalNavigationVisibility();
	}
	
	@Override
	public void onSelected(HyperLinkVO hyperLinkVO) {
		if (!hyperLinkVO.target.equalsIgnoreCase("external")) {
			Intent intent = new Intent(this, WebViewActivity.class);			
			intent.putExtra("url", hyperLinkVO.url);
			startActivity(intent);
		}
		else {
			Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(hyperLinkVO.url));
			startActivity(intent);
		}
        // The link is logged after the activity is started.
        logHyperlinkStatistic(getProductIdentifier(), getProductName(), getCurrentReadingPage(), hyperLinkVO);
    }

	@Override
	public final void onSelected(ScrollViewVO scrollViewVO) {
		switchHorizontalNavigationVisibility();
	}

	@Override
	public final void onSelected(GalleryVO galleryVO) {
		
		Intent intent = new Intent(this, GalleryActivity.class);
		intent.putExtra("GalleryParcelable", new GalleryVO.GalleryParcelable(galleryVO));
		startActivity(intent);

        logImageGalleryStatistic(getProductIdentifier(), getProductName(), getCurrentReadingPage(), galleryVO, true);
    }

	@Override
	public final void onZoom(GalleryVO galleryVO, ZoomManager.IZoom zoomView) {
		if (zoomView.getZoomer() != null) {
			mZoomManager.zoomOut(zoomView);
		}
		else {
			hideMenuItems();
			mZoomManager.zoomIn(zoomView);
            logImageGalleryStatistic(getProductIdentifier(), getProductName(), getCurrentReadingPage(), galleryVO, false);
		}
	}

    @Override
    public final void onSelected(VideoVO videoVO) {

        Uri uri = Uri.parse(videoVO.src);
        String host = uri.getHost();

        Intent i;
        // Only external YouTube or Vimeo links are opened outside;
        // everything else is played in VideoActivity.
        if (!videoVO.external
                || host == null
                || (!(host.indexOf("youtube.com") > -1) && !(host.indexOf("vimeo.com") > -1))) {
            i = new Intent(this, VideoActivity.class);
            i.putExtra("VideoParcelable", new VideoVO.VideoVOParcelable(videoVO));
        }
        else
            i = new Intent(Intent.ACTION_VIEW, uri);

        // The video is logged before the activity is started.
        logVideoStatistic(getProductIdentifier(), getProductName(), getCurrentReadingPage(), videoVO);
        startActivity(i);
    }

	@Override
	public final void onZoom(VideoVO videoVO, ZoomManager.IZoom zoomView) {
		if (zoomView.getZoomer() != null) {
			mZoomManager.zoomOut(zoomView);
		}
		else {
			hideMenuItems();
			mZoomManager.zoomIn(zoomView);
		}
        logVideoStatistic(getProductIdentifier(), getProductName(), getCurrentReadingPage(), videoVO);
	}

	@Override
	public final void onSelected(AttachedDocumentVO attachedDocumentVO) {
		
        File attachment = new File(attachedDocumentVO.src);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// Instantiate file directory for inner usage.
			File file = new File(getExternalCacheDir(), "attachments");
			final File destination = new File(file, attachment.getName());
			
			// Obtain URI content:// from destination file.
			final Uri contentUri = FileProvider.getUriForFile(this,
					getApplicationContext().getPackageName() + ".fileprovider",
					destination);
			
			// Copy the attachment into the external cache directory
			// under "attachments".
            FileUtil.copyFileAsync(attachment, destination, new FileUtil.OnFileCopyListener() {
                @Override
                public void onCopyFileComplete() {
                    Intent intent = new Intent(Intent.ACTION_VIEW, contentUri);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(intent);
                    }
                    catch (Exception e) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ReaderActivity.this);
                        builder.setMessage(ResourcesUtil.getResource(ReaderActivity.this, "Reader_AttachmentNoApplicationAlert_Body", ResourcesUtil.Type.STRING) + " '" +
                                destination.getName() + "'");
                        builder.setTitle(ResourcesUtil.getResId(ReaderActivity.this, "Global_Alert_Error_Title", ResourcesUtil.Type.STRING));
                        builder.setPositiveButton(ResourcesUtil.getResId(ReaderActivity.this, "Global_Alert_OKButton_Title", ResourcesUtil.Type.STRING), null);
                        builder.create().show();
                    }
                }

                @Override
                public void onCopyFileError(Exception e) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ReaderActivity.this);
                    builder.setMessage(ResourcesUtil.getResource(ReaderActivity.this, "Reader_AttachmentNoApplicationAlert_Body", ResourcesUtil.Type.STRING) + " '" +
                            destination.getName() + "'");
                    builder.setTitle(ResourcesUtil.getResId(ReaderActivity.this, "Global_Alert_Error_Title", ResourcesUtil.Type.STRING));
                    builder.setPositiveButton(ResourcesUtil.getResId(ReaderActivity.this, "Global_Alert_OKButton_Title", ResourcesUtil.Type.STRING), null);
                    builder.create().show();
                }
            });
        }
		else {

			// Before Android N, the original file URI is handed over directly.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(attachment));
			try {
		    	startActivity(intent);
		    }
			catch (Exception e) {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	builder.setMessage(ResourcesUtil.getResource(this, "Reader_AttachmentNoApplicationAlert_Body", ResourcesUtil.Type.STRING) + " '" + attachment.getName() + "'");
		    	builder.setTitle(ResourcesUtil.getResId(this, "Global_Alert_Error_Title", ResourcesUtil.Type.STRING));
		    	builder.setPositiveButton(ResourcesUtil.getResId(this, "Global_Alert_OKButton_Title", ResourcesUtil.Type.STRING), null);
		    	builder.create().show();
		    }
		}
	}
	
	@Override
	public final void onSelected(ImageSequenceVO imageSequenceVO) {
		
		Intent intent = new Intent(this, ImageSequenceActivity.class);
		intent.putExtra("imageSequenceParcelable", new ImageSequenceVO.ImageSequenceVOParcelable(imageSequenceVO));
		startActivity(intent);
        logImageSequenceStatistic(getProductIdentifier(), getProductName(), getCurrentReadingPage(), imageSequenceVO, true);
    }

	@Override
	public final void onZoom(ImageSequenceVO imageSequenceVO, ZoomManager.IZoom zoomView) {
		if (zoomView.getZoomer() != null) {
			mZoomManager.zoomOut(zoomView);
		}
		else {
			hideMenuItems();
			mZoomManager.zoomIn(zoomView);
            logImageSequenceStatistic(getProductIdentifier(), getProductName(), getCurrentReadingPage(), imageSequenceVO, false);
        }
	}

	// TextSearch Callbacks.
	@Override
	public final void onTextSearchViewHide() {
		switchHorizontalNavigationVisibility();
	}

	@Override
	public final void onTextSearchViewShow() {
		hideHorizontalNavigation(false);
		hideBottomBarFromHorizontalNavigationGroup();
	}

	@Override
	public final void onTextSearchItemResult(TextSearchAdapter.TextSearchResultVO textSearchResultVO) {
        TextSearchManager.getInstance().setLastSearchItemPosition(textSearchResultVO.getItemPosition());
        pageSelected(textSearchResultVO);
		switchHorizontalNavigationVisibility();
	}

	/********** LISTENERS **********/
	private View.OnClickListener mOverlayOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switchHorizontalNavigationVisibility();
        }
    };

	/**
	 * topicVO.page is used as an index into the store's pages. The flag is set before the store
	 * update so that the pager selection which follows is skipped.
	 */
	private AdapterView.OnItemClickListener mTopicsListViewOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, @SuppressWarnings("unused") View convertView, int position, @SuppressWarnings("unused") long id) {
			Object object = parent.getItemAtPosition(position);

			TopicVO topicVO = null;
			if (object instanceof TopicVO)
				topicVO = (TopicVO) object;
			
			if (topicVO == null)
				return;
			
			int pageNumber = topicVO.page;
			PageVO currentPageVO = null;
			if (mPublicationStore.isPublication())
				currentPageVO = mPublicationStore.getPages().get(pageNumber);

            mInvokedSelectingViaTopicsListView = true;
			if (currentPageVO != null)
				mPublicationStore.setCurrentPage(currentPageVO, pageNumber);
		}
	};

	/**
	 * Only onPageSelected matters; it passes through pageSelected, which applies the list flags.
	 */
	private ViewPager.OnPageChangeListener mViewPagerOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			pageSelected(position);
		}
		
		@Override
		public void onPageScrolled(@SuppressWarnings("unused") int arg0, @SuppressWarnings("unused") float arg1, @SuppressWarnings("unused") int arg2) {
			// Do nothing.
		}
		
		@Override
		public void onPageScrollStateChanged(@SuppressWarnings("unused") int arg0) {
			// Do nothing
		}

	};

	/**
	 * Selecting a category jumps to its first page. The page position is found with indexOf in the
	 * full page list, and categories with null pages are ignored.
	 */
	private HorizontalSnappingRecyclerView.OnItemSelectedListener mCategoriesListViewOnItemSelectedListener = new HorizontalSnappingRecyclerView.OnItemSelectedListener() {
		
		@Override
		public void onItemSelected(RecyclerView.Adapter adapter, @SuppressWarnings("unused") View view, int position) {
			Object object = ((CategoriesAdapter) adapter).getItemAtPosition(position);
			if (object instanceof CategoryVO) {
				CategoryVO categoryVO = (CategoryVO) object;
				if (categoryVO.pages == null)
					return;
				//
				PageVO pageVO = categoryVO.pages.get(0);
				mInvokedSelectingViaCategoriesListView = true;
				int pagePosition = mPublicationStore.getPages().indexOf(pageVO);
				mPublicationStore.setCurrentPage(pageVO, pagePosition);
			}
		}
	};
	
	/**
	 * The thumbnail adapter is built from the store's page list, so the adapter position is used
	 * directly as the page position.
	 */
	private HorizontalSnappingRecyclerView.OnItemSelectedListener mThumbsListViewOnItemSelectedListener = new HorizontalSnappingRecyclerView.OnItemSelectedListener() {
		
		@Override
		public void onItemSelected(RecyclerView.Adapter adapter, @SuppressWarnings("unused") View view, int position) {
			Object object = ((ThumbsAdapter) adapter).getItemAtPosition(position);
			if (object instanceof PageVO) {
				PageVO pageVO = (PageVO) object;
				mInvokedSelectingViaThumbsListView = true;
				if (mPublicationStore != null)
					mPublicationStore.setCurrentPage(pageVO, position);								
			}
		}
	};
	
	/**
	 * Jumps to the first page through the store, like any other page change.
	 */
	private View.OnClickListener mCoverImageButtonOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(@SuppressWarnings("unused") View v) {
			if (mPublicationStore != null)
				mPublicationStore.setCurrentPage(mPublicationStore.getPages().get(0), 0);						
		}
	};
	
	/**
	 * Shows the navigation strips without changing isHorizontalNavigationVisible.
	 */
	private View.OnClickListener mContentsButtonOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(@SuppressWarnings("unused") View v) {
			showHorizontalNavigation();			
		}
	};
	
	private View.OnClickListener mShareAppButtonOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(@SuppressWarnings("unused") View v) {
			shareApp();
		}
	};
	
	/**
	 * The bottom bar becomes GONE only when the animation ends, so it stays visible while it
	 * slides out.
	 */
	private Animation.AnimationListener mBottomBarFromHorizontalNavigationGroupHideAnimationListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(@SuppressWarnings("unused") Animation animation) {}

		@Override
		public void onAnimationEnd(@SuppressWarnings("unused") Animation animation) {
			mBottomBarFromHorizontalNavigationGroup.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(@SuppressWarnings("unused") Animation animation) {}
	};

	/**
	 * The overlay stays visible during the fade-out and is hidden when it ends.
	 */
	private Animation.AnimationListener mOverlayFadeOutAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(@SuppressWarnings("unused") Animation animation) {}

		@Override
		public void onAnimationEnd(@SuppressWarnings("unused") Animation animation) {
			mOverlay.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onAnimationRepeat(@SuppressWarnings("unused") Animation animation) {}
	};

    /**
     * The overlay becomes visible as soon as the fade-in starts, so the fade can be seen.
     */
    private Animation.AnimationListener mOverlayFadeInAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(@SuppressWarnings("unused") Animation animation) {
            mOverlay.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(@SuppressWarnings("unused") Animation animation) {}

        @Override
        public void onAnimationRepeat(@SuppressWarnings("unused") Animation animation) {}
    };

	/**
	 * The bottom bar becomes visible when its show animation starts.
	 */
	private Animation.AnimationListener mBottomBarFromHorizontalNavigationGroupShowAnimationListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(@SuppressWarnings("unused") Animation animation) {
            mBottomBarFromHorizontalNavigationGroup.setVisibility(View.VISIBLE);
        }
		
		@Override
		public void onAnimationRepeat(@SuppressWarnings("unused") Animation animation) {}
		
		@Override
		public void onAnimationEnd(@SuppressWarnings("unused") Animation animation) {}
	};	

	/**
	 * The strips are removed when the hide animation ends, and the contents button loses its
	 * highlight.
	 */
	private Animation.AnimationListener mHorizontalNavigationGroupHideAnimationListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(@SuppressWarnings("unused") Animation animation) {}
		
		@Override
		public void onAnimationRepeat(@SuppressWarnings("unused") Animation animation) {}
		
		@Override
		public void onAnimationEnd(@SuppressWarnings("unused") Animation animation) {
			removeThumbs();
			removeCategories();
			mHorizontalNavigationGroup.setVisibility(View.GONE);
            setContentButtonHighlight(false);

		}
	};
	
	/**
	 * Categories are added before thumbnails, so they come first in the group; both are built when
	 * the show animation starts.
	 */
	private Animation.AnimationListener mHorizontalNavigationGroupShowAnimationListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(@SuppressWarnings("unused") Animation animation) {
			addCategories();
			addThumbs();
			mHorizontalNavigationGroup.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onAnimationRepeat(@SuppressWarnings("unused") Animation animation) {}
		
		@Override
		public void onAnimationEnd(@SuppressWarnings("unused") Animation animation) {}
	};
	
	/**
	 * The topics icon is highlighted and the list is filled as the show animation begins.
	 */
	private Animation.AnimationListener mTopicsShowAnimationListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(@SuppressWarnings("unused") Animation animation) {			
			setMenuItemHighlight(mTopicsMenuItem, true);
			addTopicsList();
		}
		
		@Override
		public void onAnimationRepeat(@SuppressWarnings("unused") Animation animation) {}
		
		@Override
		public void onAnimationEnd(@SuppressWarnings("unused") Animation animation) {}
	};

	/**
	 * The list's views are removed only after the hide animation ends, so it stays visible while
	 * it animates out.
	 */
	private Animation.AnimationListener mTopicsHideAnimationListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(@SuppressWarnings("unused") Animation animation) {
			setMenuItemHighlight(mTopicsMenuItem, false);
		}
		
		@Override
		public void onAnimationRepeat(@SuppressWarnings("unused") Animation animation) {}
		
		@Override
		public void onAnimationEnd(@SuppressWarnings("unused") Animation animation) {
			topicsListUncofigureData();
		}
	};
	
	/**
	 * The expanded flag is set before the query is restored, so the query change set off by
	 * setQuery runs a search. The last selection and the last query are restored, the results
	 * panel is shown, and topics are disabled during search.
	 */
	private View.OnClickListener mSearchViewOnSearchClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(@SuppressWarnings("unused") View v) {
			if (mSearchView == null)
				return;
			isSearchViewCollapsed = true;
			updateLayoutParamsOnSearchView();
			
			mTextSearchView.getListView().setSelection(TextSearchManager.getInstance().getLastSearchItemPosition());
			mSearchView.setQuery(TextSearchManager.getInstance().getLastSearchString(), true);

			mTextSearchView.show();
			deactivateTopics();
		}
	};
	
	/**
	 * Returning true takes over the close instead of the default behaviour. If the results panel
	 * has no animation attached, its hide callback is called here directly; then topics are
	 * enabled again.
	 */
	private SearchView.OnCloseListener mSearchViewOnCloseListener = new SearchView.OnCloseListener() {
		
		@Override
		public boolean onClose() {
			//
			hideSearch(false, true);
			//
			if (mTextSearchView.getAnimation() == null)
				onTextSearchViewHide();
			activateTopics();
			return true;
		}
	};
	
	private SearchView.OnQueryTextListener mSearchViewOnQueryTextListener = new SearchView.OnQueryTextListener() {
		
		// The keyboard is dismissed on submit only in the landscape layout; the search itself runs
		// as the text changes.
		@Override
		public boolean onQueryTextSubmit(@SuppressWarnings("unused") String query) {
			if (isLandscapeLayout()) {
				hideKeyboard();
			}
			return true;
		}
		
		@Override
		public boolean onQueryTextChange(String newText) {
			// Search only while the search view is expanded.
			if (isSearchViewCollapsed) {
				// The margins are refreshed before each search so the results panel stays below
				// the bars.
				updateLayoutParamsOnTextSearchView();
				mTextSearchView.search(newText);
			}
			
			return true;
		}
	};
    /** Utils methods */
	private void hideKeyboard() {
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * An animation counts as running while one is attached and has not ended; show and hide
	 * requests made during that time are dropped.
	 */
	private boolean isAnimationRunning(View checkView) {
		if (checkView != null &&
			checkView.getAnimation() != null &&
			!checkView.getAnimation().hasEnded())
			return true;
		
		return false;			
	}

	/**
	 * Uses the top of the window's visible display frame as the status bar height.
	 */
	private int getStatusBarHeight() {
		Rect rectangle = getWindowRectangle();
		return rectangle.top;
	}
	
	/**
	 * actionBarSize is resolved by name from the theme and returns 0 if unresolved. Example: 56 dp
	 * at a density of 2 gives 112 px.
	 */
	private int getActionBarHeight() {
		int actionBarHeight = 0;
		TypedValue typedValue = new TypedValue();
		int identifier = getResources().getIdentifier("actionBarSize", "attr", getPackageName());
		if (getTheme().resolveAttribute(identifier, typedValue, true))
			actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());

		return actionBarHeight;
	}
	
	/**
	 * Reads a boolean resource found by name, so resource qualifiers decide the value per screen.
	 */
	private boolean isLargeLayout() {
		int identifier = getResources().getIdentifier("is_large_layout", "bool", getPackageName());
		return getResources().getBoolean(identifier);
	}
	
	private boolean isLandscapeLayout() {
		int identifier = getResources().getIdentifier("is_landscape_layout", "bool", getPackageName());
		return getResources().getBoolean(identifier);		
	}

	private Rect getWindowRectangle() {
		Rect rectangle = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		return rectangle;		
	}

    /**
     * Hook for subclasses; the default null turns every analytics call into a no-op.
     */
    protected AnalyticsManager instantiateAnalyticsManager() {
        return null;
    }

    /**
     * The package name and the app name identify the product in every analytics call unless a
     * subclass overrides them.
     */
    protected String getProductIdentifier() {
        return getPackageName();
    }

    protected String getProductName() {
        return getAppName();
    }

	/**
	 * Returns null when the app has no app_name string; shareApp then shares nothing.
	 */
	private String getAppName() {
		String appName = null;
		int identifier = getResources().getIdentifier("app_name", "string", getPackageName());
		if (identifier > 0)
			appName = getResources().getString(identifier);
		
		return appName;
	}

    /**
     * Returns 0 before init and after clear.
     */
    protected int getCurrentReadingPage() {
        if (mPublicationStore == null)
            return 0;

        return mPublicationStore.getCurrentPagePosition();
    }

	/**
	 * Hides every menu item, which the zoom handlers use; showMenuItems, reached through
	 * activateTopics, reverses it.
	 */
	private void hideMenuItems() {
		for (int i = 0; i < mMenu.size(); i++) {
			MenuItem menuItem = mMenu.getItem(i);
			if (menuItem != null) {
				menuItem.setVisible(false);
			}
		}
	}
	
	private void showMenuItems() {
		for (int i = 0; i < mMenu.size(); i++) {
			MenuItem menuItem = mMenu.getItem(i);
			if (menuItem != null) {
				menuItem.setVisible(true);
			}
		}		
	}

    /**
     * The icon is swapped before tinting so the tint applies to the new drawable.
     */
    private void setContentButtonHighlight(boolean highlight) {
        if (mContentButton == null) return;

        if (highlight)
            mContentButton.setImageResource(R.drawable.bottom_bar_contents_selected);
        else
            mContentButton.setImageResource(R.drawable.bottom_bar_contents);

        setImageButtonHighlight(mContentButton, highlight);
    }

}
