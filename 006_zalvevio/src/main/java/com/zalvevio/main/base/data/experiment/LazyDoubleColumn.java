package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.DoubleIterator;
import com.zalvevio.api.base.util.iterator.MovableDoubleIterator;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.main.base.data.experiment.DoubleColumn;
import com.zalvevio.plugins.microarray.object.value.LazyDoubleColumnValue;

import java.io.ObjectStreamException;
import java.lang.ref.SoftReference;
import java.util.NoSuchElementException;

final class LazyDoubleColumn extends AbstractLazyColumn<Double, double[]> implements DoubleColumn {

	private static final long serialVersionUID = 2655689331760221256L;
	/**
	 * Length of every chunk except possibly the last, which holds the remainder; moveTo uses the
	 * literal 500 for its bounds, so both must change together.
	 */
	private static final int ARRAY_SIZE = 500;
	private static final int BLOCK_SIZE = 10;
	/**
	 * Soft cache of the full array, which the garbage collector may clear under memory pressure;
	 * it is transient, so it is not serialized.
	 */
	private transient SoftReference<double[]> cachedDoubleArray = new SoftReference<double[]>(null);

	private LazyDoubleColumn(LazyReference<?> lazyReferenceParent, int length) {
		super(lazyReferenceParent, BLOCK_SIZE, length);
	}

	/**
	 * The count is checked only after all chunks were appended; on a mismatch the column is
	 * neither checked in nor returned. Example: 1234 values give chunks of 500, 500 and 234, and
	 * an empty iterator gives no chunks and needs count 0.
	 */
	public static DoubleColumn createFromIterator(LazyReference<?> lazyReferenceParent, DoubleIterator iterator, int count) {
		LazyDoubleColumn ldc = new LazyDoubleColumn(lazyReferenceParent, count);
		IoList<double[]> data = ldc.checkOutList();
		int countCheck = 0;
		while (iterator.hasNext()) {
			double[] array = new double[ARRAY_SIZE];
			for (int j = 0; j < array.length; j++) {
				if (!iterator.hasNext()) {
					// The iterator ran out inside this chunk, so the chunk is cut to the j values
					// filled.
					array = ArrayTools.newLength(array, j);
					break;
				}
				array[j] = iterator.next();
				countCheck++;
			}
			data.add(array);
		}
		if (count != countCheck)
			throw new IllegalArgumentException("Iterator produced " + countCheck + " elements, expected " + count);
		ldc.checkInList(data);
		return ldc;
	}

	/**
	 * Uses the same chunking as createFromIterator, with the length taken from the array; exactly
	 * 500 values give one full chunk and no empty trailing one.
	 */
	public static DoubleColumn createFromArray(LazyReference<?> lazyReferenceParent, double[] doubles) {
		LazyDoubleColumn ldc = new LazyDoubleColumn(lazyReferenceParent, doubles.length);
		IoList<double[]> data = ldc.checkOutList();
		int i = 0;
		while (i < doubles.length) {
			double[] array = new double[ARRAY_SIZE];
			for (int j = 0; j < array.length; j++) {
				if (i >= doubles.length) {
					double[] shorterArray = new double[j];
					System.arraycopy(array, 0, shorterArray, 0, j);
					array = shorterArray;
					break;
				}
				array[j] = doubles[i++];
			}
			data.add(array);
		}
		ldc.checkInList(data);
		return ldc;
	}

	public static DoubleColumn createFromColumn(LazyReference<?> lazyReferenceParent, DoubleColumn column) {
		return createFromIterator(lazyReferenceParent, column.getMovableDoubleIterator(), column.getLength());
	}

	@Override
	public double[] toDoubleArray() {
		// The array is rebuilt only when the soft reference is empty; returning a clone keeps
		// callers from altering the cached copy.
		double[] cached = cachedDoubleArray.get();
		if (cached == null) {
			cached = new double[getLength()];
			fill(cached);
			cachedDoubleArray = new SoftReference<double[]>(cached);
		}
		return cached.clone();
	}

