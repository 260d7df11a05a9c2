package com.zalvevio.api.free.datatypes;

/**
 * Creates streamable objects.
 */
public interface StreamableObjectFactory {

	/**
	 * A streamable object holding the plain text.
	 */
	public StreamableObject createPlainTextStreamableObject(String text);

	/**
	 * A builder of a streamable object of the MIME type, with text in the given charset.
	 */
	public StreamableObjectBuilder createStreamableObjectBuilder(String mimetype, String charset);

	/**
	 * A builder of a streamable object of the MIME type, with text in UTF-8.
	 */
	public StreamableObjectBuilder createStreamableObjectBuilder(String mimetype);
}
