/*
 * Groups a titled run of pages and takes its frame from the first page.
 */
package com.brisanor.android.cmn.models.publication;

import com.brisanor.android.cmn.parsers.IEntry;

import java.util.ArrayList;

public class CategoryVO implements IEntry {

	public String title;
	public ArrayList<PageVO> pages;
	
	/**
	 * Leaves pages null, so getFrameVO returns null until a list is assigned.
	 */
	public CategoryVO(String title) {
		this.title = title;
	}
	
	public CategoryVO(String title, ArrayList<PageVO> pages) {
		this.title = title;
		this.pages = pages;
	}

    // The frame of the first page stands for the whole category.
    @Override
    public FrameVO getFrameVO() {
        if ( this.pages == null || this.pages.size() <= 0 ) {
            return null;
        }
        return this.pages.get(0).getFrameVO();
    }
}
