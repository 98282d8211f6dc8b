/*
 * Turns a page's XML into a PageDataVO with a pull parser. parse positions the parser on the root
 * element and hands it to readPage, which walks the root's children and dispatches on each tag
 * name, case ignored. Each branch reads its attributes while the parser is still on the start tag,
 * through the shared helpers readElement, readFrame, readInt, readBoolean and readPath. It then
 * has to leave the parser on that child's end tag, through skip for leaf elements or readImages
 * for elements with image children, so that the loop's next step lands on the following sibling.
 * Once the root closes, each kind's list is appended to zones in a fixed order.
 */
package com.brisanor.android.cmn.parsers;

import com.brisanor.android.cmn.models.interactivity.AttachedDocumentVO;
import com.brisanor.android.cmn.models.interactivity.GalleryVO;
import com.brisanor.android.cmn.models.interactivity.HyperLinkVO;
import com.brisanor.android.cmn.models.interactivity.ImageSequenceVO;
import com.brisanor.android.cmn.models.interactivity.PageElementVO;
import com.brisanor.android.cmn.models.interactivity.PageLinkVO;
import com.brisanor.android.cmn.models.interactivity.ScrollViewVO;
import com.brisanor.android.cmn.models.interactivity.SoundVO;
import com.brisanor.android.cmn.models.interactivity.VideoVO;
import com.brisanor.android.cmn.models.interactivity.WebViewVO;
import com.brisanor.android.cmn.models.publication.ContentSizeVO;
import com.brisanor.android.cmn.models.publication.ContentVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.models.publication.ImageVO;
import com.brisanor.android.cmn.models.publication.PageDataVO;
import com.brisanor.android.cmn.models.publication.ScopeVO;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a page's data file: the page size, its images and its interactive elements.
 * <pre>
 * &lt;page width="768" height="1024"&gt;
 *   &lt;image src="pages/p0.jpg" x="0" y="0" width="768" height="1024" description=""/&gt;
 *   &lt;hyperlink uid="1" id="1" zOrder="1" title="" icon="true" interactive="true"
 *              x="0" y="0" width="100" height="50" url="https://..." target="external"/&gt;
 *   &lt;pagelink ... value="2" target=""/&gt;
 *   &lt;video ... src="media/v.mp4" external="false" onStage="true" loop="false" autoplay="false" exclusivePlayback="true"/&gt;
 *   &lt;sound ... src="media/s.wav" external="false" loop="false" autoplay="false" exclusivePlayback="true"
 *          scope="page range" from="0" to="1" category=""/&gt;
 *   &lt;gallery ... onStage="true" direction="horizontal"&gt;&lt;image src="..." description="..."/&gt;...&lt;/gallery&gt;
 *   &lt;imagesequence ... onStage="true" continuous="true" initialIndex="0" direction="horizontal"
 *                  accelerometerEnabled="false"&gt;&lt;image src="..."/&gt;...&lt;/imagesequence&gt;
 *   &lt;webview ... url="web/w1" external="false"/&gt;
 *   &lt;attacheddocument ... src="docs/a.pdf"/&gt;
 *   &lt;scrollview ... scrollsHorizontally="true" scrollsVertically="false" bounces="true"
 *               contentWidth="2000" contentHeight="400"&gt;&lt;image src="..."/&gt;&lt;/scrollview&gt;
 * &lt;/page&gt;
 * </pre>
 * A missing or malformed number reads as 0, a boolean is true only for "true", a missing text is
 * null. File paths (src, and url of a web zone) are relative to the publication folder and are
 * made absolute, except for external media. Unknown elements are skipped. Each kind of element
 * forms one list of PageDataVO.zones.
 */
public class PageDataParser extends BaseParser implements IParser {

    /**
     * A null namespace makes every attribute lookup match plain, unprefixed names.
     */
    private static final String ns = null;

    private static final String PAGE = "page";
    private static final String IMAGE = "image";

    /**
     * Joined to relative paths by plain concatenation, so it needs its trailing separator:
     * "/data/pub/" with "pages/p0.jpg" gives "/data/pub/pages/p0.jpg".
     */
    private final String mBasePath;

