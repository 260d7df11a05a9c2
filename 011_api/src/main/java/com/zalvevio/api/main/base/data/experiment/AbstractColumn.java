/*
 * Base for fixed-length columns that builds array copies, equality and a cached hash from the
 * element iterator each subclass supplies through getMovableObjectIterator. The length is set at
 * construction, or restored from an AbstractColumnValue after the no-argument constructor; the two
 * state methods copy it to and from that value object.
 */
package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.plugins.microarray.object.value.AbstractColumnValue;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Iterator;

public abstract class AbstractColumn<E> implements Column<E> {
	private int length;

	protected AbstractColumn(int length) {
		this.length = length;
	}

	@Override
	public final int getLength() {
		return length;
	}

	@Override
	public Object[] toArray() {
		Object[] result = new Object[length];
		fill(result);
		return result;
	}

	/**
	 * Follows the Collection.toArray contract: a buffer of length 4 for a 3-element column is
	 * filled and gets null at index 3, while a buffer of length 2 is replaced by a new array of
	 * the buffer's component type sized 3.
	 */
	@Override
	public E[] toArray(E[] buffer) {
		if (length <= buffer.length) {
			fill(buffer);
			if (length < buffer.length) {
				buffer[length] = null;
			}
			return buffer;
		} else {
			E[] result = (E[]) Array.newInstance(buffer.getClass().getComponentType(), length);
			fill(result);
			return result;
		}
	}

	private void fill(Object[] array) {
		int i = 0;
		MovableObjectIterator movableObjectIterator = getMovableObjectIterator();
		while (((Iterator) movableObjectIterator).hasNext()) {
			array[i++] = ((Iterator) movableObjectIterator).next();
		}
	}

	// Cached hash code; 0 means not yet computed.
	protected transient int hashCode;

	@Override
	public int hashCode() {
		if (hashCode == 0) {
			hashCode = Arrays.hashCode(toArray());
		}
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else {
			if (!(obj instanceof Column<?>)) {
				return false;
			} else {
				Column<?> other = (Column<?>) obj;
				return length == other.getLength() && Arrays.equals(toArray(), other.toArray());
			}
		}
	}

	/**
	 * Leaves length at zero until restoreStateAbstractColumn sets it from the value object.
	 */
	protected AbstractColumn() {
	}

	protected final void restoreStateAbstractColumn(AbstractColumnValue v) {
		this.length = v.length;
	}

	protected final void writeReplaceAbstractColumn(AbstractColumnValue v) {
		v.length = length;
	}
}
