/*
 * Builds a PublicationVO from a publication XML stream with the pull parser from BaseParser. parse
 * moves to the root element and calls readPublication, which hands categories to readCategories,
 * readCategory and readPage, and topics to readTopics and readTopic. Every reader requires its
 * start tag, loops until its own end tag and passes unknown elements to skip. Readers log pull and
 * I/O errors and return null, while a NumberFormatException from a numeric attribute passes up
 * through them to parse, which then returns null.
 */
package com.brisanor.android.cmn.parsers;

import com.brisanor.android.cmn.models.publication.CategoryVO;
import com.brisanor.android.cmn.models.publication.DataPathVO;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.models.publication.PublicationVO;
import com.brisanor.android.cmn.models.publication.ThumbVO;
import com.brisanor.android.cmn.models.publication.TopicVO;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PublicationParser extends BaseParser implements IParser {

	/**
	 * The base path of this parser instance.
	 */
	private String mBasePath;
	/**
	 * Null makes require skip the namespace check, comparing only event type and element name.
	 */
	private static final String ns = null;

	private static final String PUBLICATION = "publication";
	private static final String CATEGORIES = "categories";
	private static final String CATEGORY = "category";
	private static final String PAGE = "page";
	private static final String THUMB = "thumb";
	private static final String DATA = "data";
	private static final String TOPICS = "topics";
	private static final String TOPIC = "topic";

	/**
	 * Kept as given; readers join it to attribute values by plain concatenation, with no separator
	 * added.
	 */
	public PublicationParser(String aBasePath) {
		this.mBasePath = aBasePath;
	}

	@Override
	public IEntry parse(InputStream aStream) {
		PublicationVO entry = null;
		try {
			XmlPullParser parser = this.getParser();
			// A null encoding lets the parser detect the charset; nextTag then skips whitespace to
			// the root start tag, which readPublication requires to be publication.
			parser.setInput(aStream, null);
			parser.nextTag();
			entry = this.readPublication(parser);
		} catch (XmlPullParserException e) {
			this.showLog("Parse Exception " + e.toString());
		} catch (NumberFormatException e) {
			this.showLog("Parse Exception " + e.toString());
			entry = null;
		} catch (IOException e) {
			this.showLog("Parse Exception " + e.toString());
		} finally {
			// Runs on success and failure, so the caller's stream is closed once parse returns.
			try {
				aStream.close();
			} catch (IOException e) {
				this.showLog("Parse Exception " + e.toString());
			}
		}
		return entry;
	}

	// <PUBLICATION>
	protected PublicationVO readPublication(XmlPullParser parser) {
		try {
			parser.require(XmlPullParser.START_TAG, ns, PUBLICATION);
			PublicationVO entry = new PublicationVO(mBasePath);
			// Each child start tag is consumed through its own end tag by a reader or skip, so
			// next normally returns END_TAG only at the closing publication tag. For
			// <publication><categories>…</categories><x/></publication>, readCategories stops on
			// </categories>, skip stops on </x>, and the next END_TAG ends the loop.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				if (parser.getName().equalsIgnoreCase(CATEGORIES)) {
					entry.categories = this.readCategories(parser);
				} else if (parser.getName().equalsIgnoreCase(TOPICS)) {
					entry.topics = this.readTopics(parser);
				} else {
					this.skip(parser);
				}
			}
			parser.require(XmlPullParser.END_TAG, ns, PUBLICATION);
			return entry;
		} catch (XmlPullParserException e) {
			this.showLog("Read Categories Exception " + e.toString());
		} catch (IOException e) {
			this.showLog("Read Categories Exception " + e.toString());
		}
		return null;
	}

	// <CATEGORIES>
	protected ArrayList<IEntry> readCategories(XmlPullParser parser) {
		try {
			parser.require(XmlPullParser.START_TAG, ns, CATEGORIES);
			// Stays null until a category appears, so an empty categories element returns null
			// rather than an empty list.
			ArrayList<IEntry> entries = null;
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				if (parser.getName().equalsIgnoreCase(CATEGORY)) {
					if (entries == null) {
						entries = new ArrayList<IEntry>();
					}
					// A category that fails to read is added as a null element.
					entries.add(this.readCategory(parser));
				} else {
					this.skip(parser);
				}
			}
			parser.require(XmlPullParser.END_TAG, ns, CATEGORIES);
			return entries;
		} catch (XmlPullParserException e) {
			this.showLog("Read Category Exception " + e.toString());
		} catch (IOException e) {
			this.showLog("Read Category Exception " + e.toString());
		}
		return null;
	}

	// <CATEGORY>
	protected IEntry readCategory(XmlPullParser parser) {
		try {
			parser.require(XmlPullParser.START_TAG, ns, CATEGORY);
			// getAttributeValue returns null when the attribute is absent, so the category title
			// may be null.
			String title = parser.getAttributeValue(ns, "title");
			CategoryVO entry = new CategoryVO(title);
			ArrayList<PageVO> entries = null;
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				if (parser.getName().equalsIgnoreCase(PAGE)) {
					if (entries == null) {
						entries = new ArrayList<PageVO>();
					}
					PageVO mPageEntry = this.readPage(parser);
					// Pages that fail to read are dropped; kept pages get a back reference to
					// their category.
					if (mPageEntry != null) {
						mPageEntry.categoryVO = entry;
						entries.add(mPageEntry);
					}
				} else {
					this.skip(parser);
				}
			}
			parser.require(XmlPullParser.END_TAG, ns, CATEGORY);
			// Null when the category has no page elements.
			entry.pages = entries;
			return entry;
		} catch (XmlPullParserException e) {
			this.showLog("Read Page Exception " + e.toString());
		} catch (IOException e) {
			this.showLog("Read Page Exception " + e.toString());
		}
		return null;
	}

	// <PAGE>
	protected PageVO readPage(XmlPullParser parser) {
		try {
			parser.require(XmlPullParser.START_TAG, ns, PAGE);
			String title = parser.getAttributeValue(ns, "title");
			// A missing id attribute throws NumberFormatException, which parse() catches and
			// logs.
			int _id = Integer.valueOf(parser.getAttributeValue(ns, "id"));

			// Remain null when the page has no thumb or data child; a repeated child overwrites
			// them.
			String thumbPathV = null;
			String thumbPathH = null;
			String dataPathV = null;
			String dataPathH = null;

			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				if (parser.getName().equalsIgnoreCase(THUMB)) {
					parser.require(XmlPullParser.START_TAG, ns, THUMB);
					// Plain concatenation: base "/pub/" with vertical="p1.jpg" gives
					// "/pub/p1.jpg", and a missing attribute gives "/pub/null".
					thumbPathV = mBasePath
							+ parser.getAttributeValue(ns, "vertical");
					thumbPathH = mBasePath
							+ parser.getAttributeValue(ns, "horizontal");
					// nextTag throws unless the thumb element is empty apart from whitespace,
					// leaving the parser on its end tag so the loop resumes after it.
					parser.nextTag();
					parser.require(XmlPullParser.END_TAG, ns, THUMB);
				} else if (parser.getName().equalsIgnoreCase(DATA)) {
					parser.require(XmlPullParser.START_TAG, ns, DATA);
					dataPathV = mBasePath
							+ parser.getAttributeValue(ns, "vertical");
					dataPathH = mBasePath
							+ parser.getAttributeValue(ns, "horizontal");
					parser.nextTag();
					parser.require(XmlPullParser.END_TAG, ns, DATA);
				} else {
					this.skip(parser);
				}
			}
			parser.require(XmlPullParser.END_TAG, ns, PAGE);

			// The page ThumbVO gets the vertical and horizontal paths and a null third value;
			// topics fill only the third.
			return new PageVO(title, _id, new ThumbVO(thumbPathV, thumbPathH,
					null), new DataPathVO(dataPathV, dataPathH));
		} catch (XmlPullParserException e) {
			this.showLog("Read Page Exception " + e.toString());
		} catch (IOException e) {
			this.showLog("Read Page Exception " + e.toString());
		}
		return null;
	}

	// <TOPICS>
	protected ArrayList<IEntry> readTopics(XmlPullParser parser) {
		try {
			parser.require(XmlPullParser.START_TAG, ns, TOPICS);
			// Null until the first topic, so an empty topics element yields null; topics that fail
			// to read are added as null.
			ArrayList<IEntry> entries = null;
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				if (parser.getName().equalsIgnoreCase(TOPIC)) {
					if (entries == null) {
						entries = new ArrayList<IEntry>();
					}
					entries.add(this.readTopic(parser));
				} else {
					this.skip(parser);
				}
			}
			parser.require(XmlPullParser.END_TAG, ns, TOPICS);
			return entries;
		} catch (XmlPullParserException e) {
			this.showLog("Read Categories Exception " + e.toString());
		} catch (IOException e) {
			this.showLog("Read Categories Exception " + e.toString());
		}
		return null;
	}

	// <TOPIC>
	protected TopicVO readTopic(XmlPullParser parser) {
		try {
			parser.require(XmlPullParser.START_TAG, ns, TOPIC);
			// The topic id is read from the "page" attribute. A missing attribute throws
			// NumberFormatException, which parse() catches.
			int id = Integer.valueOf(parser.getAttributeValue(ns, "page"));
			String title = parser.getAttributeValue(ns, "title");
			String category = parser.getAttributeValue(ns, "category");
			ThumbVO mThumb = null;
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				// Only the src attribute is read, joined to mBasePath as the third ThumbVO value,
				// with the first two left null.
				if (parser.getName().equalsIgnoreCase("THUMB")) {
					parser.require(XmlPullParser.START_TAG, ns, THUMB);
					mThumb = new ThumbVO(null, null, mBasePath
							+ parser.getAttributeValue(ns, "src"));
					parser.nextTag();
					parser.require(XmlPullParser.END_TAG, ns, THUMB);
				} else {
					this.skip(parser);
				}
			}
			parser.require(XmlPullParser.END_TAG, ns, TOPIC);
			return new TopicVO(id, title, category, mThumb);
		} catch (XmlPullParserException e) {
			this.showLog("Read Categories Exception " + e.toString());
		} catch (IOException e) {
			this.showLog("Read Categories Exception " + e.toString());
		}
		return null;
	}

	/**
	 * Consumes the current element and all its descendants, counting depth until its matching end
	 * tag; it must be called on a START_TAG or it throws IllegalStateException.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// Example: on <x><a/><b>t</b></x>, depth goes 2, 1 for <a/>, 2, 1 for <b>…</b>, then 0 at
		// </x>, where the parser stops; text is ignored.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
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
