/*
 * Contract for parsed entries that expose a FrameVO.
 */
package com.brisanor.android.cmn.parsers;

import com.brisanor.android.cmn.models.publication.FrameVO;

public interface IEntry {
	public FrameVO getFrameVO();
}
