/*
 * Image-sequence page element: an ordered image list with a start index, a direction, looping and
 * accelerometer flags, and a frame, plus a Parcelable wrapper. The wrapper writes ids and title, a
 * five-flag boolean array, initialIndex, direction, the image count and array, then the frame. The
 * Parcel constructor reads them back in that exact order.
 */
package com.brisanor.android.cmn.models.interactivity;

import android.os.Parcel;
import android.os.Parcelable;

import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.models.publication.ImageVO;
import com.brisanor.android.cmn.parsers.IEntry;

import java.util.ArrayList;

public class ImageSequenceVO extends PageElementVO implements IEntry
{
	public boolean onStage;

	public boolean continuous;
	
	public int initialIndex;
	
	public String direction;
	
	public boolean accelerometerEnabled;
	
	public FrameVO frameVO;
	
	public ArrayList<ImageVO> images;
	
	public ImageSequenceVO(int uid, int id, int zOrder, String title, boolean icon, boolean interactive)
	{
		super(uid,id,zOrder,title,icon,interactive);
	}
	
	/**
	 * Shallow copy: images and frameVO are shared with the original, not duplicated.
	 */
	public ImageSequenceVO clone()
	{
		ImageSequenceVO out = new ImageSequenceVO(uid, id, zOrder, title, icon, interactive);
		out.onStage = onStage;
		out.continuous = continuous;
		out.initialIndex = initialIndex;
		out.direction = direction;
		out.accelerometerEnabled = accelerometerEnabled;
		out.frameVO = frameVO;
		out.images = images;
		return out;
	}
	
	@Override
	public FrameVO getFrameVO() 
	{
		return frameVO;
	}
	
	/**
	 * Equality depends on uid alone, so two sequences with the same uid but different images are
	 * equal.
	 */
	public boolean equals(Object object)
	{
		if(object == null) return false;
		if(object instanceof ImageSequenceVO == false) return false;
		return (((ImageSequenceVO)object).uid == this.uid);
	}
	
	// PARCELABLE
    public static class ImageSequenceVOParcelable implements Parcelable
	{
    	
    	private ImageSequenceVO mData;
    	
    	public ImageSequenceVO getData()
    	{
    		return mData;
    	}
    	
    	public ImageSequenceVOParcelable(ImageSequenceVO data)
    	{
    		mData = data;
    	}
    	
    	@Override
		public int describeContents() 
		{
			return 0;
		}

    	@Override
		public void writeToParcel(Parcel out, int flags) 
    	{
    		out.writeInt(mData.uid);
    		out.writeInt(mData.id);
    		out.writeInt(mData.zOrder);
    		out.writeString(mData.title);
    		// The flag order icon, interactive, onStage, continuous, accelerometerEnabled is
    		// fixed; the reader unpacks by these indices.
    		out.writeBooleanArray(new boolean[]{ mData.icon, mData.interactive, mData.onStage, mData.continuous, mData.accelerometerEnabled });
    		out.writeInt(mData.initialIndex);
    		out.writeString(mData.direction);

    		// Write Array of ImageVO
    		int dataSize = mData.images.size();
    		// Each ImageVO is wrapped so the array can go through writeParcelableArray; images
    		// must not be null here.
    		ImageVO.ImageVOParcelable[] dataArray = new ImageVO.ImageVOParcelable[dataSize];
    		int writeIndex=0;
    		for (ImageVO image : mData.images) 
    		{
    			dataArray[writeIndex] = new ImageVO.ImageVOParcelable(image);
    			writeIndex++;
    		}
    		// Written only to keep the layout; the reader discards it.
    		out.writeInt(dataSize);
    		out.writeParcelableArray(dataArray, flags);
    		
    		// Written after the images, so it must be read last.
    		out.writeValue(new FrameVO.FrameVOParcelable(mData.frameVO));
		}
	
		public static final Parcelable.Creator<ImageSequenceVOParcelable> CREATOR = new Parcelable.Creator<ImageSequenceVOParcelable>() 
		{
			public ImageSequenceVOParcelable createFromParcel(Parcel in)
			{
				return new ImageSequenceVOParcelable(in);
			}
	
			public ImageSequenceVOParcelable[] newArray(int size) {
				return new ImageSequenceVOParcelable[size];
			}
		};

		public ImageSequenceVOParcelable(Parcel in)
		{
			int uid,id,zOrder;
			String title;
			boolean icon,interactive,onStage,continuous,accelerometerEnabled;
			
			uid = in.readInt();
    		id = in.readInt();
    		zOrder = in.readInt();
    		title = in.readString();
    		// Sized to the five flags written; a different length would not match the parcel.
    		boolean[] booleans = new boolean[5];
    		in.readBooleanArray(booleans);
    		icon = booleans[0];
    		interactive = booleans[1];
    		onStage = booleans[2];
    		continuous = booleans[3];
    		accelerometerEnabled = booleans[4];
    		
    		mData = new ImageSequenceVO(uid,id,zOrder,title,icon,interactive);
    		mData.onStage = onStage;
    		mData.continuous = continuous;
    		mData.accelerometerEnabled = accelerometerEnabled;
    		
    		// These two reads follow the boolean array, matching where writeToParcel placed them.
    		mData.initialIndex = in.readInt();
    		mData.direction = in.readString();

    		// Skip the element count; the parcelable array carries its own length
    		in.readInt();
    		// The ImageVOParcelable class loader lets the array elements be rebuilt as that type.
    		Parcelable[] dataArray = in.readParcelableArray(ImageVO.ImageVOParcelable.class.getClassLoader());

    		mData.images = new ArrayList<ImageVO>();
    		for(Parcelable parcelable : dataArray)
    		{
    			mData.images.add(((ImageVO.ImageVOParcelable)parcelable).getData());
    		}
    		
    		// readValue returns the wrapper rebuilt by its CREATOR; getData unwraps the FrameVO.
    		mData.frameVO = ((FrameVO.FrameVOParcelable)in.readValue(FrameVO.FrameVOParcelable.class.getClassLoader())).getData();
			
		}
	}
}
