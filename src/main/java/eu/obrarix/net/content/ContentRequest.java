/*
 * Base for requests in the "content" module; subclasses supply only the method name and response
 * handling.
 */
package eu.obrarix.net.content;

import eu.obrarix.net.Request;

public class ContentRequest extends Request {

	private static String contentType = "content";

	public ContentRequest(RequestHandler r, ChangeHandler c) {
		super(r, c);
	}

	@Override
	protected String getModule() throws UnsupportedOperationException {
		return contentType;
	}

}
