/*
 * Parses the response as XML through the parent, then fails with the text of the first error
 * element found under the root.
 */
package com.brisanor.android.cmn.network.serializer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BaseCoverpageXMLResponseSerializer extends XMLResponseSerializer {

	@Override
	public void processResponse(String response) throws Exception {
		super.processResponse(response);
		// getElementsByTagName searches all descendants, not just direct children; xmlDocument
		// stays set even when the exception is thrown.
		NodeList error = xmlDocument.getDocumentElement().getElementsByTagName("error");
		if (null != error && error.getLength() > 0){
			Element errorEl = (Element) error.item(0);
			throw new Exception(errorEl.getTextContent());			
		}
	}
	
}
