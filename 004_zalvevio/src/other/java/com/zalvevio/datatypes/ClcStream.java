/*
 * Holds a typed byte payload as an ordered list of chunk arrays, each kept behind a lazy
 * reference. getArray checks out every chunk and joins them into one ChunkedByteArray, which
 * length, reading and comparison go through. ClcStreamBuilder provisions one chunk per write chunk
 * and then calls checkInSubArrays to trim the last one. The MIME type is kept as the holder's
 * subtype and the charset as an annotation, and writeReplace and restoreState save and rebuild the
 * references as id pairs.
 */
package com.zalvevio.datatypes;

import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.StreamableObject;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArrayFactory;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.framework.ClcStreamValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectStreamException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * ClcStream represents the basic ClcStream object
 */
public final class ClcStream extends AbstractClcObject implements StreamableObject, Replaceable, LazyReferenceUser {

	/**
	 * ClcStreamBuilder writes the charset under this key and getCharsetName reads it, so both
	 * sides depend on this one key.
	 */
	static final Object CHARSET_KEY = "com.zalvevio.datatypes.ClcStream.charset";

    /**
     * Pairs the ClcStreamValue class with a fresh empty ClcStream, into which restoreState can
     * load saved state.
     */
    public static final Resolvable RESOLVABLE = new Resolvable() {
        @Override
		public Class<?> getValueObjectClass() {
            return ClcStreamValue.class;
        }

        @Override
		public Replaceable getReplaceable() {
            return new ClcStream();
        }
    };

	/**
	 * Kept in payload order: getArray joins the chunks in list order, and the copy and build code
	 * address them by index.
	 */
	private final List<PayloadReference> payloadReferences = new ArrayList<ClcStream.PayloadReference>();

    ClcStream() {
		super();
	}

    @Override
	public long length() {
		return getArray().getSize();
	}

	@Override
	public String getTypeName() {
		return getMimeType();
	}

	public String getMimeType() {
		return getObjectHolder().getSubType();
	}

	public String getCharsetName() {
		return (String) getAnnotation(CHARSET_KEY);
	}

	@Override
	public String getSizeDescription() {
		return StringTools.getCountString(length(), "byte", "%,d");
    }

    @Override
	public String getClassKey() {
		return "com.zalvevio.datatypes.ClcStream";
	}

	/**
	 * For each source chunk, a same-length array is provisioned on the copy, which appends one
	 * reference, so index iPayload on the copy matches the source; the bytes are then copied and
	 * the array is checked in at that index.
	 */
	protected ClcObject createObjectInner() {
		ClcStream copy = new ClcStream();
		this.copyFields(copy);
		copy.getObjectHolder().setSubType(getMimeType());
		final int numPayloads = payloadReferences.size();
		for (int iPayload = 0; iPayload < numPayloads; iPayload++) {
			final IoArray.Byte sourceArray = payloadReferences.get(iPayload).checkOut();
			final IoArray.Byte targetArray = copy.provisionSubArray(sourceArray.length());
            copyContents(sourceArray, targetArray);
			copy.payloadReferences.get(iPayload).checkIn(targetArray);
        }
		return copy;
    }

	@Override
	public InputStream openInputStream() {
		final ChunkedByteArray array = getArray();
		final ChunkedByteArray.ByteSession s = array.createSession();
		return new InputStream() {
			private final long length = s.length();
			private long position = 0;
			private long markPosition = -1;

			@Override
			public int read() throws IOException {
				// End of data gives -1; the mask maps a signed byte such as -1 to 255, as
				// InputStream requires.
				if (position == length)
					return -1;
				return s.get(position++) & 0xFF;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (position == length)
					return -1;
				// Reads at most what remains: length 10, position 8 and len 5 give k = 2.
				final int k = (int) Math.min(length - position, len);
				s.getBytes(position, b, off, k);
				position += k;
				return k;
			}

			@Override
			public int available() throws IOException {
				return (int) Math.min(Integer.MAX_VALUE, length - position);
			}

			@Override
			public void mark(int readLimit) {
				// readLimit is not needed because position indexes random-access data, so reset
				// can return to any marked point.
				markPosition = position;
			}

			@Override
			public boolean markSupported() {
				return true;
			}

			@Override
			public void reset() throws IOException {
				if (markPosition < 0)
					throw new IOException("Stream not marked");
				position = markPosition;
			}

			@Override
			public long skip(long n) throws IOException {
				final long k = Math.min(n, length - position);
				position += k;
				return k;
			}

			@Override
			public void close() throws IOException {
				s.close();
			}
		};
	}

	public Reader openReader() {
		final String charsetName = getCharsetName();
		// Uses the charset name from the annotation; Charset.forName rejects a null name with
		// IllegalArgumentException.
		return new InputStreamReader(openInputStream(), Charset.forName(charsetName));
	}

	@Override
	protected boolean sameContentsAsInner(AbstractClcObject object) {
		final ClcStream other = (ClcStream) object;
		// Cheap checks (MIME type, charset, size) come first, so bytes are read only for streams
		// that could be equal.
		if (!getMimeType().equals(other.getMimeType()))
			return false;

		if (!Null.equals(getCharsetName(), other.getCharsetName()))
			return false;

		final ChunkedByteArray array = getArray();
		final ChunkedByteArray otherArray = other.getArray();
		final long length = array.getSize();
		if (length != otherArray.getSize())
			return false;

		final ChunkedByteArray.ByteSession s = array.createSession();
		final ChunkedByteArray.ByteSession s2 = otherArray.createSession();

		// Compares in pieces of at most 1 MiB, so 2.5 MiB takes passes of 1, 1 and 0.5 MiB; an
		// empty payload skips the loop and counts as equal.
		final byte[] buf = new byte[(int) Math.min(length, 1024 * 1024)];
		final byte[] otherBuf = new byte[buf.length];
		for (long offset = 0; offset < length;) {
			final int n = (int) Math.min(length - offset, buf.length);
			s.getBytes(offset, buf, 0, n);
			s2.getBytes(offset, otherBuf, 0, n);
			if (!sameBytes(buf, otherBuf, 0, n))
				return false;

			offset += n;
		}

		return true;
	}

