/*
 * Model for a sound page element: a source, external, loop, autoplay and exclusive-playback flags,
 * a scope and a frame, all set after construction.
 */
package com.brisanor.android.cmn.models.interactivity;

import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.models.publication.ScopeVO;
import com.brisanor.android.cmn.parsers.IEntry;

public class SoundVO extends PageElementVO implements IEntry
{
	public boolean external;

	public String src;
	
	public boolean loop;
	
	public boolean autoplay;
	
	public boolean exclusivePlayback;
	
	public ScopeVO scopeVO;
	
	public FrameVO frameVO;
	
	public SoundVO(int uid, int id, int zOrder, String title, boolean icon, boolean interactive)
	{
		super(uid,id,zOrder,title,icon,interactive);
	}

	@Override
	public FrameVO getFrameVO() 
	{
		return frameVO;
	}
	
	/**
	 * Equal only to another SoundVO with the same uid; other fields are not compared.
	 */
	@Override
	public boolean equals(Object object)
	{
		return(object instanceof SoundVO && ((SoundVO)object).uid == this.uid);
	}
}
