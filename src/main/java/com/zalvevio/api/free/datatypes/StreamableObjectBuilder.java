package com.zalvevio.api.free.datatypes;

import com.zalvevio.api.base.misc.Cleanupable;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Builds a StreamableObject from content written to it. cleanup() discards a builder that is not
 * finished.
 */
public interface StreamableObjectBuilder extends Cleanupable {

	/**
	 * Opens a writer of text content, encoded with the builder's charset.
	 */
	public Writer openWriter() throws IOException;

	/**
	 * Opens a stream of the content's bytes.
	 */
	public OutputStream openOutputStream() throws IOException;

	/**
	 * Finishes the object; the writer or stream must be closed first.
	 */
	public StreamableObject finish() throws IOException;
}
