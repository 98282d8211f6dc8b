/*
 * A search panel that runs text queries through the TextSearchManager singleton and lists the
 * results, sliding in from the right on layouts where the bool resource is_large_layout is true
 * and fading in otherwise. The first search binds the manager's shared adapter, wires item clicks
 * and feeds the publication's pages to the adapter. Each load result either hides the info text or
 * shows a minimum-length hint or a no-results message. Item clicks and the end of show and hide
 * animations are reported to one optional listener.
 */
package com.brisanor.android.cmn.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.LoaderManager;
import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisanor.android.cmn.ReaderActivity;
import com.brisanor.android.cmn.adapters.TextSearchAdapter;
import com.brisanor.android.cmn.managers.TextSearchManager;
import com.brisanor.android.cmn.stores.PublicationStore;

public class TextSearchView extends RelativeLayout {

	/**
	 * Poses applied by setupAnimator: the START states come from each animator's onAnimationStart
	 * and the END states from onAnimationEnd, and hide's fast path also applies SHOW_START.
	 */
	public enum AnimationState {
		HIDE_START, HIDE_END, SHOW_START, SHOW_END
	};

	// Animation type
	public enum AnimationType {
		NONE, HIDE, SHOW
	};

	/**
	 * Milliseconds, used by both the show and the hide animator.
	 */
	private static final int ANIM_DURATION = 300;

	public interface OnTextSearchListViewListener {

		public void onTextSearchItemResult(TextSearchAdapter.TextSearchResultVO textSearchResultVO);

		public void onTextSearchViewHide();

		public void onTextSearchViewShow();
	}

	private AnimationType animationType = AnimationType.NONE;

	private PublicationStore publicationStore;

	private ListView listView;

	private TextView infoTextView = null;

	/**
	 * The animator most recently started; while it runs, both run methods return early, so a show
	 * cannot cut into a hide or the reverse.
	 */
	private ObjectAnimator animator;

	/**
	 * Set after a too-short query, which also resets the manager's stored position to 0; the next
	 * load result then scrolls the list to that position.
	 */
	private boolean resetSelectionFlag = false;

	/**
	 * Cleared when the first show animation ends, which then displays the minimum-characters hint
	 * once.
	 */
	private boolean mFirstRun = true;

	private OnTextSearchListViewListener textSearchListViewListener;

	/**
	 * Read only by HIDE_END to decide whether onTextSearchViewHide is fired; hide() sets it for the
	 * animated path.
	 */
	private boolean dispatch;
	
	public TextSearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	public TextSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public TextSearchView(Context context) {
		super(context);
		init(null, 0);
	}

	private void setAnimationType(AnimationType animationType) {
		this.animationType = animationType;
	}

	private AnimationType getAnimationType() {
		return animationType;
	}

	public ListView getListView() {
		return listView;
	}

	/**
	 * Pages reach the adapter now if the manager already has a TextSearchAdapter; otherwise
	 * initForSearch pushes them when it binds one.
	 */
	public void setPublicationStore(PublicationStore publicationStore) {
		this.publicationStore = publicationStore;
		addPagesFromPublicationStoreToAdapter();
	}

	public void setTextSearchView(OnTextSearchListViewListener textSearchListViewListener) {
		this.textSearchListViewListener = textSearchListViewListener;
	}

	/**
	 * Detaching the adapter makes the next search run the full setup in initForSearch again.
	 */
	public void clear() {
		if (textSearchListViewListener != null)
			textSearchListViewListener = null;

		if (publicationStore != null)
			publicationStore = null;

		if (listView != null) {
			listView.setAdapter(null);
			listView.setOnItemClickListener(null);
		}
	}

