/*
 * Shows a web page inside a zone. configure stores the entry through the base class, then
 * addWebView builds a WebView and loads the address chosen by getUrl. For non-interactive zones,
 * touches are sent only to the base gesture detector, whose listener posts single- and double-tap
 * events on the EventBus. Pages that ask for a new window get a hidden second WebView, and links
 * opened there are handed to an ACTION_VIEW intent. showAlternateImageIfApplicable adds an image
 * over the page: a drawable that opens WebViewActivity for external pages when the device is
 * connected, or a local alt.png decoded off the UI thread. clear tears all of this down. The entry
 * must be a WebViewVO, since getWebViewData is dereferenced directly.
 */
package com.brisanor.android.cmn.ui.zones;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.brisanor.android.cmn.WebViewActivity;
import com.brisanor.android.cmn.events.PageDoubleTapEvent;
import com.brisanor.android.cmn.events.PageSingleTapEvent;
import com.brisanor.android.cmn.models.interactivity.WebViewVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.utils.ResourcesUtil;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * Web page interactive element.
 * <br><br>
 * Load a web page in an embedded webView.
 */
public class WebZoneView extends ZoneView {
    /**
     * Created lazily in addWebView, then destroyed and set to null in clear, so the next configure
     * builds a fresh one.
     */
    protected WebView mWebView;
    /**
     * The reference survives clear, which only empties and detaches it, so setupAlternateImage
     * reuses the same ImageView.
     */
    protected ImageView mAlternateImage;
    /**
     * At most one decode is tracked; starting a new one cancels the previous task.
     */
    protected AlternateImageDecodingTask mTask;