    public PageDataParser(String aBasePath) {
        mBasePath = aBasePath;
    }

    /**
     * Returns null when the document is not a well-formed page; the stream is always closed.
     */
    @Override
    public IEntry parse(InputStream aStream) {
        PageDataVO entry = null;
        try {
            XmlPullParser parser = this.getParser();
            parser.setInput(aStream, null);
            // Moves past the prolog and any whitespace or comments to the root start tag; any
            // other content there throws, which makes parse return null.
            parser.nextTag();
            entry = this.readPage(parser);
        } catch (XmlPullParserException e) {
            this.showLog("Parse Exception " + e.toString());
        } catch (IOException e) {
            this.showLog("Parse Exception " + e.toString());
        } finally {
            try {
                aStream.close();
            } catch (IOException e) {
                this.showLog("Parse Exception " + e.toString());
            }
        }
        return entry;
    }

    // <PAGE>
    protected PageDataVO readPage(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, PAGE);
        PageDataVO entry = new PageDataVO();
        // The root's own width and height become the page frame, with its origin at 0,0.
        entry.frameVO = new FrameVO(0, 0, readInt(parser, "width"), readInt(parser, "height"));
        // Stops only on the page's own end tag, because every branch consumes its child's end tag.
        // A file that ends early makes next throw, so parse returns null instead of a partial
        // page.
        while (next(parser) != XmlPullParser.END_TAG) {
            // Text and whitespace between children are ignored.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase(IMAGE)) {
                // readImage skips its own element, so nothing follows here.
                entry.images = add(entry.images, readImage(parser));
            } else if (name.equalsIgnoreCase("hyperlink")) {
                // The zeros and nulls passed to the constructor are overwritten at once by
                // readElement.
                HyperLinkVO vo = readElement(parser, new HyperLinkVO(0, 0, 0, null, false, false));
                vo.frameVO = readFrame(parser);
                vo.url = parser.getAttributeValue(ns, "url");
                vo.target = parser.getAttributeValue(ns, "target");
                entry.hyperLinks = add(entry.hyperLinks, vo);
                // Attributes can only be read on the start tag, so skip comes last; it leaves the
                // parser on this element's end tag for the loop to continue.
                skip(parser);
            } else if (name.equalsIgnoreCase("pagelink")) {
                PageLinkVO vo = readElement(parser, new PageLinkVO(0, 0, 0, null, false, false));
                vo.frameVO = readFrame(parser);
                vo.value = readInt(parser, "value");
                vo.target = parser.getAttributeValue(ns, "target");
                entry.pageLinks = add(entry.pageLinks, vo);
                skip(parser);
            } else if (name.equalsIgnoreCase("video")) {
                VideoVO vo = readElement(parser, new VideoVO(0, 0, 0, null, false, false));
                vo.frameVO = readFrame(parser);
                vo.external = readBoolean(parser, "external");
                // external is read first because readPath leaves the path untouched when it is
                // true.
                vo.src = readPath(parser, "src", vo.external);
                vo.onStage = readBoolean(parser, "onStage");
                vo.loop = readBoolean(parser, "loop");
                vo.autoplay = readBoolean(parser, "autoplay");
                vo.exclusivePlayback = readBoolean(parser, "exclusivePlayback");
                entry.videos = add(entry.videos, vo);
                skip(parser);
            } else if (name.equalsIgnoreCase("sound")) {
                SoundVO vo = readElement(parser, new SoundVO(0, 0, 0, null, false, false));
                vo.frameVO = readFrame(parser);
                vo.external = readBoolean(parser, "external");
                vo.src = readPath(parser, "src", vo.external);
                vo.loop = readBoolean(parser, "loop");
                vo.autoplay = readBoolean(parser, "autoplay");
                vo.exclusivePlayback = readBoolean(parser, "exclusivePlayback");
                vo.scopeVO = readScope(parser);
                entry.sounds = add(entry.sounds, vo);
                skip(parser);
            } else if (name.equalsIgnoreCase("gallery")) {
                GalleryVO vo = readElement(parser, new GalleryVO(0, 0, 0, null, false, false));
                vo.frameVO = readFrame(parser);
                vo.onStage = readBoolean(parser, "onStage");
                vo.direction = parser.getAttributeValue(ns, "direction");
                // readImages reads up to the gallery's end tag itself, so no skip follows; adding
                // one would swallow the next sibling.
                vo.images = readImages(parser);
                entry.galleries = add(entry.galleries, vo);
            } else if (name.equalsIgnoreCase("imagesequence")) {
                ImageSequenceVO vo = readElement(parser, new ImageSequenceVO(0, 0, 0, null, false, false));
                vo.frameVO = readFrame(parser);
                vo.onStage = readBoolean(parser, "onStage");
                vo.continuous = readBoolean(parser, "continuous");
                vo.initialIndex = readInt(parser, "initialIndex");
                vo.direction = parser.getAttributeValue(ns, "direction");
                vo.accelerometerEnabled = readBoolean(parser, "accelerometerEnabled");
                vo.images = readImages(parser);
                entry.imageSequences = add(entry.imageSequences, vo);
            } else if (name.equalsIgnoreCase("webview")) {
                WebViewVO vo = readElement(parser, new WebViewVO(0, 0, 0, null, false, false));
                vo.frameVO = readFrame(parser);
                vo.external = readBoolean(parser, "external");
                // A local web zone's url is a folder path and is made absolute like src: "web/w1"
                // becomes the base path plus "web/w1".
                vo.url = readPath(parser, "url", vo.external);
                entry.webViews = add(entry.webViews, vo);
                skip(parser);
            } else if (name.equalsIgnoreCase("attacheddocument")) {
                AttachedDocumentVO vo = readElement(parser, new AttachedDocumentVO(0, 0, 0, null, false, false));
                vo.frameVO = readFrame(parser);
                // Attached documents are always made absolute, as there is no external attribute
                // here.
                vo.src = readPath(parser, "src", false);
                entry.attachedDocuments = add(entry.attachedDocuments, vo);
                skip(parser);
            } else if (name.equalsIgnoreCase("scrollview")) {
                ScrollViewVO vo = readElement(parser, new ScrollViewVO(0, 0, 0, null, false, false));
                vo.frameVO = readFrame(parser);
                vo.scrollsHorizontally = readBoolean(parser, "scrollsHorizontally");
                vo.scrollsVertically = readBoolean(parser, "scrollsVertically");
                vo.bounces = readBoolean(parser, "bounces");
                vo.contentSizeVO = new ContentSizeVO(readInt(parser, "contentWidth"), readInt(parser, "contentHeight"));
                ArrayList<ImageVO> images = readImages(parser);
                // readImages returns either null or a list with at least one image, so get(0)
                // exists; only the first image becomes the scroll content.
                if (images != null) {
                    vo.contentVO = new ContentVO(images.get(0));
                }
                entry.scrollViews = add(entry.scrollViews, vo);
            } else {
                skip(parser);
            }
        }
        // Confirms the loop stopped on the closing page tag rather than another element's end.
        parser.require(XmlPullParser.END_TAG, ns, PAGE);

        // Kinds absent from the page add no list, so a position in zones does not by itself tell
        // which kind of element it holds.
        addZones(entry, entry.hyperLinks);
        addZones(entry, entry.pageLinks);
        addZones(entry, entry.videos);
        addZones(entry, entry.sounds);
        addZones(entry, entry.galleries);
        addZones(entry, entry.imageSequences);
        addZones(entry, entry.webViews);
        addZones(entry, entry.attachedDocuments);
        addZones(entry, entry.scrollViews);
        return entry;
    }

    // <IMAGE>
    protected ImageVO readImage(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The image's own x, y, width and height; width and height go to the ImageVO both
        // separately and inside the frame.
        FrameVO frameVO = readFrame(parser);
        ImageVO entry = new ImageVO(readPath(parser, "src", false), frameVO.width, frameVO.height,
                parser.getAttributeValue(ns, "description"), frameVO);
        skip(parser);
        return entry;
    }

    /**
     * Reads the <image> children of the current element up to its end tag; null when it has none.
     */
    protected ArrayList<ImageVO> readImages(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Stays null until the first image, so a container with no image children yields null
        // rather than an empty list.
        ArrayList<ImageVO> images = null;
        while (next(parser) != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equalsIgnoreCase(IMAGE)) {
                images = add(images, readImage(parser));
            } else {
                skip(parser);
            }
        }
        return images;
    }

    /**
     * Generic so that each branch gets its concrete type back to set the fields of its own kind.
     */
    protected <T extends PageElementVO> T readElement(XmlPullParser parser, T element) {
        element.uid = readInt(parser, "uid");
        element.id = readInt(parser, "id");
        element.zOrder = readInt(parser, "zOrder");
        element.title = parser.getAttributeValue(ns, "title");
        element.icon = readBoolean(parser, "icon");
        element.interactive = readBoolean(parser, "interactive");
        return element;
    }

    protected FrameVO readFrame(XmlPullParser parser) {
        return new FrameVO(readInt(parser, "x"), readInt(parser, "y"), readInt(parser, "width"), readInt(parser, "height"));
    }

    protected ScopeVO readScope(XmlPullParser parser) {
        String scope = parser.getAttributeValue(ns, "scope");
        // A missing scope attribute means NONE; any other value is resolved by ScopeVO.valueOf.
        ScopeVO.Type type = scope == null ? ScopeVO.Type.NONE : ScopeVO.valueOf(scope);
        // Only a page range reads from and to, and only a category reads category; for other types
        // those attributes are ignored.
        if (type == ScopeVO.Type.PAGE_RANGE) {
            return new ScopeVO(type, readInt(parser, "from"), readInt(parser, "to"));
        }
        if (type == ScopeVO.Type.CATEGORY) {
            return new ScopeVO(type, parser.getAttributeValue(ns, "category"));
        }
        return new ScopeVO(type);
    }

    /**
     * Surrounding spaces are trimmed, so " 12 " reads as 12. "12px" or a value beyond int range
     * throws NumberFormatException, which is logged and read as 0.
     */
    protected int readInt(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(ns, name);
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            this.showLog("Bad number " + name + "=" + value);
            return 0;
        }
    }

    protected boolean readBoolean(XmlPullParser parser, String name) {
        // Boolean.parseBoolean ignores case, so "TRUE" also reads as true; a missing attribute
        // reads as false.
        return Boolean.parseBoolean(parser.getAttributeValue(ns, name));
    }

    protected String readPath(XmlPullParser parser, String name, boolean external) {
        String value = parser.getAttributeValue(ns, name);
        // A missing attribute stays null instead of becoming the bare base path.
        if (value == null || external) {
            return value;
        }
        return mBasePath + value;
    }

    /**
     * Creates the list on first use, so a kind with no elements on the page leaves its field null.
     */
    private static <T> ArrayList<T> add(ArrayList<T> list, T entry) {
        if (list == null) {
            list = new ArrayList<T>();
        }
        list.add(entry);
        return list;
    }

    private static void addZones(PageDataVO entry, ArrayList<? extends IEntry> list) {
        if (list != null) {
            // Copied because an ArrayList of a specific element type is not an ArrayList<IEntry>;
            // the copy holds the same element objects as the typed list.
            entry.zones.add(new ArrayList<IEntry>(list));
        }
    }

    /**
     * Moves to the next event; a document that ends inside an element is an error.
     */
    private static int next(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Wraps parser.next so that every loop here throws on a truncated document rather than
        // looping past its end.
        int event = parser.next();
        if (event == XmlPullParser.END_DOCUMENT) {
            throw new XmlPullParserException("Unexpected end of document");
        }
        return event;
    }

    /**
     * Consumes the current element and its subtree, leaving the parser on its END_TAG.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must start on a start tag, or the depth count would not match any element.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts nesting until this element closes: for <gallery><image/></gallery> the depth goes
        // 1, 2 on image's start, 1 on its end, 0 on gallery's end, where the parser stops.
        int depth = 1;
        while (depth != 0) {
            switch (next(parser)) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
