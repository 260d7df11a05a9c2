/*
 * Holds a byte payload plus the offset, length and fileUID that locate it in a linked side file.
 * writeReplace copies these four fields into a LinkedDataElementValue for persistence. On reading,
 * REPLACER's getReplacementFor builds an empty instance and fills it through restoreState.
 */
package com.zalvevio.api.clc.datatypes.linkeddata;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;

public class LinkedDataElementImpl implements Replaceable, Serializable {

	public byte[] data;

	// For linked nucleotides
	public long offset;
	public int length;
	public String fileUID;

	public LinkedDataElementImpl() {
	}

	public LinkedDataElementImpl(final String fileUID, byte[] data, long offset, int length) {
		this.data = data;
		this.offset = offset;
		this.length = length;
		this.fileUID = fileUID;
	}

	public static final Replacer<?> REPLACER = new AbstractReplacer<LinkedDataElementValue>(
			LinkedDataElementImpl.class, LinkedDataElementValue.class) {
		@Override
		public Replaceable getReplacementFor(LinkedDataElementValue value) {
			LinkedDataElementImpl res = new LinkedDataElementImpl();
			try {
				// An ObjectStreamException from restoreState is rethrown unchecked, because
				// getReplacementFor declares no checked exception.
				res.restoreState(value);
			} catch (ObjectStreamException e) {
				throw new PersistenceExceptionUnchecked(e);
			}
			return res;
		}

		@Override
		public int getTypeVersion() {
			return 0;
		}
	};

	@Override
	public Object writeReplace() throws ObjectStreamException {
		LinkedDataElementValue value = new LinkedDataElementValue();
		value.data = data;
		value.offset = offset;
		value.length = length;
		value.fileUID = fileUID;
		return value;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		// Any value that is not a LinkedDataElementValue fails this cast with ClassCastException.
		LinkedDataElementValue bytesValue = (LinkedDataElementValue) value;
		this.data = bytesValue.data;
		this.offset = bytesValue.offset;
		this.length = bytesValue.length;
		this.fileUID = bytesValue.fileUID;
	}

	public LinkedDataElementImpl createCopy() {
		// Only the data array is cloned, so the copy's bytes can change independently of this one;
		// null data throws NullPointerException.
		return new LinkedDataElementImpl(this.fileUID, this.data.clone(), this.offset, this.length);
	}

	public boolean equals(LinkedDataElementImpl other) {
		// The data arrays compare by content, and fileUID must be non-null on this side.
		if (Arrays.equals(data, other.data) && offset == other.offset && length == other.length
				&& fileUID.equals(other.fileUID)) {
			return true;
		}
		return false;
	}
}
