/*
 * Parses the response text into a DOM document that getSerializedResponse returns. CDATA sections
 * are merged into text nodes. A malformed body makes processResponse throw before xmlDocument is
 * assigned, so any earlier document stays in place.
 */
package com.brisanor.android.cmn.network.serializer;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLResponseSerializer implements NetworkRequestResponseSerializer {

	protected Document xmlDocument;
	@Override
	public void processResponse(String response) throws Exception {
		DocumentBuilderFactory dbF = DocumentBuilderFactory.newInstance();
		dbF.setCoalescing(true); //expand CDATA
		try {
			// Turns off external general and parameter entities; if the first call throws, the
			// second is skipped and the factory keeps its defaults.
			dbF.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// the platform parser does not support these features
		}
			// strip byte order marks
			String xml = response.replace("\ufeff", "");
            DocumentBuilder dbuilder = dbF.newDocumentBuilder();

            InputSource rep = new InputSource();
            // The text is given as characters, so the parser reads it directly and does no byte
            // decoding.
            rep.setCharacterStream(new StringReader(xml));
            xmlDocument = dbuilder.parse(rep);
	}

	@Override
	public Object getSerializedResponse() {
		return xmlDocument;
	}

}
