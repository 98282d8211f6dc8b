/*
 * Pages a ViewPager through a list of ImageVO items, each shown in a GalleryPage that also
 * receives the shared FrameVO and the current scale type. Pages removed by destroyItem are parked
 * in mBin and popped again by instantiateItem, so only a few GalleryPage views are created while
 * swiping. clear() releases the parked pages and drops the data and context, so it must be the
 * last call on the adapter.
 */
package com.brisanor.android.cmn.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.models.publication.ImageVO;
import com.brisanor.android.cmn.ui.GalleryPage;

import java.util.ArrayList;

public class GalleryAdapter extends PagerAdapter {

    protected Context mContext;
    protected FrameVO mFrameVO;

    protected ArrayList<ImageVO> mList;

    /**
     * Recycled pages waiting for reuse; typed as Object, but only GalleryPage instances are added.
     */
    protected ArrayList<Object> mBin;

    /**
     * Applied to every page in configureView, including reused ones; a change only reaches pages
     * configured afterwards.
     */
    protected ImageView.ScaleType mItemScaleType;

    public ImageView.ScaleType getItemScaleType() {
        return mItemScaleType;
    }

    public void setItemScaleType(ImageView.ScaleType scaleType) {
        mItemScaleType = scaleType;
    }

    public GalleryAdapter(Context context, FrameVO frameVO, ArrayList<ImageVO> list) {
        mContext = context;
        mList = list;
        mFrameVO = frameVO;
        mBin = new ArrayList<Object>();
    }

    public void clear() {
        for (GalleryPage item : (ArrayList<GalleryPage>) (ArrayList) mBin) {
            if (item != null) {
                item.clear();
            }
        }
        mBin.clear();
        mBin = null;
        mList = null;
        mContext = null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Reuses the most recently destroyed page when one is parked, otherwise calls the
        // instantiatePage hook, which subclasses can override.
        GalleryPage view = (mBin.size() == 0) ? instantiatePage() : (GalleryPage) mBin.remove(mBin.size() - 1);
        container.addView(view, layoutParams);
        configureView(view, mList.get(position), mFrameVO);
        return view;
    }

    protected void configureView(GalleryPage view, ImageVO imageVO, FrameVO frameVO) {
        view.configure(imageVO, mFrameVO);
        view.updateImageScaleType(mItemScaleType);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        GalleryPage view = (GalleryPage) object;
        view.clear();
        container.removeView(view);
        // The duplicate check keeps a page from being parked twice and later handed out for two
        // positions at once.
        if (mBin.indexOf(view) == -1) {
            mBin.add(view);
        }
    }

    @Override
    public int getCount() {
        return (mList != null) ? mList.size() : 0;
    }

    @Override
    public int getItemPosition(Object object) {
        return mList.indexOf(object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (View) object;
    }

    protected GalleryPage instantiatePage() {
        return new GalleryPage(mContext);
    }
    public String getDescriptionFromPosition(int position) {
        return (mList == null) ? null : mList.get(position).description;
    }
}
