/*
 * Holds thumbnail paths for vertical, horizontal and gallery use, and resolves the vertical path
 * to a file that exists on disk.
 */
package com.brisanor.android.cmn.models.publication;

import com.brisanor.android.cmn.parsers.IEntry;

import java.io.File;

public class ThumbVO implements IEntry {

	public String vertical;
	public String horizontal;
	public String src;

	public ThumbVO(String verticalSrc, String horizontalSrc, String gallerySrc) {
		this.vertical = verticalSrc;
		this.horizontal = horizontalSrc;
		this.src = gallerySrc;
	}

	public File getFile() {

		File thumbFile = null;

        // Prefer the "@2x" variant of a jpeg thumbnail, fall back to the plain file.
        String retinaFileName = "";
        if (this.vertical.indexOf(".png") == -1) {
            int index = this.vertical.indexOf(".jpeg");
            if (index != -1) {
                retinaFileName = this.vertical.substring(0, index) + "@2x.jpeg";
            }
            else {
                index = this.vertical.indexOf(".jpg");
                if (index != -1) {
                    retinaFileName = this.vertical.substring(0, index) + "@2x.jpg";
                }
            }
        }

		File retinaFile = new File(retinaFileName);
		if (retinaFile.exists()) {
            thumbFile = retinaFile;
        }
        else {
            File nonRetinaFile = new File(this.vertical);
            if (nonRetinaFile.exists()) {
                thumbFile = nonRetinaFile;
            }
        }
		// Returns null when neither the @2x file nor the plain vertical path exists on disk.
		return thumbFile;
	}

    @Override
    public FrameVO getFrameVO() {
        return null;
    }
}