	private final void copyContents(final IoArray.Byte from2, final IoArray.Byte to2) {
		// Copies as many bytes as the target holds, taken from the front of the source, which lets
		// checkInSubArrays copy only the used part of the last chunk.
		final int length = to2.length();
		final byte[] buffer = new byte[Math.min(1024 * 1024, length)];
		final IoArray.Session.Byte sessionFrom = from2.createSession();
		final IoArray.Session.Byte sessionTo = to2.createSession();
		for (int offSet = 0; offSet < length;) {
			final int n = Math.min(buffer.length, length - offSet);
			sessionFrom.arrayCopy(offSet, buffer, 0, n);
			sessionTo.arrayCopy(buffer, 0, offSet, n);
			offSet += n;
		}
		sessionTo.close();
	}

	private boolean sameBytes(final byte[] buffer1, final byte[] buffer2, final int from, final int to) {
		for (int i = from; i < to; i++)
			if (buffer1[i] != buffer2[i])
				return false;

		return true;
	}

    // -- LazyReferenceUser
    // ----------------------------------------------------------

	@Override
	public List<LazyReference<?>> getLazyChildren() {
		return CollectionTools.upcastUnmodifiableList(payloadReferences);
    }

    // -- empty stream
    // -----------------------------------------------------------

	/**
	 * Adds a new empty array to the object.
	 *
	 * @param length
	 *            The length of the added array.
	 * @return The empty {@link IoArray.Byte}.
	 */
	IoArray.Byte provisionSubArray(int length) {
		// The new chunk gets its own reference with a new unique id and is checked in at once;
		// appending keeps each reference's index equal to its chunk's index.
		final PayloadReference reference = new PayloadReference();
		final IoArray.Byte byteArray = IoArrayFactory.createByteArray(length);
		reference.checkIn(byteArray);
		payloadReferences.add(reference);
		return byteArray;
    }

	// -------- build
	// ---------------------------------------------------------

	void checkInSubArrays(ChunkedByteArray array) {
		// Needs at least one chunk and one reference per chunk, in order, as provisionSubArray
		// leaves them. If the written size ends inside the last chunk, its used part goes into a
		// new exact-size array at index n, and the old last reference is discarded and removed, so
		// the new array moves to n - 1. Example: two 1024-byte chunks with 1500 bytes written give
		// offset 1024 and a 476-byte copy.
		long offset = 0;
		final List<IoArray.Byte> chunks = array.getChunks();
		final int n = chunks.size();
		for (int k = 0; k < n - 1; k++) {
			final IoArray.Byte chunk = chunks.get(k);
			payloadReferences.get(k).checkIn(chunk);
			offset += chunk.length();
		}
		final IoArray.Byte lastChunk = chunks.get(n - 1);
		if (array.getSize() < offset + lastChunk.length()) {
			final IoArray.Byte copy = provisionSubArray((int) (array.getSize() - offset));
			copyContents(lastChunk, copy);
			payloadReferences.get(n).checkIn(copy);
			payloadReferences.get(n - 1).discardWithChildren();
			payloadReferences.remove(n - 1);
		} else {
			payloadReferences.get(n - 1).checkIn(lastChunk);
		}
	}

	private ChunkedByteArray getArray() {
		// Each call checks out the chunks again in list order and wraps them in a new
		// ChunkedByteArray.
		final List<IoArray.Byte> array = new ArrayList<IoArray.Byte>(payloadReferences.size());
		for (PayloadReference pr : payloadReferences) {
			array.add(pr.checkOut());
		}
		return new ChunkedByteArray(array);
	}

    // -- Replaceable
    // ---------------------------------------------------------

    @Override
    public void restoreState(Object data) throws ObjectStreamException {
        ClcStreamValue value = (ClcStreamValue) data;
        super.restoreStateClcObject(value);
		// Each entry is the Object[] { uniqueId, id } written by writeReplace, and reading in list
		// order restores the chunk order.
		for (Object entry : value.lazyReferences) {
			final Object[] ids = (Object[]) entry;
			final String uniqueId = (String) ids[0];
			final int id = (Integer) ids[1];
			payloadReferences.add(new PayloadReference(uniqueId, id));
		}
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        ClcStreamValue value = new ClcStreamValue();
        super.writeReplaceClcObject(value);
		// Only each reference's unique id and id are written, in chunk order, matching what
		// restoreState reads back.
		List<Object[]> list = new ArrayList<Object[]>(payloadReferences.size());
		for (PayloadReference r : payloadReferences) {
			list.add(new Object[]{ r.getUniqueId(), r.getId() });
		}
		value.lazyReferences = list;
        return value;
    }

	// -- payloadReference inner class
	// --------------------------------------------

	private final class PayloadReference extends LazyReference<IoArray.Byte> {
		private static final long serialVersionUID = 1L;

		public PayloadReference() {
			super(ClcStream.this, LazyReference.getNewUniqueId());
		}

		public PayloadReference(String uniqueId, int id) {
			super(ClcStream.this, uniqueId);
			setId(id);
		}

		/**
		 * These references cannot create their arrays, so content reaches them only through
		 * checkIn.
		 */
		@Override
		protected IoArray.Byte createObject() {
			throw new UnsupportedOperationException();
		}
	}
}
