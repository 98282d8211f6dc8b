/*
 * Builds an info dialog whose body is generated from an XML string that a subclass supplies, along
 * with the device identifier and the white-label and configuration flags. onCreateView lets the
 * base class inflate the layout, shows the device ID label (a long press copies the ID), and hides
 * the send overlay. Then, only for an application configuration, it sets up the footer and walks
 * the XML with a pull parser, turning each recognised start tag into a view followed by a spacer.
 * Closing with closeOthers also posts an InfoScreenCloseEvent on the default EventBus.
 */
package com.brisanor.android.cmn.ui.dialogs;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.brisanor.android.cmn.events.InfoScreenCloseEvent;
import com.brisanor.android.cmn.ui.InfoScreenActionButton;
import com.brisanor.android.cmn.utils.ResourcesUtil;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class BaseInfoScreenDialogFragment extends BaseDialogFragment {
	/**
	 * Tag codes that getActualTag tests, in this order; a start tag has only one name, so at most
	 * one code matches.
	 */
	private int[] tags = { H1, H2, HR, WEB_PAGE, EMAIL, PHONE };
	protected RelativeLayout mSendOverlay;
	
    /**
     * Returned for any parser event that is not one of the known start tags; the switch in
     * onCreateView has no case for it, so nothing is added.
     */
    private static final int NONE = -1;
    private static final int H1 = 1;
    private static final int H2 = 2;
    private static final int HR = 3;
    private static final int WEB_PAGE = 4;
    private static final int EMAIL = 5;
    private static final int PHONE = 6;
    
    /**
     * A null namespace makes require skip the namespace comparison, and attributes are looked up
     * by plain name, which fits the parser running with namespace processing off.
     */
    private static final String ns = null;
    
    public static final String DEVICE_ID_CLIPBOARD_KEY = "device_id_clipboard_key"; 
    
    @Override
	public void close(boolean closeOthers) {
		super.close(closeOthers);
		
		// Other screens listening for InfoScreenCloseEvent are told to close only when closeOthers
		// is true; a plain close just closes this dialog.
		if (closeOthers) {
			EventBus.getDefault().post(new InfoScreenCloseEvent());
		}
	}
	
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// getDialog() is null when the fragment is embedded instead of shown as a dialog, and the
		// background is set only if the drawable lookup by name returns something.
		if (getDialog() != null) {

			Object bgWhite = ResourcesUtil.getResource(getContext(), "white_dialog_background", ResourcesUtil.Type.DRAWABLE); 
			if (bgWhite != null) {
			    getDialog().getWindow().setBackgroundDrawable((Drawable) bgWhite);
			}
		}
	}
	
	@Override
	protected int getLayoutResId() {
		return ResourcesUtil.getResId(getContext(), "info_screen_dialog_layout", ResourcesUtil.Type.LAYOUT);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);

       final LinearLayout contentLayout = (LinearLayout) result.findViewById(ResourcesUtil.getResId(getContext(), "info_screen_content_layout", ResourcesUtil.Type.ID));
       TextView deviceIdTextView = (TextView) result.findViewById(ResourcesUtil.getResId(getContext(), "info_screen_device_id", ResourcesUtil.Type.ID));
       // The "Device ID: " prefix is what getDeviceID later splits off, so the two must change
       // together.
       deviceIdTextView.setText("Device ID: " + getDeviceIdentifier());
       deviceIdTextView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The ID is parsed back out of the label text rather than asked for again from
            // getDeviceIdentifier.
            String id = getDeviceID(((TextView) v).getText().toString());
            copyToClipboard(DEVICE_ID_CLIPBOARD_KEY, id);
            return true;
        }});
       mSendOverlay = (RelativeLayout) result.findViewById(ResourcesUtil.getResId(getContext(), "send_overlay", ResourcesUtil.Type.ID));
       // The overlay starts hidden on every view creation; subclasses call showSendOverlay to
       // reveal it.
       hideSendOverlay();
       
       // Outside an application configuration the dialog keeps only the device ID and overlay,
       // with no footer handling and no XML content.
       if (!isApplicationConfiguration()) {
    	   return result;
       }
       
    
       TextView footerLayout = (TextView) result.findViewById(ResourcesUtil.getResId(getContext(), "info_screen_footer_layout", ResourcesUtil.Type.ID));
       if (footerLayout != null) {
	       // White-labeled builds hide the footer; otherwise tapping it opens the vendor site in a
	       // browser.
	       if (isWhiteLabeled()) {
	    	   footerLayout.setVisibility(View.GONE);
	       } else {
	    	   footerLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW);
			        i.setData(Uri.parse("http://www.vendor.example/"));
			        startActivity(i);
				}
			}); 
	       }	       
       }
       
       String xml = getInfoXML();

       // A null XML string or malformed markup throws inside this block, and the catch stops
       // parsing, but views added before the failure stay and the dialog is still returned.
       try {
			XmlPullParser parser = Xml.newPullParser();
	        InputStream stream = new ByteArrayInputStream(xml.getBytes());
		    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	        // A null encoding lets the parser detect it, although the bytes come from getBytes
	        // with the platform default charset.
	        parser.setInput(stream, null);
	        // The text and button builders call nextText, which moves the parser to the element's
	        // end tag, so the loop resumes after the whole element instead of seeing its text
	        // again.
	        while (parser.next() != XmlPullParser.END_DOCUMENT) {
	            View view = null;
	            switch (getActualTag(parser)) {
	                case H1 : view = populateH1Label(parser); break;
	                case H2 : view = populateH2Label(parser); break;
	                case HR : view = populateHorizontalRule();
	                    break;
	                case WEB_PAGE : view = populateWebpageButton(parser); break;
	                case EMAIL : view = populateEmailButton(parser); break;
	                case PHONE : view = populatePhoneButton(parser); break;
	            }
	            
	            // Every generated view gets a spacer after it, including the last one.
	            if (view != null) {
	                contentLayout.addView(view);
	                contentLayout.addView(populateVerticalGap());
	            }
	        }    	
	        
	        stream.close();
       } catch (Exception e) {
           e.printStackTrace();
       }
       
       return result;
    }
    
    protected void hideSendOverlay() {
    	mSendOverlay.setVisibility(View.GONE);
    }
    
    protected void showSendOverlay() {
    	mSendOverlay.setVisibility(View.VISIBLE);
    }
    
    /**
     * Each known tag is tested and the last match wins. Non-START_TAG events fail every test, so
     * they yield NONE. For example, "<h2>" matches only H2, giving 2.
     */
    protected int getActualTag(XmlPullParser parser) {
        int result = NONE;
        for (int tag : tags) {
            boolean isTag = getTag(parser, tag);
            if (isTag) {
                result = tag;
            }    	
        }
        
        return result;
    }
    
    /**
     * Maps a tag code to its element name; require compares names case-sensitively, so "H1" does
     * not match. An unknown code gives false.
     */
    protected boolean getTag(XmlPullParser parser, int tag) {
    	boolean result = false;
    	switch (tag) {
	    	case H1 : result = checkTag(parser, "h1"); break;
	    	case H2 : result = checkTag(parser, "h2"); break;
	    	case HR : result = checkTag(parser, "hr"); break;
	    	case WEB_PAGE : result = checkTag(parser, "webpage"); break;
	    	case EMAIL : result = checkTag(parser, "email"); break;
	    	case PHONE : result = checkTag(parser, "phone"); break;
    	}
    	
    	return result;
    }
    
    /**
     * require throws on a wrong event type or name, and here any exception simply means "no
     * match".
     */
    protected boolean checkTag(XmlPullParser parser, String tag) {
        try {
			parser.require(XmlPullParser.START_TAG, ns, tag);
			return true;
		} catch (Exception e) {
			return false;
		}  
    }
    
    /**
     * The style is passed both as the default style and as the text appearance. If reading the
     * text fails, the label stays empty but is still returned and added.
     */
    protected View populateH1Label(XmlPullParser parser) {
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView h1 = new TextView(getActivity(), null , ResourcesUtil.getResId(getContext(), "DialogH1Text", ResourcesUtil.Type.STYLE));
        h1.setTextAppearance(getActivity(), ResourcesUtil.getResId(getContext(), "DialogH1Text", ResourcesUtil.Type.STYLE));
        h1.setLayoutParams(lparams);
        
        try {
            h1.setText(parser.nextText());
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return h1;
    }
    
    /**
     * Same as populateH1Label but with the DialogH2Text style.
     */
    protected View populateH2Label(XmlPullParser parser) {
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView h2 = new TextView(getActivity(), null , ResourcesUtil.getResId(getContext(), "DialogH2Text", ResourcesUtil.Type.STYLE));
        h2.setTextAppearance(getActivity(), ResourcesUtil.getResId(getContext(), "DialogH2Text", ResourcesUtil.Type.STYLE));
        h2.setLayoutParams(lparams);
        
        try {
            h2.setText(parser.nextText());
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return h2;

    }
    
    /**
     * Reads nothing from the parser; any text or end tag inside an "hr" element is seen later by
     * the loop and matches no tag. Height and colour come from resources looked up by name.
     */
    protected View populateHorizontalRule() {
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        		getResources().getDimensionPixelSize(
						ResourcesUtil.getResId(
										getContext(), "info_screen_horizontal_rule_height", 
										ResourcesUtil.Type.DIMENSION)
				));
    	RelativeLayout result = new RelativeLayout(getActivity());
    	result.setBackgroundColor(ContextCompat.getColor(getContext(), ResourcesUtil.getResId(getContext(), "info_screen_horizontal_rule_color", ResourcesUtil.Type.COLOR)));
    	result.setLayoutParams(lparams);
    	
        return result;
    }
    
    /**
     * Empty, uncoloured view whose height is the button-group gap dimension; it is added after
     * every content view.
     */
    protected View populateVerticalGap() {
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        		getResources().getDimensionPixelSize(
						ResourcesUtil.getResId(
										getContext(), "info_screen_buttons_group_vertical_gap", 
										ResourcesUtil.Type.DIMENSION)
				));
    	RelativeLayout result = new RelativeLayout(getActivity());
    	result.setLayoutParams(lparams);
    	
        return result;
    }

    /**
     * The attribute must be read before nextText, because afterwards the parser sits on the end
     * tag, where attributes are not available.
     */
    protected View populatePhoneButton(XmlPullParser parser) {
    	InfoScreenActionButton button = new InfoScreenActionButton(getActivity(), null, 0);
    	button.setIcon(ResourcesUtil.getResId(getContext(), "ic_phone", ResourcesUtil.Type.DRAWABLE));
    	button.setLayoutParams(getButtonLayout());
        final String number = parser.getAttributeValue(ns, "number");
        try {
            button.setText(parser.nextText());
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // fromParts encodes the number as the scheme-specific part of a "tel" URI, so
                // characters such as "#" are escaped instead of being read as a fragment.
                i.setData(Uri.fromParts("tel", number, null));
                startActivity(i);
            }
        });
        
        return button;
    }
    
    protected View populateEmailButton(XmlPullParser parser)  {
    	InfoScreenActionButton button = new InfoScreenActionButton(getActivity(), null, 0);
    	button.setIcon(ResourcesUtil.getResId(getContext(), "ic_mail", ResourcesUtil.Type.DRAWABLE));
    	button.setLayoutParams(getButtonLayout());
        // Read before nextText for the same reason as in populatePhoneButton.
        final String to = parser.getAttributeValue(ns, "to");
        try {
            button.setText(parser.nextText());
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a "mailto" URI offers only apps that handle that scheme.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
                startActivity(emailIntent);
            }
        });
        
        return button;
    }
    
    protected View populateWebpageButton(XmlPullParser parser) {
    	InfoScreenActionButton button = new InfoScreenActionButton(getActivity(), null, 0);
    	button.setIcon(ResourcesUtil.getResId(getContext(), "ic_web", ResourcesUtil.Type.DRAWABLE));
    	button.setLayoutParams(getButtonLayout());
        // Read before nextText; the tap is handled by openBrowserFromURL, which subclasses can
        // override.
        final String url = parser.getAttributeValue(ns, "url");
        try {
            button.setText(parser.nextText());
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBrowserFromURL(url);
            }
        });
        
        return button;
    }
    
    /**
     * A fresh params object on each call, full width and wrap-content height, so no two buttons
     * share one.
     */
    protected RelativeLayout.LayoutParams getButtonLayout() {
        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        return lparams;	
    }
    
    /**
     * Parses the string as given and starts a VIEW activity for it.
     */
    protected void openBrowserFromURL(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);    	
    }
    
    /**
     * Subclass hooks: the content markup, the identifier shown in the label, and the flags that
     * control the footer and whether content is built.
     */
    protected abstract String getInfoXML();
    protected abstract String getDeviceIdentifier();
    protected abstract boolean isWhiteLabeled();
    protected abstract boolean isApplicationConfiguration();
    
    // Takes the identifier part of the "Device ID: ..." label text.
    private String getDeviceID(String text) {
        // "Device ID: ab12" splits into "Device ID" and " ab12", giving "ab12". Anything after a
        // second colon is dropped, and text without a colon has no second piece.
        String[] data = text.split(":");
        return data[1].trim();
    }
	   
    private void copyToClipboard(String label, String text) {
        // Puts the text on the clipboard as plain text under the given label and confirms it with
        // a short toast.
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);         
        Toast.makeText(getActivity(), "Device identifier copied to clipboard.", Toast.LENGTH_SHORT).show();
    }
}
