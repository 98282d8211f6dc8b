/*
 * Model for a scrollable page element: which axes scroll, whether edges bounce, the frame, the
 * content size and the content itself.
 */
package com.brisanor.android.cmn.models.interactivity;

import com.brisanor.android.cmn.models.publication.ContentSizeVO;
import com.brisanor.android.cmn.models.publication.ContentVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;

public class ScrollViewVO extends PageElementVO implements IEntry {

    public boolean scrollsVertically;

    public boolean scrollsHorizontally;

    public boolean bounces;

    public FrameVO frameVO;

    /**
     * Its width and height become the content view's layout size in
     * ImageScrollView.createContentImageView.
     */
    public ContentSizeVO contentSizeVO;

    public ContentVO contentVO;

    public ScrollViewVO(final int uid, final int id, final int zOrder, final String title, final boolean icon, final boolean interactive) {
        super(uid, id, zOrder, title, icon, interactive);
    }

    @Override
    public FrameVO getFrameVO() {
        return frameVO;
    }

}