	public void reset() {
		try {
			// Removes the inflated children, while listView and infoTextView still refer to them;
			// an exception is printed and swallowed.
			removeAllViews();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void runShowAnimation() {

		if (animator != null && animator.isRunning())
			return;
		// A show is skipped while an animation runs or when the view is already visible.
		if (getVisibility() == View.VISIBLE)
			return;

		animator = makeObjectAnimator(AnimationType.SHOW);
		animator.start();
	}

	public void runHideAnimation() {
		if (animator != null && animator.isRunning())
			return;
		// Only INVISIBLE counts as hidden here, so a GONE view still runs the hide animation.
		if (getVisibility() == View.INVISIBLE)
			return;
		animator = makeObjectAnimator(AnimationType.HIDE);
		animator.start();
	}

	public void show() {

		this.runShowAnimation();
	}

	/**
	 * The fast path applies the SHOW_START pose, which is offscreen or transparent, so a later
	 * show starts from the right state; no hide callback fires. The dispatch argument applies only
	 * to the animated path.
	 */
	public void hide(boolean fast, boolean dispatch) {
		
		if (fast) {
			setupAnimator(AnimationState.SHOW_START);
			// setupAnimator(SHOW_START) sets VISIBLE, so INVISIBLE has to come after it.
			setVisibility(View.INVISIBLE);
		} else {
			// Stored for HIDE_END, which reads it only when the animation finishes.
			this.dispatch = dispatch;
			this.runHideAnimation();
		}
	}

	public void search(final String search) {
		this.initForSearch();
		TextSearchManager.getInstance().search(search, new TextSearchManager.OnQueryListener() {

			@Override
			public void onLoadFinished(Cursor cursor) {

				// Consumes the flag from an earlier short query: the stored position was reset to
				// 0, so the list returns to the top.
				if (resetSelectionFlag) {
					resetSelectionFlag = false;
					int pos = TextSearchManager.getInstance().getLastSearchItemPosition();
					TextSearchView.this.getListView().setSelection(pos);
				}

				// A null cursor and a cursor with zero rows are both treated as no results.
				if (cursor != null && cursor.getCount() > 0) {
					TextSearchView.this.hideInfoText();
				} else {

					// Under 3 characters gets the hint instead of no results; for example "ab" has
					// length 2, so the hint shows, the stored position becomes 0 and the next
					// result scrolls to it.
					if (search.length() < 3) {
						TextSearchView.this.showMinimumCharsInfoMessage();

						resetSelectionFlag = true;
						TextSearchManager.getInstance().setLastSearchItemPosition(0);
					} else {

						int stringId = TextSearchView.this.getContext().getResources().getIdentifier("Reader_Search_NoResults_Text", "string", TextSearchView.this.getContext().getPackageName());
						TextSearchView.this.showInfoText(TextSearchView.this.getResources().getString(stringId));
					}

				}
			}
		});
	}

	protected void init(AttributeSet attrs, int defStyle) {

		// Layout and view ids are resolved by name in the context's package, so the app must
		// define text_search_view_layout containing textSearchListView and textSearchInfoTextView.
		int layoutId = getResources().getIdentifier("text_search_view_layout", "layout", getContext().getPackageName());
		inflate(getContext(), layoutId, this);

		int listViewid = getResources().getIdentifier("textSearchListView", "id", getContext().getPackageName());
		this.listView = (ListView) findViewById(listViewid);

		int infoTextViewId = getResources().getIdentifier("textSearchInfoTextView", "id", getContext().getPackageName());
		this.infoTextView = (TextView) findViewById(infoTextViewId);
	}

	protected void initForSearch() {

		// A bound adapter means setup already ran; clear() unbinds it so this runs again.
		if (this.listView.getAdapter() != null) {
			return;
		}

		// The loader manager is null unless the context is a ReaderActivity.
		TextSearchManager.getInstance().init(getContext(), this.getLoaderManager());
		this.listView.setAdapter(TextSearchManager.getInstance().getAdapter());
		this.listView.setOnItemClickListener(this.onItemClickListener);
		this.addPagesFromPublicationStoreToAdapter();
	}

	private void showInfoText(String message) {
		this.infoTextView.setText(message);
		this.infoTextView.setVisibility(View.VISIBLE);
	}

	private void hideInfoText() {
		if (this.infoTextView != null)
			this.infoTextView.setVisibility(View.INVISIBLE);
	}

	private void addPagesFromPublicationStoreToAdapter() {
		if (publicationStore == null)
			return;

		CursorAdapter adapter = TextSearchManager.getInstance().getAdapter();

		// Pages are only set on a TextSearchAdapter; any other adapter is left as is.
		if (adapter != null && adapter instanceof TextSearchAdapter) {
			((TextSearchAdapter) adapter).setPages(this.publicationStore.getPages());
		}
	}

	private void showMinimumCharsInfoMessage() {
		final int stringId = getContext().getResources().getIdentifier("Reader_Search_MinimumChars_Text", "string", getContext().getPackageName());
		// The string takes the minimum length as its format argument, the same 3 that search
		// checks.
		String message = String.format(this.getResources().getString(stringId), 3);

		this.showInfoText(message);
	}
	
	private Animator.AnimatorListener show_animationListener = new Animator.AnimatorListener() {

		@Override
		public void onAnimationStart(Animator animation) {
			// The start pose and VISIBLE are applied before the first frame so the view appears
			// from its starting value.
			setupAnimator(AnimationState.SHOW_START);
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			setupAnimator(AnimationState.SHOW_END);

			if (mFirstRun) {
				mFirstRun = false;
				TextSearchView.this.showMinimumCharsInfoMessage();
			}
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}

	};

	private Animator.AnimatorListener hide_animationListener = new Animator.AnimatorListener() {
		@Override
		public void onAnimationStart(Animator animation) {
			setupAnimator(AnimationState.HIDE_START);
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			setupAnimator(AnimationState.HIDE_END);
		}

		@Override
		public void onAnimationCancel(Animator animation) {

		}
	};

	/**
	 * Tablet translation uses the measured width, which is 0 before the view has been measured.
	 */
	private void setupAnimator(AnimationState state) {

		if (state == AnimationState.SHOW_START) {

			if (isTabletLayout()) {
				this.setTranslationX(this.getMeasuredWidth());
			} else {
				setAlpha(0.0f);// have to set the value of the alpha
			}
			setVisibility(View.VISIBLE);
		} else if (state == AnimationState.HIDE_START) {

			if (isTabletLayout()) {
				this.setTranslationX(0.0f);
			} else {
				setAlpha(1.0f);
			}

			setVisibility(View.VISIBLE);
		} else if (state == AnimationState.HIDE_END) {
			setVisibility(View.INVISIBLE);
			// The hide callback fires only when dispatch was set by the latest animated hide().
			if (dispatch && this.textSearchListViewListener != null)
				textSearchListViewListener.onTextSearchViewHide();
		} else if (state == AnimationState.SHOW_END) {
			// The END of a show makes the panel clickable and always notifies a set listener.
			setClickable(true);
			if (this.textSearchListViewListener != null)
				textSearchListViewListener.onTextSearchViewShow();
		}
	}

	/**
	 * Resolved on every call; the result chooses sliding or fading in both setupAnimator and
	 * makeObjectAnimator.
	 */
	private boolean isTabletLayout() {
		int isLargeLayoutId = getResources().getIdentifier("is_large_layout", "bool", getContext().getPackageName());
		boolean isLargeLayout = getResources().getBoolean(isLargeLayoutId);
		return isLargeLayout;
	}

	/**
	 * With a measured width of 400 on a tablet, HIDE animates translationX from 0 to 400 and SHOW
	 * from 400 to 0; otherwise alpha runs 1 to 0 or 0 to 1. NONE returns null.
	 */
	private ObjectAnimator makeObjectAnimator(AnimationType animationType) {

		this.setAnimationType(animationType);
		boolean isTablet = this.isTabletLayout();

		ObjectAnimator animator = null;
		if (animationType == AnimationType.HIDE) {

			if (isTablet) {
				animator = ObjectAnimator.ofFloat(this, "translationX", new float[] { 0.0f, this.getMeasuredWidth() });
			} else {
				animator = ObjectAnimator.ofFloat(this, "alpha", new float[] { 1.0f, 0.0f });
			}

			animator.addListener(hide_animationListener);

		} else if (animationType == AnimationType.SHOW) {

			if (isTablet) {
				animator = ObjectAnimator.ofFloat(this, "translationX", new float[] { this.getMeasuredWidth(), 0.0f });
			} else {
				animator = ObjectAnimator.ofFloat(this, "alpha", new float[] { 0.0f, 1.0f });
			}
			animator.addListener(show_animationListener);

		}
		if (animator != null) {
			animator.setDuration(ANIM_DURATION);
			animator.setInterpolator(new AccelerateInterpolator());
		}
		return animator;
	}

	private LoaderManager getLoaderManager() {

		if (getContext() instanceof ReaderActivity)
			return ((ReaderActivity) this.getContext()).getLoaderManager();
		return null;
	}

	private boolean isAnimationRunning(View view) {
		return (view != null && view.getAnimation() != null && !view.getAnimation().hasEnded());
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

			// Only rows tagged with a TextSearchResultVO are reported, after the item receives the
			// manager's last query string and the clicked list position.
			if (view.getTag() != null && view.getTag() instanceof TextSearchAdapter.TextSearchResultVO) {

				TextSearchAdapter.TextSearchResultVO item = (TextSearchAdapter.TextSearchResultVO) view.getTag();
				// store query
				item.setQuery(TextSearchManager.getInstance().getLastSearchString());
				// store list position
				item.setPosition(position);

				if (TextSearchView.this.textSearchListViewListener != null) {
					TextSearchView.this.textSearchListViewListener.onTextSearchItemResult(item);
				}
			}
		}

	};
}
