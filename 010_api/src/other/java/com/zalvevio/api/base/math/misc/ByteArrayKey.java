/*
 * Wraps a byte array so it can serve as a hash key, comparing and hashing by array content through
 * Arrays instead of by array identity.
 */
package com.zalvevio.api.base.math.misc;

import java.util.Arrays;

public class ByteArrayKey {

	private byte[] data;

	public ByteArrayKey(byte[] data) {
        if(data == null) throw new NullPointerException();
		this.data = data;
	}

	@Override
	public boolean equals(Object obj) {
        if(!(obj instanceof ByteArrayKey)) return false;
		return Arrays.equals(data, ((ByteArrayKey)obj).data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}

	public byte[] getByteArray() {
		return data;
	}
}
