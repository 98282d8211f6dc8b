/*
 * Represents one page of a publication with its category, thumbnail, data paths and loaded page
 * data. As an Observable, it notifies its observers when a non-null text search result is
 * attached. Its frame comes from the page data, and its identity rests on the numeric id.
 */
package com.brisanor.android.cmn.models.publication;

import com.brisanor.android.cmn.adapters.TextSearchAdapter;
import com.brisanor.android.cmn.parsers.IEntry;

import java.util.Observable;

public class PageVO extends Observable implements IEntry {

	public CategoryVO categoryVO;
	public String title;
	public int id;
	
	public DataPathVO dataPathVO;
	public ThumbVO thumbVO;

	/**
	 * May be null, in which case getFrameVO returns null.
	 */
	public PageDataVO dataVO;

    private TextSearchAdapter.TextSearchResultVO textSearchLastResultVO;

    public PageVO(String title, int id, ThumbVO thumbVO,
			DataPathVO dataPathVO) {
		
		this.title = title;
		this.id = id;

		this.thumbVO = thumbVO;
		this.dataPathVO = dataPathVO;
	}

    public TextSearchAdapter.TextSearchResultVO getTextSearchLastResultVO() {
        return this.textSearchLastResultVO;
    }

    /**
     * Observers are notified only for a non-null value. setChanged must come before
     * notifyObservers, because Observable notifies only when it is marked changed. Passing null
     * clears the result without notifying anyone.
     */
    public void setTextSearchResultVO(TextSearchAdapter.TextSearchResultVO value) {
        this.textSearchLastResultVO = value;
        if ( this.textSearchLastResultVO != null ) {
            this.setChanged();
            this.notifyObservers();
        }
    }

    @Override
    public FrameVO getFrameVO() {
        if (this.dataVO == null ) {
            return null;
        }
        return this.dataVO.frameVO;
    }

    /**
     * Equality depends on id alone, so two pages with different titles but the same id are equal.
     * hashCode is derived from id as well, so hashed collections treat them as equal.
     */
    @Override
    public boolean equals(Object o) {

        boolean result = false;

        if ( o instanceof PageVO ) {
            PageVO pageVO = (PageVO)o;
            result = (pageVO.id == this.id);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return this.id;
    }
}
