/*
 * Gallery page element holding an ordered image list, a scroll direction, a stage flag and a
 * frame, plus a Parcelable wrapper for passing it between components. writeToParcel and the Parcel
 * constructor must use the same field order: ids and title, a three-flag boolean array, the image
 * count and array, then the frame.
 */
package com.brisanor.android.cmn.models.interactivity;

import android.os.Parcel;
import android.os.Parcelable;

import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.models.publication.ImageVO;
import com.brisanor.android.cmn.parsers.IEntry;

import java.util.ArrayList;

public class GalleryVO extends PageElementVO implements IEntry {

	public String direction;

	public boolean onStage;

	public FrameVO frameVO;

	public ArrayList<ImageVO> images;

	public GalleryVO(int uid, int id, int zOrder, String title, boolean icon,
			boolean interactive) {
		super(uid, id, zOrder, title, icon, interactive);
	}

	/**
	 * Shallow copy: the clone shares the same images list and FrameVO instance, so a change made
	 * through one object shows in both.
	 */
	public GalleryVO clone() {
		GalleryVO galleryVO = new GalleryVO(uid, id, zOrder, title, icon,
				interactive);
		galleryVO.direction = direction;
		galleryVO.onStage = onStage;
		galleryVO.frameVO = frameVO;
		galleryVO.images = images;
		return galleryVO;
	}

	// Parcel

	public static class GalleryParcelable implements Parcelable {

		private GalleryVO mData;

		public GalleryVO getData() {
			return mData;
		}

		public GalleryParcelable(GalleryVO data) {
			mData = data;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeInt(mData.uid);
			out.writeInt(mData.id);
			out.writeInt(mData.zOrder);
			out.writeString(mData.title);
			// Flags are packed as icon, interactive, onStage; the reader expects exactly three in
			// this order.
			out.writeBooleanArray(new boolean[] { mData.icon,
					mData.interactive, mData.onStage });

			int dataSize;
			// Write Array of ImageVO
			{
				// images must be set before writing, since its size is read directly.
				dataSize = mData.images.size();
				ImageVO.ImageVOParcelable[] dataArray = new ImageVO.ImageVOParcelable[dataSize];
				int writeIndex = 0;
				for (ImageVO image : mData.images) {
					dataArray[writeIndex] = new ImageVO.ImageVOParcelable(image);
					writeIndex++;
				}
				// The count precedes the array; the reader reads and discards it, so both sides
				// must keep writing and reading it.
				out.writeInt(dataSize);
				out.writeParcelableArray(dataArray, flags);
			}

			// writeValue records the wrapper's class, which lets readValue rebuild it with the
			// class loader supplied on the reading side.
			out.writeValue(new FrameVO.FrameVOParcelable(mData.frameVO));

		}

		public static final Parcelable.Creator<GalleryParcelable> CREATOR = new Parcelable.Creator<GalleryParcelable>() {
			public GalleryParcelable createFromParcel(Parcel in) {
				return new GalleryParcelable(in);
			}

			public GalleryParcelable[] newArray(int size) {
				return new GalleryParcelable[size];
			}
		};

		public GalleryParcelable(Parcel in) {
			int uid, id, zOrder;
			String title;
			boolean icon, interactive, onStage;

			uid = in.readInt();
			id = in.readInt();
			zOrder = in.readInt();
			title = in.readString();
			// The length must match the three flags written, or the flags will not read back
			// correctly.
			boolean[] booleans = new boolean[3];
			in.readBooleanArray(booleans);
			icon = booleans[0];
			interactive = booleans[1];
			onStage = booleans[2];

			mData = new GalleryVO(uid, id, zOrder, title, icon, interactive);
			mData.onStage = onStage;

			// Skip the element count; the parcelable array carries its own length
			in.readInt();
			Parcelable[] dataArray = in.readParcelableArray(ImageVO.ImageVOParcelable.class
					.getClassLoader());

			// A fresh list is filled by unwrapping each ImageVOParcelable in parcel order, so
			// image order survives the round trip.
			mData.images = new ArrayList<ImageVO>();
			for (Parcelable parcelable : dataArray) {
				mData.images.add(((ImageVO.ImageVOParcelable) parcelable).getData());
			}

			mData.frameVO = ((FrameVO.FrameVOParcelable) in
					.readValue(FrameVO.FrameVOParcelable.class
							.getClassLoader())).getData();

		}
	}
	
	@Override
	public FrameVO getFrameVO() 
	{
		return frameVO;
	}
}
