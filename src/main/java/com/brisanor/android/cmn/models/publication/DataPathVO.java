/*
 * Pairs a vertical and a horizontal string for one page's data; it has no frame, so getFrameVO
 * returns null.
 */
package com.brisanor.android.cmn.models.publication;

import com.brisanor.android.cmn.parsers.IEntry;

public class DataPathVO implements IEntry {

	public String vertical;
	public String horizontal;

	public DataPathVO(String vertical, String horizontal) {
		this.vertical = vertical;
		this.horizontal = horizontal;
	}

    @Override
    public FrameVO getFrameVO() {
        return null;
    }
}
