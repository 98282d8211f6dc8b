/*
 * Serves PageVO items to a ViewPager, each shown in a PageView configured from the item at its
 * position. Destroyed PageViews are parked in mBin, and the last one parked is reused by the next
 * instantiateItem, so a view always gets configure() before it is added back to the container.
 * clear() empties both the pool and the data list, after which getCount reports zero.
 */
package com.brisanor.android.cmn.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.ui.PageView;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link PagerAdapter} implementation serving page items.
 * <br/>Each page is represented by the {@link com.brisanor.android.cmn.models.publication.PageVO} value object
 * and the {@link com.brisanor.android.cmn.ui.PageView} widget as UI component.
 */
public class PagesAdapter extends PagerAdapter {

    private static final Logger logger = LoggerFactory.getLogger(PagesAdapter.class);
    private static final String LOG = "PageViewAdapter";

    protected Context mContext;
    protected ArrayList<PageVO> mListVO;

    /**
     * Pool of cleared PageViews; null after clear(), which destroyItem tolerates but
     * instantiateItem does not.
     */
    protected ArrayList<PageView> mBin;

    public PagesAdapter(Context context, ArrayList<PageVO> listVO) {
        mContext = context;
        mListVO = listVO;
        mBin = new ArrayList<PageView>();
    }

    public void clear() {
        for (PageView item : mBin) {
            item.clear();
        }
        mBin.clear();
        mBin = null;

        // Empties the list object handed to the constructor in place, so any other holder of that
        // same list sees it empty too.
        mListVO.clear();
        mListVO = null;

        mContext = null;
    }

    @Override
    public int getCount() {
        return (mListVO == null) ? 0 : mListVO.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PageView view;
        if (mBin.size() == 0) {
            view = new PageView(mContext);
            logger.info("Instantiate PageView completed with id = " + mListVO.get(position).id);
        } else {
            // Taking from the end avoids shifting the remaining entries.
            view = mBin.remove(mBin.size() - 1);
            logger.info("Reusing PageView completed with id = " + mListVO.get(position).id);
        }
        view.configure(mListVO.get(position));
        container.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    public Object getDataFromPosition(int position) {
        return (mListVO == null) ? null : mListVO.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returns the index in the data list, or 0 once clear() has dropped it.
        return (mListVO == null) ? 0 : mListVO.indexOf(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        PageView view = (PageView) object;
        view.clear();
        container.removeView(view);
        // Skips the pool after clear() and never adds the same view twice, so one view cannot
        // serve two positions.
        if (mBin != null && mBin.indexOf(view) == -1) {
            mBin.add(view);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public Parcelable saveState() {
        return super.saveState();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        super.restoreState(state, loader);
    }
}
