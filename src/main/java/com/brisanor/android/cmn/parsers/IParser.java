/*
 * Contract for turning an input stream into one IEntry.
 */
package com.brisanor.android.cmn.parsers;

import java.io.InputStream;

public interface IParser {
	public IEntry parse(InputStream aStream);
}
