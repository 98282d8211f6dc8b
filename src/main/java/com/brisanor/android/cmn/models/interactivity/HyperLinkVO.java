/*
 * Page element for a hyperlink: the url and target strings, and the frame returned by getFrameVO
 * in place of the base class's null; all are assigned after construction.
 */
package com.brisanor.android.cmn.models.interactivity;

import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;

public class HyperLinkVO extends PageElementVO implements IEntry 
{
	public String url;

	public String target;

	public FrameVO frameVO;

	public HyperLinkVO(int uid, int id, int zOrder, String title, boolean icon,boolean interactive)
	{
		super(uid,id,zOrder,title,icon,interactive);
	}

	@Override
	public FrameVO getFrameVO() 
	{
		return frameVO;
	}
}
