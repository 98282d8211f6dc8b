/*
 * Page element for an attached document: holds its source and the frame returned by getFrameVO,
 * which replaces the base class's null; both are assigned after construction.
 */
package com.brisanor.android.cmn.models.interactivity;

import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;

public class AttachedDocumentVO extends PageElementVO implements IEntry
{
	public String src;

	public FrameVO frameVO;
	
	public AttachedDocumentVO(int uid, int id, int zOrder, String title, boolean icon, boolean interactive)
	{
		super(uid,id,zOrder,title,icon,interactive);
	}

	@Override
	public FrameVO getFrameVO() 
	{
		return frameVO;
	}
}
