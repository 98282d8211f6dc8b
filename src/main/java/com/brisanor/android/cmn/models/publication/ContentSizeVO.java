/*
 * Holds a content width and height as plain integers; it has no position, so getFrameVO always
 * returns null.
 */
package com.brisanor.android.cmn.models.publication;

import com.brisanor.android.cmn.parsers.IEntry;

public class ContentSizeVO implements IEntry {

	public int width, height;

	public ContentSizeVO(int width, int height) {
		this.width = width;
		this.height = height;
	}

    @Override
    public FrameVO getFrameVO() {
        return null;
    }
}
