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

/**
 * This class is like {@link LazyColumn} but stores
 * columns of numerical values.
 */

/*
 * implementation notes: Rather than storing each value as a boxed Double,
 * the class keeps its values in an IoList of chunks of doubles. Each
 * chunk holds 500 doubles. The toDoubleArray method exists to give access
 * to the entire column as an array.
 *
 * Each instance keeps a softly reachable reference to such a double[]. If non-null,
 * a copy of it is returned by the toDoubleArray method.
 */
final class LazyDoubleColumn extends AbstractLazyColumn<Double,double[]> implements DoubleColumn
{
  private static final long serialVersionUID = 2655689331760221256L;

	private transient SoftReference<double[]> cachedDoubleArray = new SoftReference<double[]>(null);
	private final static int IO_LIST_LENGTH = 500;

	private LazyDoubleColumn(LazyReference<?> ref, int size)
	{
		super(ref, 10, size);
	}

	/**
	 * Creates a lazy column with the provided values.
	 *
	 * @param ref
	 *            a record of where the IoLists are to be stored
	 * @param it
	 *            all the values to be stored in the column
	 * @param size
	 *            value must match the length of the iterator
	 */
	public static DoubleColumn createFromIterator(LazyReference<?> ref, DoubleIterator it, int size)
	{
		LazyDoubleColumn result = new LazyDoubleColumn(ref, size);
		IoList<double[]> list = result.checkOutList();
		int total = 0;
		while (it.hasNext()) {
			// Values are stored in chunks of IO_LIST_LENGTH. Only the last chunk can be shorter:
			// 1,234 values give chunks of 500, 500 and 234.
			double[] chunk = new double[LazyDoubleColumn.IO_LIST_LENGTH];
			int i = 0;
			while (i < chunk.length && it.hasNext()) {
				chunk[i++] = it.next();
				total++;
			}
			if (i < chunk.length) {
				// Trims the final partial chunk so that chunk lengths add up to the element count.
				chunk = ArrayTools.newLength(chunk, i);
			}
			list.add(chunk);
		}
		// The count is checked only after the whole iterator has been consumed.
		if (size != total) {
			throw new IllegalArgumentException("Iterator produced " + total + " elements, expected " + size);
		}
		result.checkInList(list);
		return result;
	}

	/**
	 * Creates a column with the provided values.
	 *
	 * @param ref
	 *            a record of where the IoLists are to be stored
	 * @param values
	 *            all the values to be stored in the column
	 */
	public static DoubleColumn createFromArray(LazyReference<?> ref, double[] values)
	{
		LazyDoubleColumn result = new LazyDoubleColumn(ref, values.length);
		IoList<double[]> list = result.checkOutList();
		int i = 0;
		while (i < values.length) {
			// Same chunking as createFromIterator. An empty array produces no chunks.
			double[] chunk = new double[LazyDoubleColumn.IO_LIST_LENGTH];
			int j = 0;
			while (j < chunk.length && i < values.length) {
				chunk[j++] = values[i++];
			}
			if (j < chunk.length) {
				double[] tmp = new double[j];
				System.arraycopy(chunk, 0, tmp, 0, tmp.length);
				chunk = tmp;
			}
			list.add(chunk);
		}
		result.checkInList(list);
		return result;
	}

	/**
	 * Creates a lazy column with the provided values.
	 *
	 * @param ref
	 *            a record of where the IoLists are to be stored
	 * @param values
	 *            all the values to be stored in the column
	 */
	public static DoubleColumn createFromColumn(LazyReference<?> ref, DoubleColumn values)
	{
		return createFromIterator(ref, values.getMovableDoubleIterator(), values.getLength());
	}
	
	@Override
	public double[] toDoubleArray()
	{
		double[] array = cachedDoubleArray.get();
		if (array == null) {
			array = new double[getLength()];
			fill(array);
			cachedDoubleArray = new SoftReference<double[]>(array);
		}
		// Returns a copy, so callers cannot change the cached array.
		return array.clone();
	}

