/*
 * Base model for every interactive page element, holding identity, stacking order, title and two
 * display flags; subclasses add their own fields and usually their own frame.
 */
package com.brisanor.android.cmn.models.interactivity;

import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;

public class PageElementVO implements IEntry
{
    public int uid;
    public int id;
    public int zOrder;
    public String title;
    public boolean icon;
    public boolean interactive;

    public PageElementVO(final int uid, final int id, final int zOrder, final String title, final boolean icon, final boolean interactive) {
        this.uid = uid;
        this.id = id;
        this.zOrder = zOrder;
        this.title = title;
        this.icon = icon;
        this.interactive = interactive;
    }

    /**
     * No frame at this level; subclasses with a frameVO return it instead.
     */
    @Override
    public FrameVO getFrameVO() {
        return null;
    }

    @Override
    public boolean equals(final Object object) {
        // Matches any PageElementVO, whatever its subclass, that has the same uid.
        return(object instanceof PageElementVO && ((PageElementVO) object).uid == this.uid);
    }
}