    /**
     * Returning true consumes every touch, so the page itself never scrolls or receives clicks;
     * only the gesture detector sees the events.
     */
    private View.OnTouchListener mWebViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            gestureDetectorOnTouchEvent(event);
            return true;
        }
    };

    private WebViewClient mWebViewClient = new WebViewClient() {

        // A failed load hides the view instead of showing the WebView's error page; it stays in
        // the layout, only invisible.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            view.stopLoading();
            view.setVisibility(View.INVISIBLE);
        }

        // Returning false lets the WebView load each navigation in place.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            return false;
        }
    };

    // links opened in a new window are handed to an external viewer
    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        // Called because addWebView enables multiple windows. The new WebView is handed back
        // through the transport in resultMsg, and sendToTarget completes the handshake. It is
        // never added to the layout; it only captures the first URL, which its client redirects to
        // an outside viewer. Returning true reports that a window was supplied.
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            WebView newWebView = new WebView(getContext());

            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getContext().startActivity(intent);
                    return true;
                }
            });
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }
    };

    public WebZoneView(Context context) {
        super(context);
    }

    /**
     * Returns null when there is no entry or it is another type; instanceof alone already rejects
     * null.
     */
    protected WebViewVO getWebViewData() {
        return getData() != null && getData() instanceof WebViewVO ? (WebViewVO) getData() : null;
    }

    @Override
    public void configure(IEntry data, FrameVO frame) {
        // super.configure must run first, because addWebView reads the entry it stores.
        super.configure(data, frame);
        addWebView();
    }

    @Override
    public void clear() {
        super.clear();
        if (mWebView != null) {
            // The client is detached before destroy, so late callbacks from the dying view no
            // longer reach mWebViewClient.
            mWebView.setWebViewClient(null);
            removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
        if (mTask != null) {
            // Cancelling with interruption makes doInBackground skip or discard its bitmap, and
            // onPostExecute is not called for a cancelled task.
            mTask.cancel(true);
            mTask = null;
        }
        if (mAlternateImage != null) {
            mAlternateImage.setImageBitmap(null);
            removeView(mAlternateImage);
            // Removes the click handler that showAlternateImageIfApplicable sets on the zone for
            // external pages.
            setOnClickListener(null);
        }
    }

    protected void addWebView() {
        if (mWebView == null) {
            mWebView = new WebView(getContext());
        }

        LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Index 0 puts the page beneath children added later, such as the icon or the alternate
        // image.
        addView(mWebView, 0, layout);

        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // setMediaPlaybackRequiresUserGesture exists from API 17 on; turning it off lets page
        // media start without a tap.
        if (Build.VERSION.SDK_INT >= 17 /* Build.VERSION_CODES.JELLY_BEAN_MR1 */)
            mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mWebView.setInitialScale(100);
        // Interactive zones keep the WebView's own touch handling, so the page can be scrolled and
        // clicked.
        if (!getWebViewData().interactive) {
            mWebView.setOnTouchListener(mWebViewTouchListener);
        }

        String url = getUrl();

        mWebView.loadUrl(url);
        mWebView.requestFocus();
    }

    protected String getUrl() {
        String url = getWebViewData().url;
        if (!getWebViewData().external) {
            // if index.html does not exists then directly load url, otherwise
            // will load file index.html
            File indexFile = new File(url + "/index.html");
            if (indexFile.exists()) {
                url = "file://" + indexFile.getAbsolutePath();
            }
        }

        return url;
    }

    protected void showAlternateImageIfApplicable() {

        // External pages get a fixed drawable only while a network is connected. Local pages get
        // their own alt.png, if one exists.
        if (getWebViewData().external) {
            // when connected, display an alternate image that opens the page in the internal browser
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                setupAlternateImage();
                mAlternateImage.setImageResource(ResourcesUtil.getResId(getContext(), "webview_alternate_image", ResourcesUtil.Type.DRAWABLE));
                // The listener is set on the zone itself, not on the image, so a tap anywhere in
                // the zone opens the internal browser.
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openInternalBrowser();
                    }
                });
            }
        } else {
            // if no alt.png, then we don't set an image
            String alternateImagePath = getAlternateImagePath();
            if (alternateImagePath != null) {
                setupAlternateImage();
                decodeAlternateImageAsync(alternateImagePath);
            }
        }
    }

    /**
     * Added last, so it draws above the web view, centred at the top. The margin of 10 is in
     * pixels, not dp.
     */
    protected void setupAlternateImage() {
        if (mAlternateImage == null) {
            mAlternateImage = new ImageView(getContext());
        }

        LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layout.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        layout.topMargin = 10;
        addView(mAlternateImage, layout);
    }

    protected void decodeAlternateImageAsync(String path) {
        // cancels any ongoing decoding
        if (mTask != null)
            mTask.cancel(true);

        mTask = new AlternateImageDecodingTask();

        mTask.execute(path);
    }

    /**
     * Returns the absolute path of alt.png inside the local content folder. Returns null for
     * external pages or when the file is missing.
     */
    protected String getAlternateImagePath() {
        // here we look up for a file called alt.png in the PageElement that is an iframe with a internal path
        String url = getWebViewData().url;
        if (!getWebViewData().external) {
            File indexFile = new File(url + "/alt.png");
            if (indexFile.exists()) {
                return indexFile.getAbsolutePath();
            }
        }

        return null;
    }

    /**
     * Decodes the bitmap on a background thread, then sets it on the UI thread in onPostExecute.
     */
    private class AlternateImageDecodingTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            if (isCancelled())
                return null;

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Uses the zone's sample rate, which defaults to 1 (full size). A rate of 2 halves
            // each dimension, leaving a quarter of the pixels.
            options.inSampleSize = getSampleRate();
            String path = params[0];
            if (path == null) {
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);

            // Checked again after decoding, because the decode itself is not interrupted. A bitmap
            // decoded after cancellation is recycled to free its memory at once.
            if (isCancelled()) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                return null;
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A failed decode yields null, which leaves the image empty.
            mAlternateImage.setImageBitmap(bitmap);
        }
    }

    /**
     * Passes the same address getUrl computes, under the extra "url", so local content opens its
     * index.html there too.
     */
    protected void openInternalBrowser() {
        Intent i = new Intent(getContext(), WebViewActivity.class);
        i.putExtra("url", getUrl());
        getContext().startActivity(i);
    }

    @Override
    protected int getDoubleIconResources() {
        return ResourcesUtil.getResId(getContext(), "swipe_icon_double", ResourcesUtil.Type.DRAWABLE);
    }

    @Override
    protected int getNormalIconResources() {
        return ResourcesUtil.getResId(getContext(), "swipe_icon", ResourcesUtil.Type.DRAWABLE);
    }

    /**
     * onSingleTapConfirmed fires only after a double tap has been ruled out, so a double tap posts
     * only PageDoubleTapEvent.
     */
    private class WebZoneViewGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            EventBus.getDefault().post(new PageDoubleTapEvent(e, WebZoneView.this));
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            EventBus.getDefault().post(new PageSingleTapEvent(e, WebZoneView.this));
            return true;
        }
    }

    /**
     * The base class lays the icon out at the origin and records mIconSize; this then moves it to
     * the bottom right. For an 800x600 zone with a 48x48 icon, that gives x 752, y 552.
     */
    @Override
    protected void layoutIcon(int measuredWidth, int measuredHeight) {
        super.layoutIcon(measuredWidth, measuredHeight);
        // place the icon in the bottom right corner
        if (mIconView != null) {
            mIconView.setX(measuredWidth - mIconSize.x);
            mIconView.setY(measuredHeight - mIconSize.y);
        }
    }

    /**
     * The base configure calls this to build its detector, so taps on non-interactive pages post
     * events.
     */
    @Override
    protected GestureDetector.OnGestureListener instantiateGestureListener() {
        return new WebZoneViewGestureListener();
    }
}
