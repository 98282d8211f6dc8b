/*
 * Describes a page element that holds a url and an external flag. It passes its shared element
 * settings up to PageElementVO and reports its own frame.
 */
package com.brisanor.android.cmn.models.interactivity;

import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;

public class WebViewVO extends PageElementVO implements IEntry {

	public boolean external;
	public String url;

    /**
     * Stays null until it is assigned, and getFrameVO returns it as it is.
     */
    public FrameVO frameVO;
	
	public WebViewVO(int id, int zIndex, int layer, String title,
			boolean showInGallery, boolean autoPlay) {
		super(id, zIndex, layer, title, showInGallery, autoPlay);
	}

    @Override
    public FrameVO getFrameVO() {
        return this.frameVO;
    }
}
