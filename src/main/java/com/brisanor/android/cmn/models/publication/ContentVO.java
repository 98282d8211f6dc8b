/*
 * Wraps one ImageVO and reports that image's frame field as its own frame.
 */
package com.brisanor.android.cmn.models.publication;

import com.brisanor.android.cmn.parsers.IEntry;

public class ContentVO implements IEntry {

	public ImageVO imageVO;

    public ContentVO(ImageVO imageVO) {
		this.imageVO = imageVO;
	}

    @Override
    public FrameVO getFrameVO() {
        return this.imageVO.frameVO;
    }
}
