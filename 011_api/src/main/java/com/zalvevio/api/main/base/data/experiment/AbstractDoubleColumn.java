/*
 * Double-valued columns, adapting the primitive iterator from getMovableDoubleIterator into the
 * object iterator that AbstractColumn uses to build arrays. Equality and hashing are final here
 * and read the double iterator directly, element by element, instead of building arrays.
 */
package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.base.util.iterator.DoubleIterator;
import com.zalvevio.api.base.util.iterator.MovableDoubleIterator;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;

public abstract class AbstractDoubleColumn extends AbstractColumn<Double> implements DoubleColumn {
	protected AbstractDoubleColumn(final int length) {
		super(length);
	}

	@Override
	public final MovableObjectIterator<Double> getMovableObjectIterator() {
		// Each call wraps a fresh double iterator; position, moveTo, hasNext and next are
		// forwarded, and remove is unsupported.
		return new MovableObjectIterator<Double>() {
			private final MovableDoubleIterator inner = getMovableDoubleIterator();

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
			public Double next() {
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

		if (!(obj instanceof DoubleColumn)) {
			return false;
		}

		DoubleColumn other = (DoubleColumn) obj;

		// With equal lengths, and each iterator yielding getLength values, the loop below, driven
		// by this column's iterator, reads no more values from the other iterator than it holds.
		if (getLength() != other.getLength()) {
			return false;
		}

		MovableDoubleIterator movableDoubleIterator1 = getMovableDoubleIterator();
		MovableDoubleIterator movableDoubleIterator2 = other.getMovableDoubleIterator();

		while (((DoubleIterator) movableDoubleIterator1).hasNext()) {
			if (((DoubleIterator) movableDoubleIterator1).next() != ((DoubleIterator) movableDoubleIterator2).next()) {
				return false;
			}
		}

		return true;
	}

	@Override
	public final int hashCode() {
		// Same formula as Arrays.hashCode on a double array: a single value 0.0 has bits 0, giving
		// 31 * 1 + 0 = 31.
		int result = 1;
		MovableDoubleIterator movableDoubleIterator = getMovableDoubleIterator();
		while (((DoubleIterator) movableDoubleIterator).hasNext()) {
			final long bits = Double.doubleToLongBits(((DoubleIterator) movableDoubleIterator).next());
			result = 31 * result + (int) (bits ^ (bits >>> 32));
		}
		return result;
	}
}