	/**
	 * Copies chunks in order, stopping when buffer is full or the chunks run out; if the chunks
	 * hold fewer values than buffer, the tail keeps its zeros.
	 */
	private void fill(final double[] buffer) {
		IoList<double[]> data = checkOutList();
		int count = 0; // count of values filled into buffer
		int dataIndex = 0;
		while (count < buffer.length && dataIndex < data.size()) {
			double[] dataArray = data.get(dataIndex);
			int n = Math.min(dataArray.length, buffer.length - count);
			System.arraycopy(dataArray, 0, buffer, count, n);
			count += n;
			dataIndex++;
		}
	}

	public MovableObjectIterator<Double> getMovableObjectIterator() {
		return new MovableObjectIterator<Double>() {
			private final MovableDoubleIterator it = getMovableDoubleIterator();

			public void moveTo(int position) {
				it.moveTo(position);
			}

			public boolean hasNext() {
				return it.hasNext();
			}

			public Double next() {
				return it.next();
			}

			public int getPosition() {
				return it.getPosition();
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	public MovableDoubleIterator getMovableDoubleIterator() {
		return new MovableDoubleIterator() {
			// Each iterator checks out its own list and keeps its own cursor, so several iterators
			// walk the column independently.
			private final IoList<double[]> data = checkOutList();
			private final MovableObjectIterator<double[]> it = data.movableIterator(0);
			private double[] currentArray;
			private int currentArrayCursor = 0;

			{
				// Positions on the first chunk, or leaves currentArray null for a column with no
				// chunks, so hasNext is false at once.
				moveTo(0);
			}

			// Position 1234 selects chunk 1234/500 = 2 at offset 234. An offset equal to the chunk
			// length leaves hasNext false, and a position past the last chunk leaves currentArray
			// null.
			public void moveTo(int position) {
				if (position < 0 || data.size() * 500 < position) {
					throw new IndexOutOfBoundsException(
						"position " + position + " is out of bounds; iterator contains at most " + data.size() * 500
							+ " elements");
				}
				it.moveTo(position / ARRAY_SIZE);
				if (it.hasNext()) {
					currentArray = it.next();
					currentArrayCursor = position % ARRAY_SIZE;
					if (currentArray.length < currentArrayCursor)
						throw new IndexOutOfBoundsException("position " + position + " is out of bounds [0.." + ((data.size() - 1) * 500 + currentArray.length) + "]");
				} else {
					currentArray = null;
				}
			}

			public int getPosition() {
				return ARRAY_SIZE * it.getPosition() + currentArrayCursor;
			}

			public boolean hasNext() {
				return currentArray != null && currentArrayCursor < currentArray.length;
			}

			public double next() {
				if (!hasNext())
					throw new NoSuchElementException();
				double result = currentArray[currentArrayCursor];
				currentArrayCursor++;
				// After the last value of a chunk it moves straight on, so hasNext never sees a
				// spent non-null chunk.
				if (currentArrayCursor == currentArray.length) {
					if (it.hasNext()) {
						currentArray = it.next();
						currentArrayCursor = 0;
					} else
						currentArray = null;
				}
				return result;
			}
		};
	}

	public String toString() {
		return "LazyDoubleColumn[" + getLength() + "]";
	}


	// Support for LazyDoubleColumnValue.

	LazyDoubleColumn() {
	}

	@Override
	public void restoreState(Object o) throws ObjectStreamException {
		LazyDoubleColumnValue value = (LazyDoubleColumnValue) o;
		super.restoreStateAbstractLazyColumn(value);
	}

	/**
	 * The base state is written into a LazyDoubleColumnValue, which is serialized instead of this
	 * object; restoreState copies it back and throws ClassCastException for any other type.
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException {
		LazyDoubleColumnValue value = new LazyDoubleColumnValue();
		super.writeReplaceAbstractLazyColumn(value);
		return value;
	}

}
