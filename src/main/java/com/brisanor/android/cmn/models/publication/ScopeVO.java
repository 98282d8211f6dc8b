/*
 * Describes a scope by type, page bounds and category title. Each constructor first sets the
 * defaults NONE, -1, -1 and the name NONE, then overwrites only the fields it takes.
 */
package com.brisanor.android.cmn.models.publication;

public class ScopeVO  {

	public enum Type {
		NONE,
		PAGE,
		PAGE_RANGE,
		CATEGORY,
		PROJECT
	}

	public ScopeVO.Type type;
	public int from;
	public int to;
	public String categoryTitle;

    /**
     * Matching ignores case, so "Page Range" gives PAGE_RANGE and any unmatched text gives NONE; a
     * null argument throws NullPointerException at the first comparison.
     */
    public static ScopeVO.Type valueOf(String string) {
        ScopeVO.Type result = ScopeVO.Type.NONE;

        if (string.equalsIgnoreCase("page")) {
            result = ScopeVO.Type.PAGE;
        }
        else if (string.equalsIgnoreCase("page range")) {
            result = ScopeVO.Type.PAGE_RANGE;
        }
        else if (string.equalsIgnoreCase("category")) {
            result = ScopeVO.Type.CATEGORY;
        }
        else if (string.equalsIgnoreCase("project")) {
            result = ScopeVO.Type.PROJECT;
        }
        else {
            result = ScopeVO.Type.NONE;
        }
        return result;
    }

	/**
	 * Leaves from and to at -1 and categoryTitle at the enum name NONE.
	 */
	public ScopeVO(ScopeVO.Type type) {
		
		this.type = ScopeVO.Type.NONE;
		this.from = -1;
		this.to = -1;
		this.categoryTitle = ScopeVO.Type.NONE.toString();
		
		this.type = type;
	}
	
	public ScopeVO(ScopeVO.Type type, int from, int to) {
		
		this.type = ScopeVO.Type.NONE;
		this.from = -1;
		this.to = -1;
		this.categoryTitle = ScopeVO.Type.NONE.toString();
		
		this.type = type;
		this.from = from;
		this.to = to;	
	}
	
	public ScopeVO(ScopeVO.Type type, String categoryTitle) {
		
		this.type = ScopeVO.Type.NONE;
		this.from = -1;
		this.to = -1;
		this.categoryTitle = ScopeVO.Type.NONE.toString();
		
		this.type = type;
		this.categoryTitle = categoryTitle;
	}
}
