/*
 * Collects everything placed on one page: its frame, a list of zones that each hold mixed entries,
 * and separate typed lists for stories, images, links, media, galleries, web views, attached
 * documents, scroll views and image sequences. Only the zones list is created here; each typed
 * list stays null until it is assigned.
 */
package com.brisanor.android.cmn.models.publication;

import com.brisanor.android.cmn.models.interactivity.AttachedDocumentVO;
import com.brisanor.android.cmn.models.interactivity.GalleryVO;
import com.brisanor.android.cmn.models.interactivity.HyperLinkVO;
import com.brisanor.android.cmn.models.interactivity.ImageSequenceVO;
import com.brisanor.android.cmn.models.interactivity.PageLinkVO;
import com.brisanor.android.cmn.models.interactivity.ScrollViewVO;
import com.brisanor.android.cmn.models.interactivity.SoundVO;
import com.brisanor.android.cmn.models.interactivity.VideoVO;
import com.brisanor.android.cmn.models.interactivity.WebViewVO;
import com.brisanor.android.cmn.parsers.IEntry;

import java.util.ArrayList;

public class PageDataVO implements IEntry {

	public FrameVO frameVO;
	
	/**
	 * Each inner list is one zone, so an entry is reached by its zone index and then by its
	 * position within that zone.
	 */
	public ArrayList<ArrayList<IEntry>> zones;
	
	public ArrayList<IEntry> stories;
	public ArrayList<ImageVO> images;
	public ArrayList<HyperLinkVO> hyperLinks;
	public ArrayList<PageLinkVO> pageLinks;
	public ArrayList<VideoVO> videos;
	public ArrayList<SoundVO> sounds;
	public ArrayList<GalleryVO> galleries;
	public ArrayList<WebViewVO> webViews;
	public ArrayList<AttachedDocumentVO> attachedDocuments;
	public ArrayList<ScrollViewVO> scrollViews;
    public ArrayList<ImageSequenceVO> imageSequences;
	
	public PageDataVO() {
		this.zones = new ArrayList<ArrayList<IEntry>>();
	}

    @Override
    public FrameVO getFrameVO() {
        return this.frameVO;
    }
}
