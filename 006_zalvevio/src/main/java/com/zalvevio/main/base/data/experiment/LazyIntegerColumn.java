/*
 * Stores a column of ints as a lazily persisted list of chunks of up to 500 values. The factories
 * build chunks from an iterator, an array or another column and check the list back into the
 * AbstractLazyColumn base. toIntegerArray flattens all chunks into an array held under a soft
 * reference, and the movable iterators step through chunks by index and offset. Serialization
 * replaces the column with a LazyIntegerColumnValue.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.main.base.data.experiment.IntegerColumn;
import com.zalvevio.plugins.microarray.object.value.LazyIntegerColumnValue;

import java.io.ObjectStreamException;
import java.lang.ref.SoftReference;
import java.util.NoSuchElementException;

final class LazyIntegerColumn extends AbstractLazyColumn<Integer, int[]> implements IntegerColumn {

	private static final long serialVersionUID = 2655689331760221256L;
	/**
	 * Chunk length for all but the last chunk; the literal 500 in moveTo must stay equal to it.
	 */
	private static final int ARRAY_SIZE = 500;
	private static final int BLOCK_SIZE = 10;
	/**
	 * Soft cache of the flattened array; it is transient and may be cleared at any time.
	 */
	private transient SoftReference<int[]> cachedIntegerArray = new SoftReference<int[]>(null);

	private LazyIntegerColumn(LazyReference<?> lazyReferenceParent, int length) {
		super(lazyReferenceParent, BLOCK_SIZE, length);
	}

	/**
	 * The chunks are written before count is compared with the values actually read, so a mismatch
	 * throws after the list was filled but before check-in. Example: 1001 values give chunks of
	 * 500, 500 and 1.
	 */
	public static IntegerColumn createFromIterator(LazyReference<?> lazyReferenceParent, IntegerIterator iterator, int count) {
		LazyIntegerColumn ldc = new LazyIntegerColumn(lazyReferenceParent, count);
		IoList<int[]> data = ldc.checkOutList();
		int countCheck = 0;
		while (iterator.hasNext()) {
			int[] array = new int[ARRAY_SIZE];
			for (int j = 0; j < array.length; j++) {
				if (!iterator.hasNext()) {
					// The last chunk is cut to the j values the iterator still had.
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
	 * No count check is needed because the length comes from the array; an empty array adds no
	 * chunks.
	 */
	public static IntegerColumn createFromArray(LazyReference<?> lazyReferenceParent, int[] ints) {
		LazyIntegerColumn ldc = new LazyIntegerColumn(lazyReferenceParent, ints.length);
		IoList<int[]> data = ldc.checkOutList();
		int i = 0;
		while (i < ints.length) {
			int[] array = new int[ARRAY_SIZE];
			for (int j = 0; j < array.length; j++) {
				if (i >= ints.length) {
					int[] shorterArray = new int[j];
					System.arraycopy(array, 0, shorterArray, 0, j);
					array = shorterArray;
					break;
				}
				array[j] = ints[i++];
			}
			data.add(array);
		}
		ldc.checkInList(data);
		return ldc;
	}

	public static IntegerColumn createFromColumn(LazyReference<?> lazyReferenceParent, IntegerColumn column) {
		return createFromIterator(lazyReferenceParent, column.getMovableIntegerIterator(), column.getLength());
	}

	public int[] toIntegerArray() {
		// The array is rebuilt only when the soft reference is empty, and each caller gets its own
		// clone.
		int[] cached = cachedIntegerArray.get();
		if (cached == null) {
			cached = new int[getLength()];
			fill(cached);
			cachedIntegerArray = new SoftReference<int[]>(cached);
		}
		return cached.clone();
	}

	/**
	 * Copies each chunk into buffer at the running offset until buffer is full or the chunks are
	 * used up; unfilled slots stay zero.
	 */
	private void fill(final int[] buffer) {
		IoList<int[]> data = checkOutList();
		int count = 0; // count of values filled into buffer
		int dataIndex = 0;
		while (count < buffer.length && dataIndex < data.size()) {
			int[] dataArray = data.get(dataIndex);
			int n = Math.min(dataArray.length, buffer.length - count);
			System.arraycopy(dataArray, 0, buffer, count, n);
			count += n;
			dataIndex++;
		}
	}

	/**
	 * Boxes each int from the primitive iterator; remove always throws.
	 */
	public MovableObjectIterator<Integer> getMovableObjectIterator() {
		return new MovableObjectIterator<Integer>() {
			private final MovableIntegerIterator it = getMovableIntegerIterator();

			public void moveTo(int position) {
				it.moveTo(position);
			}

			public boolean hasNext() {
				return it.hasNext();
			}

			public Integer next() {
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

	public MovableIntegerIterator getMovableIntegerIterator() {
		return new MovableIntegerIterator() {
			// Each iterator has its own checkout and chunk cursor, independent of other iterators.
			private final IoList<int[]> data = checkOutList();
			private final MovableObjectIterator<int[]> it = data.movableIterator(0);
			private int[] currentArray;
			private int currentArrayCursor = 0;

			{
				// Starts on the first chunk; with no chunks, currentArray stays null and hasNext
				// is false.
				moveTo(0);
			}

			// Position 750 selects chunk 750/500 = 1 at offset 250. An offset equal to the chunk
			// length is accepted and yields no further values.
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

			public int next() {
				if (!hasNext())
					throw new NoSuchElementException();
				int result = currentArray[currentArrayCursor];
				currentArrayCursor++;
				// Advancing here, rather than in hasNext, keeps currentArray either null or
				// pointing at an unread value.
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
		return "LazyIntegerColumn[" + getLength() + "]";
	}


	// Support for LazyIntegerColumnValue.

	LazyIntegerColumn() {
	}

	@Override
	public void restoreState(Object o) throws ObjectStreamException {
		LazyIntegerColumnValue value = (LazyIntegerColumnValue) o;
		super.restoreStateAbstractLazyColumn(value);
	}

	/**
	 * Serialization writes a LazyIntegerColumnValue carrying the base state, and restoreState
	 * loads it back into this instance.
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException {
		LazyIntegerColumnValue value = new LazyIntegerColumnValue();
		super.writeReplaceAbstractLazyColumn(value);
		return value;
	}

}
