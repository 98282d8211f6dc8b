/*
 * Video page element with a source, playback flags and a frame, plus a Parcelable wrapper.
 * writeToParcel and the Parcel constructor share one layout: ids and title, a seven-flag boolean
 * array, src, then the frame.
 */
package com.brisanor.android.cmn.models.interactivity;

import android.os.Parcel;
import android.os.Parcelable;

import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;

public class VideoVO extends PageElementVO implements IEntry {

    public boolean external;

    public String src;

    public boolean onStage;

    public boolean loop;

    public boolean autoplay;

    public boolean exclusivePlayback;

    public FrameVO frameVO;

    public VideoVO(final int uid, final int id, final int zOrder, final String title, final boolean icon, final boolean interactive) {
        super(uid, id, zOrder, title, icon, interactive);
    }

    @Override
    public FrameVO getFrameVO() {
        return frameVO;
    }

    @Override
    public VideoVO clone() {
        // frameVO is copied by reference, so the clone and the original share one frame object.
        final VideoVO videoVO = new VideoVO(uid, id, zOrder, title, icon, interactive);
        videoVO.src = src;
        videoVO.external = external;
        videoVO.loop = loop;
        videoVO.autoplay = autoplay;
        videoVO.exclusivePlayback = exclusivePlayback;
        videoVO.onStage = onStage;
        videoVO.frameVO = frameVO;

        return(videoVO);
    }

    @Override
    public boolean equals(final Object object) {
        // Only another VideoVO with the same uid is equal; other fields are ignored.
        return(object instanceof VideoVO && ((VideoVO) object).uid == this.uid);
    }

    public static class VideoVOParcelable implements Parcelable {

        private VideoVO mData;

        public VideoVOParcelable(final VideoVO data) {
            mData = data;
        }

        public VideoVOParcelable(final Parcel in) {
            int uid, id, zOrder;
            String title;
            boolean icon, interactive, onStage;
            uid = in.readInt();
            id = in.readInt();
            zOrder = in.readInt();
            title = in.readString();
            // Seven flags: indices 0 to 2 are icon, interactive and onStage, and 3 to 6 are
            // external, loop, autoplay and exclusivePlayback, matching the write order.
            final boolean[] booleans = new boolean[7];
            in.readBooleanArray(booleans);
            icon = booleans[0];
            interactive = booleans[1];
            onStage = booleans[2];
            // The model is built from the constructor flags first; the remaining flags are copied
            // from the array afterward.
            mData = new VideoVO(uid, id, zOrder, title, icon, interactive);
            mData.onStage = onStage;
            final boolean external, loop, autoplay, exclusivePlayback;
            external = booleans[3];
            loop = booleans[4];
            autoplay = booleans[5];
            exclusivePlayback = booleans[6];
            mData.external = external;
            mData.loop = loop;
            mData.autoplay = autoplay;
            mData.exclusivePlayback = exclusivePlayback;
            // src is read after the boolean array and before the frame, as it was written.
            mData.src = in.readString();
            // The frame comes last; readValue rebuilds the FrameVOParcelable with its class
            // loader, and getData unwraps it.
            mData.frameVO = ((FrameVO.FrameVOParcelable) in
                    .readValue(FrameVO.FrameVOParcelable.class
                            .getClassLoader())).getData();

        }

        public VideoVO getData() {
            return mData;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            out.writeInt(mData.uid);
            out.writeInt(mData.id);
            out.writeInt(mData.zOrder);
            out.writeString(mData.title);
            // Any new flag must be added here and at the same index in the reader, with the
            // reader's array size raised to match.
            out.writeBooleanArray(new boolean[] { mData.icon,
                    mData.interactive, mData.onStage,
                    mData.external, mData.loop,
                    mData.autoplay, mData.exclusivePlayback });
            out.writeString(mData.src);
            // writeValue stores the wrapper's class so the reader can rebuild it; the FrameVO
            // itself is written by FrameVOParcelable.
            out.writeValue(new FrameVO.FrameVOParcelable(mData.frameVO));
        }

        // PARCELABLE

        public static final Parcelable.Creator<VideoVOParcelable> CREATOR = new Parcelable.Creator<VideoVOParcelable>() {
            // Called by the framework when a VideoVOParcelable is unmarshalled; delegates to the
            // Parcel constructor.
            public VideoVOParcelable createFromParcel(final Parcel in) {
                return new VideoVOParcelable(in);
            }

            public VideoVOParcelable[] newArray(final int size) {
                return new VideoVOParcelable[size];
            }
        };
    }
}
