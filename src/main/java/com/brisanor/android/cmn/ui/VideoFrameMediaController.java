/*
 * A MediaController that shows or hides its controls only while the full-screen flag is set, and
 * tells an optional listener after each show or hide it performs. With the flag off, every show
 * and hide call does nothing.
 */
package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MediaController;

public class VideoFrameMediaController extends MediaController {

	public interface OnVideoFrameMediaControllerListener {
		public void onHide();

		public void onShow();
	}

	private OnVideoFrameMediaControllerListener onVideoFrameMediaControllerListener;

	private boolean mFullScreeen = false;
	
	public VideoFrameMediaController(Context context) {
		super(context);
	}

	public VideoFrameMediaController(Context context, boolean useFastForward) {
		super(context, useFastForward);
	}

	public VideoFrameMediaController(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public boolean isFullScreen() {
		return mFullScreeen;
	}

	public void setFullScreen(boolean fullscreenEnabled) {
		this.mFullScreeen = fullscreenEnabled;
	}

	public void setOnvideoFrameMediaControllerListener(OnVideoFrameMediaControllerListener listener) {
		this.onVideoFrameMediaControllerListener = listener;
	}

	@Override
	public void show(int timeout) {
		// Not full screen: the timeout form is ignored too, and the listener hears nothing.
		if (this.isFullScreen()) {
			super.show(timeout);
			if (onVideoFrameMediaControllerListener != null)
				onVideoFrameMediaControllerListener.onShow();
		}
	}

	@Override
	public void show() {
		if (this.isFullScreen()) {
			super.show();
			if (onVideoFrameMediaControllerListener != null)
				onVideoFrameMediaControllerListener.onShow();
		}
	}

	@Override
	public void hide() {
		// With the flag off, visible controls stay up until a hide happens with the flag on again.
		if (this.isFullScreen()) {
			super.hide();
			if (onVideoFrameMediaControllerListener != null)
				onVideoFrameMediaControllerListener.onHide();
		}
	}
}
