/*
 * ViewPager adapter showing one image per publication preview, decoded from the preview's stored
 * bytes. Each page's object is its ImageView. destroyItem clears that view's bitmap and removes it
 * from the pager.
 */
package com.brisanor.android.lcmn.ui.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brisanor.android.lcmn.models.database.PublicationPreview;

import java.util.List;

public class PreviewsPagerAdapter extends PagerAdapter {

	private List<PublicationPreview> mList;
	private Context mContext;
	
	public PreviewsPagerAdapter(List<PublicationPreview> list, Context context){
		mList = list;
		mContext = context;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		ImageView view = new ImageView(mContext);
		PublicationPreview preview = mList.get(position);
		// The bitmap is decoded from the byte array every time the page is created.
		view.setImageBitmap(BitmapFactory.decodeByteArray(preview.getImage(), 0, preview.getImage().length));
		((ViewPager) container).addView(view, 0);
		return view;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		ImageView imageView = null;
		// Only ImageView objects are handled; any other object is ignored.
		if(object instanceof ImageView)
			imageView = (ImageView)object;
		if (null != imageView) {
			// The bitmap is cleared before removal so the view holds no image after the page is
			// destroyed.
			imageView.setImageBitmap(null);
			((ViewPager) container).removeView(imageView);
		}
	}

	@Override
	public int getItemPosition(Object object) {
		// ViewPager passes the object that instantiateItem returned. If indexOf gives -1, that
		// value equals POSITION_UNCHANGED, so the page stays where it is.
		return mList.indexOf(object);
	}

	public PublicationPreview getItemFromPosition(int position){
		return mList.get(position);
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Page objects are the views themselves, so an identity check is enough.
		return view == (View)object;
	}
	

}
