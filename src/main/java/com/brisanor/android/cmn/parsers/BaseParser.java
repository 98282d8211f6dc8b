/*
 * Holds one namespace-aware XmlPullParser, created in the constructor, for subclasses to reuse
 * through getParser, and logs through SLF4J. Its own parse returns null, so subclasses override
 * it.
 */
package com.brisanor.android.cmn.parsers;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BaseParser implements IParser {

	private static final Logger logger = LoggerFactory.getLogger(BaseParser.class);

	private XmlPullParser mParser;

	public XmlPullParser getParser() {
		return mParser;
	}

	public BaseParser() {
		this.instantiateParser();
	}

	protected void showLog(String text) {
		logger.info(text);
	}

	private void instantiateParser() {
		try {
			XmlPullParserFactory parserFactory =  XmlPullParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			// If the factory fails, the error is only logged, mParser stays null and getParser
			// returns null.
			this.mParser = parserFactory.newPullParser();
		} catch (XmlPullParserException e) {
			this.showLog("Instantiate Parser Exception " + e.toString());
		}
	}

	@Override
	public IEntry parse(InputStream aStream) {
		// override
		return null;
	}
}
