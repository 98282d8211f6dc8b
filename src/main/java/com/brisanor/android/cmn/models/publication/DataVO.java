/*
 * Holds a vertical and a horizontal string side by side; it has no position of its own, so it
 * returns null as its frame.
 */
package com.brisanor.android.cmn.models.publication;

import com.brisanor.android.cmn.parsers.IEntry;

public class DataVO implements IEntry {

	public String vertical;
	public String horizontal;

	public DataVO(String vertical, String horizontal) {
		this.vertical = vertical;
		this.horizontal = horizontal;
	}

    @Override
    public FrameVO getFrameVO() {
        return null;
    }
}
