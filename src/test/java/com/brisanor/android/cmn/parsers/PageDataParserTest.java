/*
 * Checks that PageDataParser turns one page's XML into a PageDataVO holding the page frame size,
 * the background images and the interactive elements. Interactive elements are grouped into one
 * zone list per element kind. Each test builds its XML inline and reads it through the parse
 * helper from an in-memory UTF-8 stream. The tests cover relative paths resolved against BASE,
 * defaults for missing or unparsable attributes, and a null result for a broken or non-page
 * document.
 */
package com.brisanor.android.cmn.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brisanor.android.cmn.models.interactivity.GalleryVO;
import com.brisanor.android.cmn.models.interactivity.HyperLinkVO;
import com.brisanor.android.cmn.models.interactivity.PageLinkVO;
import com.brisanor.android.cmn.models.interactivity.SoundVO;
import com.brisanor.android.cmn.models.interactivity.VideoVO;
import com.brisanor.android.cmn.models.publication.PageDataVO;
import com.brisanor.android.cmn.models.publication.ScopeVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PageDataParserTest {

    /**
     * Prefix the tests expect on every relative src; the external video URL in the first test
     * stays unprefixed.
     */
    private static final String BASE = "/data/pub/";

    /**
     * The cast lets null through unchanged, so a parser that returns null for bad input can be
     * checked with assertNull.
     */
    private static PageDataVO parse(String xml) {
        return (PageDataVO) new PageDataParser(BASE).parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsTheFrameImagesAndOneZoneListPerKindWithAbsolutePaths() {
        // Five interactive elements of four kinds: the two videos must share one zone list, and
        // stories is not a zone kind.
        PageDataVO page = parse("<page width=\"768\" height=\"1024\">"
                + "<image src=\"pages/p.jpg\" x=\"0\" y=\"10\" width=\"768\" height=\"1000\"/>"
                + "<stories><story/></stories>"
                + "<hyperlink uid=\"1\" zOrder=\"2\" title=\"Site\" icon=\"true\" x=\"5\" y=\"6\" width=\"70\" height=\"80\""
                + " url=\"https://example.org\" target=\"external\"/>"
                + "<video uid=\"2\" src=\"media/v.mp4\" onStage=\"true\"/>"
                + "<video uid=\"3\" src=\"https://www.youtube.com/watch?v=x\" external=\"true\"/>"
                + "<gallery uid=\"4\"><image src=\"g/1.jpg\" description=\"One\"/><image src=\"g/2.jpg\"/></gallery>"
                + "<sound uid=\"5\" src=\"media/s.wav\" scope=\"page range\" from=\"2\" to=\"3\"/>"
                + "</page>");

        assertEquals(768, page.frameVO.width);
        assertEquals(1024, page.frameVO.height);
        assertEquals(BASE + "pages/p.jpg", page.images.get(0).src);
        assertEquals(10, page.images.get(0).frameVO.y);
        // Four lists, one per kind; stories adds none.
        assertEquals(4, page.zones.size());

        // Zones are expected in the order hyperlink, video, sound, gallery (indexes 0 to 3), even
        // though the gallery comes before the sound in the XML.
        HyperLinkVO link = (HyperLinkVO) page.zones.get(0).get(0);
        assertEquals("https://example.org", link.url);
        assertEquals(2, link.zOrder);
        assertTrue(link.icon);
        assertEquals(80, link.getFrameVO().height);
        assertEquals(2, page.zones.get(1).size());
        assertEquals(BASE + "media/v.mp4", ((VideoVO) page.zones.get(1).get(0)).src);
        // This video is marked external, and its absolute URL is expected back without BASE in
        // front.
        assertEquals("https://www.youtube.com/watch?v=x", ((VideoVO) page.zones.get(1).get(1)).src);
        GalleryVO gallery = (GalleryVO) page.zones.get(3).get(0);
        assertEquals(BASE + "g/2.jpg", gallery.images.get(1).src);
        assertEquals("One", gallery.images.get(0).description);
        // The scope text "page range" must map to PAGE_RANGE, with from and to read as numbers.
        ScopeVO scope = ((SoundVO) page.zones.get(2).get(0)).scopeVO;
        assertEquals(ScopeVO.Type.PAGE_RANGE, scope.type);
        assertEquals(3, scope.to);
    }

    @Test
    public void missingOrBadAttributesReadAsDefaults() {
        // width "wide" does not parse and height is absent, icon "yes" is not "true", and value
        // "x" is not a number.
        PageDataVO page = parse("<page width=\"wide\"><pagelink value=\"x\" icon=\"yes\"/><sound/></page>");

        assertEquals(0, page.frameVO.width);
        assertEquals(0, page.frameVO.height);
        // With no image elements the list stays null rather than empty.
        assertNull(page.images);
        PageLinkVO pageLink = (PageLinkVO) page.zones.get(0).get(0);
        assertEquals(0, pageLink.value);
        assertFalse(pageLink.icon);
        assertNull(pageLink.title);
        assertEquals(0, pageLink.getFrameVO().width);
        // A sound with no attributes gets a null src, not BASE followed by anything, and a scope
        // of type NONE.
        SoundVO sound = (SoundVO) page.zones.get(1).get(0);
        assertNull(sound.src);
        assertEquals(ScopeVO.Type.NONE, sound.scopeVO.type);
    }

    @Test
    public void aBrokenFileOrAnotherDocumentGivesNoPageData() {
        // An unclosed document and a root element other than page both give null instead of
        // throwing.
        assertNull(parse("<page width=\"768\"><image src=\"a.jpg\">"));
        assertNull(parse("<publication/>"));
    }
}
