package com.zalvevio.api.free.datatypes;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * A ClcObject whose content is a stream of bytes of a given MIME type, e.g. a text report.
 */
public interface StreamableObject extends ClcObject {

	/**
	 * Opens a new stream over the content's bytes.
	 */
	public InputStream openInputStream() throws IOException;

	/**
	 * Opens a new reader over the content, decoded with the charset.
	 */
	public Reader openReader() throws IOException;

	/**
	 * The MIME type of the content.
	 */
	public String getMimeType();

	/**
	 * The name of the charset of text content.
	 */
	public String getCharsetName();

	/**
	 * The length of the content.
	 */
	public long length();
}
