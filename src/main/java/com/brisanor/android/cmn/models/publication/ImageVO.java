/*
 * Describes an image by source path, pixel size, description and placement frame, and carries it
 * through a Parcel with the nested wrapper. The wrapper writes the strings and sizes, then nests
 * the frame as a FrameVO wrapper value. The reading constructor consumes the same sequence in the
 * same order and rebuilds the ImageVO.
 */
package com.brisanor.android.cmn.models.publication;

import android.os.Parcel;
import android.os.Parcelable;

import com.brisanor.android.cmn.parsers.IEntry;

public class ImageVO implements IEntry {

	public String src;

	public int width;
	public int height;

    public FrameVO frameVO;

	public String description;

    public ImageVO(String src, int width, int height, String description, FrameVO frameVO) {
		this.src = src;

		this.width = width;
		this.height = height;

        this.frameVO = frameVO;

		this.description = description;
	}

    @Override
    public FrameVO getFrameVO() {
        return this.frameVO;
    }

    public static class ImageVOParcelable implements Parcelable {
        private ImageVO mData;

        public ImageVO getData() {
            return mData;
        }

        public ImageVOParcelable(ImageVO data) {
            this.mData = data;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(this.mData.src);
            parcel.writeInt(this.mData.width);
            parcel.writeInt(this.mData.height);
            parcel.writeString(this.mData.description);
            // writeValue records the wrapper's class before its data, which lets readValue rebuild
            // it; a null frame still goes out as a zero frame.
            parcel.writeValue(new FrameVO.FrameVOParcelable(this.mData.frameVO));
        }

        public ImageVOParcelable(Parcel parcel) {
            String src = parcel.readString();
            int width = parcel.readInt();
            int height = parcel.readInt();
            String description = parcel.readString();
            // The frame wrapper's class loader is passed so that readValue can find that class
            // when it rebuilds the nested value.
            Object object = parcel.readValue(FrameVO.FrameVOParcelable.class.getClassLoader());
            // Any value that is not a frame wrapper yields a null frame instead of failing the
            // cast.
            FrameVO.FrameVOParcelable parcelable = (object == null || !(object instanceof FrameVO.FrameVOParcelable)) ? null : (FrameVO.FrameVOParcelable)object;
            FrameVO frameVO = parcelable != null ? parcelable.getData() : null;
            this.mData = new ImageVO(src, width, height, description, frameVO);
        }

        public static final Parcelable.Creator<ImageVOParcelable> CREATOR
            = new Parcelable.Creator<ImageVOParcelable>() {
            public ImageVOParcelable createFromParcel(Parcel in) {
                return new ImageVOParcelable(in);
            }

            public ImageVOParcelable[] newArray(int size) {
                return new ImageVOParcelable[size];
            }
        };
    }
}
