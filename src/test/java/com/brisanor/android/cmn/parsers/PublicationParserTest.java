/*
 * Checks that FileManager.obtainPublicationVO reads a publication.xml found in a directory into
 * categories of pages and a list of topics. The file is written into a fresh temporary folder for
 * each test. Thumbnail and data paths are expected as that folder's path followed by the relative
 * path in the XML. Each page keeps a link back to its category, while a topic names its page by id
 * and its category by title.
 */
package com.brisanor.android.cmn.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brisanor.android.cmn.managers.FileManager;
import com.brisanor.android.cmn.models.publication.CategoryVO;
import com.brisanor.android.cmn.models.publication.PublicationVO;
import com.brisanor.android.cmn.models.publication.TopicVO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PublicationParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The returned path ends in "/", so base plus a relative path is a full file path;
     * publication.basePath must equal exactly this string.
     */
    private String writePublication(String xml) throws Exception {
        File dir = folder.newFolder();
        Files.write(new File(dir, "publication.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return dir.getAbsolutePath() + "/";
    }

    @Test
    public void readsCategoriesPagesAndTopicsWithAbsolutePaths() throws Exception {
        String base = writePublication("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<publication>\n"
                + " <categories>\n"
                + "  <category title=\"News\">\n"
                + "   <page id=\"1\" title=\"Cover\"><thumb vertical=\"t/1v.jpg\" horizontal=\"t/1h.jpg\"/>"
                + "<data vertical=\"d/1v.xml\" horizontal=\"d/1h.xml\"/></page>\n"
                + "   <page id=\"2\" title=\"Two\"><unknown><x/></unknown></page>\n"
                + "  </category>\n"
                + "  <category title=\"Sport\"><page id=\"3\" title=\"Three\"/></category>\n"
                + " </categories>\n"
                + " <topics><topic page=\"3\" title=\"Match\" category=\"Sport\"><thumb src=\"t/topic.jpg\"/></topic></topics>\n"
                + "</publication>");

        // Only the directory is passed, and the test writes only publication.xml, so the loader
        // must find that file name by itself.
        PublicationVO publication = FileManager.obtainPublicationVO(base);

        assertEquals(base, publication.basePath);
        assertEquals(2, publication.categories.size());
        // The category list holds a more general element type, so each entry needs a cast.
        CategoryVO news = (CategoryVO) publication.categories.get(0);
        assertEquals("News", news.title);
        assertEquals(2, news.pages.size());
        assertEquals(1, news.pages.get(0).id);
        assertEquals("Cover", news.pages.get(0).title);
        // The page must point back to the same CategoryVO instance that contains it.
        assertEquals(news, news.pages.get(0).categoryVO);
        assertEquals(base + "t/1v.jpg", news.pages.get(0).thumbVO.vertical);
        // Both orientations are prefixed, for data paths as well as thumbnails.
        assertEquals(base + "d/1h.xml", news.pages.get(0).dataPathVO.horizontal);
        // an unknown element is skipped whole; the page still parses, without paths
        assertNull(news.pages.get(1).dataPathVO.vertical);
        // A topic refers to its page by the number 3 and to its category by the title string, not
        // by objects.
        TopicVO topic = (TopicVO) publication.topics.get(0);
        assertEquals(3, topic.page);
        assertEquals("Sport", topic.category);
        assertEquals(base + "t/topic.jpg", topic.thumbVO.src);
    }
}
