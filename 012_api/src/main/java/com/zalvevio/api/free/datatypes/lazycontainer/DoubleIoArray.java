package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.base.math.misc.Aggregate;
import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.data.bioinformatics.lazycontainer.DoubleIoArrayValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Map;

/**
 * Implementation of IoArray.Double.
 */

final class DoubleIoArray extends AbstractIoArray<double[]> implements IoArray.Double {

	/**
	 * The value used to initialize the array.
	 */
	private double defaultValue;

	/**
	 * Constructs a lazy array with a specified length and block size.
	 * 
	 * @param length the length of the array.
	 * @param blockSize the block size.
	 * @param defaultValue the default value of the array.
	 */

	DoubleIoArray(int length, int blockSize, double defaultValue) {
		// Sessions return defaultValue for any index whose block was never created, so it is the
		// value of every untouched element.
		super(length, blockSize);
		this.defaultValue = defaultValue;
	}

	/**
	 * In this array-backed form defaultValue is never assigned, so it stays 0.0.
	 */
	DoubleIoArray(int blockSize, double[] array, int offset, int count) {
		super(blockSize, array, offset, count);
	}

	@Override
	public IoArray.Session.Double createSession() {
		// Covers the whole array, from 0 up to but not including length().
		return new DoubleSession(0, length());
	}

	@Override
	public IoArray.Session.Double createSession(int start, int end) {
		return new DoubleSession(start, end);
	}

	final Class<?> getComponentType() {
		return double.class;
	}

	final void fillDefault(double[] block, int start, int length, boolean isNew) {
		// A freshly allocated double[] already holds 0.0, so a new block needs filling only for a
		// nonzero default. A reused block is always refilled.
		if (!isNew || defaultValue != 0.0d) {
			Arrays.fill(block, start, start + length, defaultValue);
		}
	}

	final void initializeAggregates(Map<Aggregate, Number> aggregates) {
		// MAXIMUM starts at -Double.MAX_VALUE rather than Double.MIN_VALUE, which is the smallest
		// positive double. With an empty range these start values are kept as they are.
		aggregates.put(Aggregate.MINIMUM, Double.MAX_VALUE);
		aggregates.put(Aggregate.MAXIMUM, -Double.MAX_VALUE);
		aggregates.put(Aggregate.SUM, 0.0d);
	}

	final void updateAggregates(Map<Aggregate, Number> aggregates, double[] block, int start, int end) {
		// unbox the values here to avoid frequent boxing and unboxing in the loop later
		double min = aggregates.get(Aggregate.MINIMUM).doubleValue();
		double max = aggregates.get(Aggregate.MAXIMUM).doubleValue();
		double sum = aggregates.get(Aggregate.SUM).doubleValue();

		// This is an identity test against the shared placeholder block. Every element in it is
		// the default, so one comparison and one product replace the loop; for example, 1000
		// elements of 2.5 add 2500.0.
		if (block == BLOCK_OF_DEFAULTS) {
			min = Math.min(min, defaultValue);
			max = Math.max(max, defaultValue);
			sum += (end - start) * defaultValue;
		} else {
			for (int i = start; i < end; i++) {
				double val = block[i];
				// A NaN fails both comparisons, so it never becomes the minimum or maximum, but it
				// turns the sum into NaN.
				if (val < min) {
					min = val;
				}
				if (max < val) {
					max = val;
				}
				sum += val;
			}
		}

		// box them again
		aggregates.put(Aggregate.MINIMUM, min);
		aggregates.put(Aggregate.MAXIMUM, max);
		aggregates.put(Aggregate.SUM, sum);
	}

	/**
	 * Implementation of the IoArray.Session.Double.
	 * 
	 * The default value is copied when the session is created, so later
	 * changes to the array's default value are not seen by the session.
	 */

	private final class DoubleSession extends AbstractIoArray<double[]>.AbstractSession implements IoArray.Session.Double {

		/**
		 * Copy of the default value.
		 */
		private double defaultValue = DoubleIoArray.this.defaultValue;

		/**
		 * Constructs an IoArray.Session.Double.
		 * 
		 * @param start begin the session here.
		 * @param end finish the session here.
		 */

		DoubleSession(int start, int end) {
			super(start, end);
		}

		@Override
		public IoArray.Double getIoArray() {
			return DoubleIoArray.this;
		}

		@Override
		public double get(int index) {
			IndexOutOfBoundsExceptions.checkIndex(index, end - start);
			// Fast path for an index inside the loaded block [low, high). The block is indexed
			// relative to low.
			if (low <= index && index < high) {
				return block[index - low];
			}

			return getOutOfBlock(index);
		}

		/**
		 * Implements get for indices outside the current block.
		 * 
		 * @param index of double to get.
		 */

		private double getOutOfBlock(int index) {
			// With no eager blocks and no block created for this index, the value must be the
			// default, so it is returned without loading or creating a block.
			if (eagerBlocks != null || blockCreatedFor(index)) {
				moveBlock(index);
				return block[index - low];
			}

			return defaultValue;
		}

		@Override
		public void set(int index, double value) {
			IndexOutOfBoundsExceptions.checkIndex(index, end - start);
			// The block must cover the index before the write into block[index - low].
			if (index < low || high <= index) {
				moveBlock(index);
			}

			block[index - low] = value;
			// The block is marked dirty even when the new value equals the old one.
			isDirty = true;
		}

		@Override
		public void add(int index, double addValue) {
			IndexOutOfBoundsExceptions.checkIndex(index, end - start);
			if (index < low || high <= index) {
				moveBlock(index);
			}

			block[index - low] += addValue;
			// Adding 0.0 leaves the value unchanged and does not mark the block dirty, although
			// moveBlock has still run.
			isDirty |= addValue != 0.0d;
		}

		@Override
		public void mult(int index, double multValue) {
			IndexOutOfBoundsExceptions.checkIndex(index, end - start);
			if (index < low || high <= index) {
				moveBlock(index);
			}

			block[index - low] *= multValue;
			// Multiplying by 1.0 keeps the value, so only other factors mark the block dirty.
			isDirty |= multValue != 1.0d;
		}

		@Override
		public void div(int index, double divValue) {
			IndexOutOfBoundsExceptions.checkIndex(index, end - start);
			if (index < low || high <= index) {
				moveBlock(index);
			}

			block[index - low] /= divValue;
			// Dividing by 1.0 keeps the value. Dividing by 0.0 yields infinity or NaN rather than
			// throwing.
			isDirty |= divValue != 1.0d;
		}
	}

	// ------------------------------------------------------------------------

	/**
	 * Default constructor for custom serialization.
	 */

	public DoubleIoArray() {
	}

	public void restoreState(Object proxy) throws ObjectStreamException {
		DoubleIoArrayValue state = (DoubleIoArrayValue) proxy;
		// Base state is restored before the subclass fields, matching what writeReplace stores.
		super.restoreStateAbstractIoArray(state);
		eagerBlocks = state.eagerBlocks;
		defaultValue = state.defaultValue;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		DoubleIoArrayValue state = new DoubleIoArrayValue();
		super.writeReplaceAbstractIoArray(state);
		state.eagerBlocks = eagerBlocks;
		state.defaultValue = defaultValue;
		return state;
	}
}
