/*
 * Roots a publication at a base path and holds its category and topic entries, with a check for
 * whether any category has a title.
 */
package com.brisanor.android.cmn.models.publication;

import com.brisanor.android.cmn.parsers.IEntry;

import java.util.ArrayList;

public class PublicationVO implements IEntry {

    public String basePath;
	public ArrayList<IEntry> categories;
	public ArrayList<IEntry> topics;
	
	public PublicationVO(String basePath) {

		this.basePath = basePath;
	}
	
	/**
	 * Casts each entry it reaches to CategoryVO, so an entry of another type throws
	 * ClassCastException. It returns true at the first non-empty title, and false for a null list
	 * or one with no titles.
	 */
	public boolean isCategories() {

		if (categories == null) {
			return false;
		}

		for (IEntry ientry : categories) {
			CategoryVO categoryVO = (CategoryVO)ientry;
			if (categoryVO.title !=null && categoryVO.title.length()>0) {

				return true;
			}
		}
		return false;
	}

    // The frame of the first category stands for the whole publication.
    @Override
    public FrameVO getFrameVO() {
        if ( this.categories == null || this.categories.isEmpty() ) {
            return null;
        }
        return this.categories.get(0).getFrameVO();
    }
}
