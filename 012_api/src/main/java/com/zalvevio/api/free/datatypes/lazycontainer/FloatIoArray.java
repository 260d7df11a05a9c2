package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.base.math.misc.Aggregate;
import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.data.bioinformatics.lazycontainer.FloatIoArrayValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Map;

/**
 * Implementation of IoArray.Float.
 */

final class FloatIoArray extends AbstractIoArray<float[]> implements IoArray.Float {

	/**
	 * The value used to initialize the array.
	 */
	private float defaultValue;

	/**
	 * Constructs a lazy array with a specified length and block size.
	 * 
	 * @param length the length of the array.
	 * @param blockSize the block size.
	 * @param defaultValue the default value of the array.
	 */

	FloatIoArray(int length, int blockSize, float defaultValue) {
		// Sessions return defaultValue for any index whose block was never created.
		super(length, blockSize);
		this.defaultValue = defaultValue;
	}

	/**
	 * In this array-backed form defaultValue is never assigned, so it stays 0.0f.
	 */
	FloatIoArray(int blockSize, float[] array, int offset, int count) {
		super(blockSize, array, offset, count);
	}

	@Override
	public IoArray.Session.Float createSession() {
		// Covers the whole array, from 0 up to but not including length().
		return new FloatSession(0, length());
	}

	@Override
	public IoArray.Session.Float createSession(int start, int end) {
		return new FloatSession(start, end);
	}

	@Override
	final Class<?> getComponentType() {
		return float.class;
	}

	@Override
	final void fillDefault(float[] block, int start, int length, boolean isNew) {
		// A new float[] already holds 0.0f, so a new block is filled only for a nonzero default. A
		// reused block is always refilled.
		if (!isNew || defaultValue != 0.0f) {
			Arrays.fill(block, start, start + length, defaultValue);
		}
	}

	@Override
	final void initializeAggregates(Map<Aggregate, Number> aggregates) {
		// -Float.MAX_VALUE is the most negative finite float; Float.MIN_VALUE is the smallest
		// positive one. An empty range keeps these start values.
		aggregates.put(Aggregate.MINIMUM, Float.MAX_VALUE);
		aggregates.put(Aggregate.MAXIMUM, -Float.MAX_VALUE);
		// SUM is a double even for float data, so long runs of floats lose less precision than a
		// float total would.
		aggregates.put(Aggregate.SUM, 0.0d);
	}

	@Override
	final void updateAggregates(Map<Aggregate, Number> aggregates, float[] block, int start, int end) {
		// unbox the values here to avoid frequent boxing and unboxing in the loop later
		float min = aggregates.get(Aggregate.MINIMUM).floatValue();
		float max = aggregates.get(Aggregate.MAXIMUM).floatValue();
		double sum = aggregates.get(Aggregate.SUM).doubleValue();

		if (block == BLOCK_OF_DEFAULTS) {
			min = Math.min(min, defaultValue);
			max = Math.max(max, defaultValue);
			// The cast makes the product double; for example, 1000 elements of 0.5f add 500.0.
			sum += (double) (end - start) * defaultValue;
		} else {
			for (int i = start; i < end; i++) {
				float val = block[i];
				// A NaN never becomes the minimum or maximum, but it makes the sum NaN.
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
	 * Implementation of the IoArray.Session.Float.
	 * 
	 * The default value is copied when the session is created, so later
	 * changes to the array's default value are not seen by the session.
	 */

	private final class FloatSession extends AbstractIoArray<float[]>.AbstractSession implements IoArray.Session.Float {

		/**
		 * Copy of the default value.
		 */
		private float defaultValue = FloatIoArray.this.defaultValue;

		/**
		 * Constructs an IoArray.Session.Float.
		 * 
		 * @param start begin the session here.
		 * @param end finish the session here.
		 */

		FloatSession(int start, int end) {
			super(start, end);
		}

		@Override
		public IoArray.Float getIoArray() {
			return FloatIoArray.this;
		}

		@Override
		public float get(int index) {
			IndexOutOfBoundsExceptions.checkIndex(index, end - start);
			// Fast path for an index inside the loaded block [low, high).
			if (low <= index && index < high) {
				return block[index - low];
			}

			return getOutOfBlock(index);
		}

		/**
		 * Implements get for indices outside the current block.
		 * 
		 * @param index of float to get.
		 */

		private float getOutOfBlock(int index) {
			// No eager blocks and no created block means the value is the default, so nothing is
			// loaded or created.
			if (eagerBlocks != null || blockCreatedFor(index)) {
				moveBlock(index);
				return block[index - low];
			}

			return defaultValue;
		}

		@Override
		public void set(int index, float value) {
			IndexOutOfBoundsExceptions.checkIndex(index, end - start);
			if (index < low || high <= index) {
				moveBlock(index);
			}

			block[index - low] = value;
			// The block is marked dirty even when the value is unchanged.
			isDirty = true;
		}

		@Override
		public void add(int index, float addValue) {
			IndexOutOfBoundsExceptions.checkIndex(index, end - start);
			if (index < low || high <= index) {
				moveBlock(index);
			}

			block[index - low] += addValue;
			// Adding 0.0f does not mark the block dirty, though moveBlock has still run.
			isDirty |= addValue != 0.0f;
		}

		@Override
		public void mult(int index, float multValue) {
			IndexOutOfBoundsExceptions.checkIndex(index, end - start);
			if (index < low || high <= index) {
				moveBlock(index);
			}

			block[index - low] *= multValue;
			// Only factors other than 1.0f mark the block dirty.
			isDirty |= multValue != 1.0f;
		}

		@Override
		public void div(int index, float divValue) {
			IndexOutOfBoundsExceptions.checkIndex(index, end - start);
			if (index < low || high <= index) {
				moveBlock(index);
			}

			block[index - low] /= divValue;
			// Dividing by 0.0f yields infinity or NaN rather than throwing.
			isDirty |= divValue != 1.0f;
		}
	}

	// ------------------------------------------------------------------------

	/**
	 * Constructor for custom serialization.
	 */

	public FloatIoArray() {
	}

	public void restoreState(Object proxy) throws ObjectStreamException {
		FloatIoArrayValue state = (FloatIoArrayValue) proxy;
		// Base state first, then the fields writeReplace stores.
		super.restoreStateAbstractIoArray(state);
		eagerBlocks = state.eagerBlocks;
		defaultValue = state.defaultValue;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		FloatIoArrayValue state = new FloatIoArrayValue();
		super.writeReplaceAbstractIoArray(state);
		state.eagerBlocks = eagerBlocks;
		state.defaultValue = defaultValue;
		return state;
	}
}
