package com.zalvevio.api.free.datatypes;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.util.CLCKeyValueValue;

import java.io.ObjectStreamException;

/**
 * Class for a key/value pair
 */
public final class ClcKeyValue implements Replaceable {

	private Object key;

	private Object value;

	/**
	 * Creates a key/value pair. A null key or value is allowed
	 * 
	 * @param aKey
	 *            the key for this pair
	 * @param aValue
	 *            the value
	 */
	public ClcKeyValue(final Object aKey, final Object aValue) {
		key = aKey;
		value = aValue;
	}

	/**
	 * Returns the key of this pair
	 */
	public Object getKey() {
		return key;
	}

	/**
	 * Returns the value pair
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * Returns a <tt>String</tt> representation of the pair.
	 * 
	 * @return the string form, on the form '[key, value]'
	 */
	@Override
	public String toString() {
		return "[" + key + ", " + value + "]";
	}

	/**
	 * Null-safe: two null keys count as equal, and likewise two null values.
	 */
	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof ClcKeyValue)) {
			return false;
		}
		final ClcKeyValue kv = (ClcKeyValue) o;
		if (this.key == null && kv.key != null) {
			return false;
		}
		if (this.key != null && !this.key.equals(kv.key)) {
			return false;
		}
		if (this.value == null && kv.value != null) {
			return false;
		}
		if (this.value != null && !this.value.equals(kv.value)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// XOR of both hashes, with 0 for null, which is consistent with equals. Swapped pairs hash
		// alike, e.g. [a, b] and [b, a].
		return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
	}

	/**
	 * Constructor for empty stuff
	 */
	public ClcKeyValue() {
		// do nothing - persistence
	}

	/**
	 * Method used for set the internal state of the object to what is given
	 * 
	 * @param o
	 *            an <tt>com.zalvevio.data.util.CLCKeyValueValue</tt> object
	 */
	public void restoreState(final Object o) throws ObjectStreamException {
		final CLCKeyValueValue kv = (CLCKeyValueValue) o;
		// String keys are interned on restore, so equal keys loaded from storage share one
		// instance.
		this.key = (kv.key instanceof String ? ((String) kv.key).intern() : kv.key);
		this.value = kv.value;

	}

	/**
	 * Method for writing the state of the object
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException {
		final CLCKeyValueValue kv = new CLCKeyValueValue();
		// The key and value references are passed on as they are.
		kv.key = this.key;
		kv.value = this.value;
		return kv;
	}

}
