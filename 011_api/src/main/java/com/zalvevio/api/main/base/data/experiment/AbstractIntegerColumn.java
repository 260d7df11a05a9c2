/*
 * Integer-valued columns, adapting the primitive iterator from getMovableIntegerIterator into the
 * object iterator that AbstractColumn uses to build arrays. Equality and hashing are final here
 * and read the integer iterator directly, element by element, instead of building arrays.
 */
package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;

public abstract class AbstractIntegerColumn extends AbstractColumn<Integer> implements IntegerColumn {
	protected AbstractIntegerColumn(final int length) {
		super(length);
	}

	@Override
	public final MovableObjectIterator<Integer> getMovableObjectIterator() {
		// Each call wraps a fresh integer iterator; position, moveTo, hasNext and next are
		// forwarded, and remove is unsupported.
		return new MovableObjectIterator<Integer>() {
			private final MovableIntegerIterator inner = getMovableIntegerIterator();

			public int getPosition() {
				return inner.getPosition();
			}

			@Override
			public void moveTo(int position) {
				inner.moveTo(position);
			}

			@Override
			public boolean hasNext() {
				return inner.hasNext();
			}

			@Override
			public Integer next() {
				return inner.next();
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof IntegerColumn)) {
			return false;
		}

		IntegerColumn other = (IntegerColumn) obj;

		// With equal lengths, and each iterator yielding getLength values, the loop below never
		// reads past the end of the other column's iterator.
		if (getLength() != other.getLength()) {
			return false;
		}

		MovableIntegerIterator movableIntegerIterator1 = getMovableIntegerIterator();
		MovableIntegerIterator movableIntegerIterator2 = other.getMovableIntegerIterator();

		while (((IntegerIterator) movableIntegerIterator1).hasNext()) {
			if (((IntegerIterator) movableIntegerIterator1).next() != ((IntegerIterator) movableIntegerIterator2).next()) {
				return false;
			}
		}

		return true;
	}

	@Override
	public final int hashCode() {
		// Same formula as Arrays.hashCode on an int array: values 2 then 5 give 31 * 1 + 2 = 33,
		// then 31 * 33 + 5 = 1028.
		int result = 1;
		MovableIntegerIterator movableIntegerIterator = getMovableIntegerIterator();
		while (((IntegerIterator) movableIntegerIterator).hasNext()) {
			result = 31 * result + ((IntegerIterator) movableIntegerIterator).next();
		}
		return result;
	}
}
