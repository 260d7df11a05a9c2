package com.zalvevio.datatypes;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.StreamableObject;
import com.zalvevio.api.free.datatypes.StreamableObjectBuilder;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/***
 * Builder for building a {@link ClcStream} object.
 * <p>
 * The builder can be used to either build a text document (method
 * {@code openWriter()}) or a binary stream ({@code openOutputStream()}). Only use
 * one method or the other.
 * <p>
 * {@link #cleanup()} and {@link #finish()} must always be called in the end.
 * {@link #finish()} will return the created object and {@link #cleanup()} must
 * be called to ensure the local storage is cleaned up for temporary used data.
 */
public final class ClcStreamBuilder implements StreamableObjectBuilder {

	private final String mimeType;
	private final String charsetName;
	private ClcStream stream;
	private final ChunkedByteArray array;

	private Writer writer;
	private OutputStream outputStream;

	public ClcStreamBuilder(String mimeType) {
		this(mimeType, "UTF-8");
	}

	public ClcStreamBuilder(String mimeType, String charsetName) {
		super();
		Null.check(mimeType);
		Null.check(charsetName);
		this.mimeType = mimeType;
		this.charsetName = charsetName;
		this.stream = new ClcStream();
		this.array = new ChunkedByteArray(new ChunkedByteArray.ChunkFactory() {
			@Override
			public IoArray.Byte createChunk(int length) {
				return stream.provisionSubArray(length);
			}
		});
	}

	/***
	 * Cleans up all the intermediate data and must be called when the result
	 * object is no longer needed.
	 */
	public void cleanup() {
		if (stream != null) {
			stream.increaseUsage();
			stream.decreaseUsage();
			stream = null;
		}
	}

	public Writer openWriter() throws IOException {
		writer = new OutputStreamWriter(openOutputStream(),
				Charset.forName(charsetName));
		return writer;
	}

	public OutputStream openOutputStream() throws IOException {
		closeStreams();

		outputStream = new SessionOutputStream(array.createSession());
		return outputStream;
	}

	private void ensureOpen() {
		if (stream == null)
			throw new IllegalStateException();
	}

	private void closeStreams() throws IOException {
		ensureOpen();
		if (writer != null) {
			writer.close();
		} else if (outputStream != null) {
			outputStream.close();
		}
		writer = null;
		outputStream = null;
	}

	public ClcStream buildStream() throws IOException {
		closeStreams();

		stream.startNoUndoBlock();

		stream.getObjectHolder().setSubType(mimeType);
		stream.addAnnotation(ClcStream.CHARSET_KEY, charsetName);

		stream.checkInSubArrays(array);

		stream.endNoUndoBlock();

		final ClcStream result = stream;
		// The builder must not be used from now on.
		stream = null;
		return result;
	}

	public StreamableObject finish() throws IOException {
		return buildStream();
	}

	private final class SessionOutputStream extends OutputStream {
		private final ChunkedByteArray.ByteSession session;
		private long position = 0;

		public SessionOutputStream(ChunkedByteArray.ByteSession session) {
			this.session = session;
		}

		@Override
		public void close() throws IOException {
			session.close();
		}

		@Override
		public void write(int b) throws IOException {
			session.set(position++, (byte) b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			session.putBytes(b, off, position, len);
			position += len;
		}
	}
}