	private void fill(double[] target)
	{
		IoList<double[]> list = checkOutList();
		// Number of doubles copied so far:
		int n = 0;
		// Stops at whichever ends first: the target is full or the chunks run out.
		for (int i = 0; n < target.length && i < list.size(); i++) {
			double[] chunk = list.get(i);
			int len = Math.min(chunk.length, target.length - n);
			System.arraycopy(chunk, 0, target, n, len);
			n += len;
		}
	}

	@Override
	public MovableObjectIterator<Double> getMovableObjectIterator()
	{
		// Boxed view over the primitive iterator. Every call to next boxes a double.
		return new MovableObjectIterator<Double>()
		{
			private final MovableDoubleIterator it = getMovableDoubleIterator();
			@Override
			public void moveTo(int position)
			{
				it.moveTo(position);
			}

			@Override
			public boolean hasNext()
			{
				return it.hasNext();
			}

			@Override
			public Double next()
			{
				return it.next();
			}
			@Override
			public int getPosition()
			{
				return it.getPosition();
			}

			@Override
			public void remove()
			{
				// Columns are immutable, so removal is not supported.
				throw new UnsupportedOperationException();
			}
		};
	}
	@Override

	public MovableDoubleIterator getMovableDoubleIterator()
	{
		
		return new MovableDoubleIterator()
		{
			private final IoList<double[]> chunks = checkOutList();
			private final MovableObjectIterator<double[]> chunkIterator = chunks.movableIterator(0);
			private double[] currentChunk;
			private int chunkOffset = 0;
			{
				// Runs when the iterator is created, so currentChunk is set before the first call
				// to hasNext.
				moveTo(0);
			}

			@Override
			public void moveTo(int position)
			{
				if (position < 0 || chunks.size() * IO_LIST_LENGTH < position) {
					throw new IndexOutOfBoundsException("position " + position + " is out of bounds; "
							+ "iterator contains at most " + chunks.size() * IO_LIST_LENGTH + " elements");
				}
				// A position splits into a chunk index and an offset. Position 1,234 is chunk 2,
				// offset 234.
				chunkIterator.moveTo(position / IO_LIST_LENGTH);
				if (chunkIterator.hasNext()) {
					currentChunk = chunkIterator.next();
					chunkOffset = position % IO_LIST_LENGTH;
					// An offset equal to the chunk length is allowed and marks the end. Any larger
					// offset throws.
					if (currentChunk.length < chunkOffset) {
						throw new IndexOutOfBoundsException("position " + position + " is out of bounds [0.." + ((chunks.size() - 1) * IO_LIST_LENGTH + currentChunk.length) + "]");
					}
				} else {
					// There is no chunk at that index, so hasNext reports false.
					currentChunk = null;
				}
			}

			@Override
			public int getPosition()
			{
				return chunkIterator.getPosition() * IO_LIST_LENGTH + chunkOffset;
			}

			@Override
			public boolean hasNext()
			{
				if (currentChunk == null || chunkOffset >= currentChunk.length) {
					return false;
				} else {
					return true;
				}
			}

			@Override
			public double next()
			{
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				double value = currentChunk[chunkOffset];
				chunkOffset++;
				// Moves to the next chunk as soon as the current one is used up, so hasNext only
				// has to check the current chunk.
				if (chunkOffset == currentChunk.length) {
					if (chunkIterator.hasNext()) {
						currentChunk = chunkIterator.next();
						chunkOffset = 0;
					} else {
						currentChunk = null;
					}
				}
				return value;
			}
		};
	}

	@Override
	public String toString()
	{
		return "LazyDoubleColumn[" + getLength() + "]";
	}

	/**
	 * Creates empty column. Used for deserialisation.
	 */
	// ***************************************
	// *********** Persistable ***************
	// ***************************************
	LazyDoubleColumn()
	{}

	@Override
  public void restoreState(Object val) throws ObjectStreamException
	{
		super.restoreStateAbstractLazyColumn((LazyDoubleColumnValue) val);
	}

	@Override
  public Object writeReplace() throws ObjectStreamException
	{
		LazyDoubleColumnValue value = new LazyDoubleColumnValue();
		super.writeReplaceAbstractLazyColumn(value);
		return value;
	}
}
