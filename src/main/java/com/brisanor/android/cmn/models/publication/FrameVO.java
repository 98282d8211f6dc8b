/*
 * Holds an integer rectangle as an origin plus a size and converts it to an Android Rect. The
 * nested wrapper carries a frame through a Parcel by writing and reading the four fields in one
 * fixed order.
 */
package com.brisanor.android.cmn.models.publication;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.brisanor.android.cmn.parsers.IEntry;

public class FrameVO implements IEntry {

	public int x;
	public int y;
	public int width;
	public int height;

    public FrameVO(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Rect takes right and bottom edges, so the size is added to the origin: x 10, y 20, width
     * 100, height 50 gives Rect(10, 20, 110, 70).
     */
    public Rect toRect() {
        return new Rect(this.x, this.y, this.x + this.width, this.y + this.height);
    }

    @Override
    public FrameVO getFrameVO() {
        return this;
    }

    /**
     * Carries a FrameVO through a Parcel, and getData returns the rebuilt frame after reading.
     */
    public static class FrameVOParcelable implements Parcelable {
        private FrameVO mData;

        public FrameVO getData() {
            return mData;
        }

        public FrameVOParcelable(FrameVO data) {
            this.mData = data;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // A null frame is written as four zeros, so it comes back as a 0,0,0,0 frame rather
            // than null.
            parcel.writeInt(this.mData != null ? this.mData.x : 0);
            parcel.writeInt(this.mData != null ? this.mData.y : 0);
            parcel.writeInt(this.mData != null ? this.mData.width : 0);
            parcel.writeInt(this.mData != null ? this.mData.height : 0);
        }

        public FrameVOParcelable(Parcel parcel) {
            // Reads must follow the write order x, y, width, height, or the fields come back
            // swapped.
            this.mData = new FrameVO(
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt()
            );
        }

        public static final Parcelable.Creator<FrameVOParcelable> CREATOR
            = new Parcelable.Creator<FrameVOParcelable>() {
            public FrameVOParcelable createFromParcel(Parcel in) {
                return new FrameVOParcelable(in);
            }

            public FrameVOParcelable[] newArray(int size) {
                return new FrameVOParcelable[size];
            }
        };
    }
}
