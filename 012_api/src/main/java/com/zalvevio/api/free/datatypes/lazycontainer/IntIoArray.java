package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.base.math.misc.Aggregate;
import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.data.bioinformatics.lazycontainer.IntIoArrayValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Map;

/**
 * Implementation of IoArray.Int.
 */

final class IntIoArray extends AbstractIoArray<int[]> implements IoArray.Int {

	/**
	 * The value used to initialize the array.
	 */
	private int defaultValue;

	/**
	 * Constructs a lazy array with a specified length and block size.
	 * 
	 * @param length the length of the array.
	 * @param blockSize the block size.
	 * @param defaultValue the default value of the array.
	 */

	IntIoArray(int length, int blockSize, int defaultValue) {
		// Sessions return defaultValue for any index whose block was never created.
		super(length, blockSize);
		this.defaultValue = defaultValue;
	}

	/**
	 * In this array-backed form defaultValue is never assigned, so it stays 0.
	 */
	IntIoArray(int blockSize, int[] array, int offset, int count) {
		super(blockSize, array, offset, count);
	}

	@Override
	public IoArray.Session.Int createSession() {
		// Covers the whole array, from 0 up to but not including length().
		return new IntSession(0, length());
	}

	@Override
	public IoArray.Session.Int createSession(int start, int end) {
		return new IntSession(start, end);
	}

	@Override
	final Class<?> getComponentType() {
		return int.class;
	}

	@Override
	final void fillDefault(int[] block, int start, int length, boolean isNew) {
		// A new int[] already holds 0, so a new block is filled only for a nonzero default. A
		// reused block is always refilled.
		if (!isNew || defaultValue != 0) {
			Arrays.fill(block, start, start + length, defaultValue);
		}
	}

	@Override
	final void initializeAggregates(Map<Aggregate, Number> aggregates) {
		// Integer.MIN_VALUE is the exact lowest int, so MAXIMUM needs no negated constant. An
		// empty range keeps these start values.
		aggregates.put(Aggregate.MINIMUM, Integer.MAX_VALUE);
		aggregates.put(Aggregate.MAXIMUM, Integer.MIN_VALUE);
		// SUM is a long so that totals beyond the int range do not wrap.
		aggregates.put(Aggregate.SUM, 0L);
	}

	@Override
	final void updateAggregates(Map<Aggregate, Number> aggregates, int[] block, int start, int end) {
		// unbox the values here to avoid frequent boxing and unboxing in the loop later
		int min = aggregates.get(Aggregate.MINIMUM).intValue();
		int max = aggregates.get(Aggregate.MAXIMUM).intValue();
		long sum = aggregates.get(Aggregate.SUM).longValue();

		if (block == BLOCK_OF_DEFAULTS) {
			min = Math.min(min, defaultValue);
			max = Math.max(max, defaultValue);
			// The cast to long comes before the multiplication. For example, 100000 elements of
			// default 100000 give 10^10, which would overflow an int product.
			sum += (long) (end - start) * defaultValue;
		} else {
			for (int i = start; i < end; i++) {
				int val = block[i];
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
	 * Implementation of the IoArray.Session.Int.
	 * 
	 * The default value is copied when the session is created, so later
	 * changes to the array's default value are not seen by the session.
	 */

	private final class IntSession extends AbstractIoArray<int[]>.AbstractSession implements IoArray.Session.Int {

		/**
		 * Copy of the default value.
		 */
		private int defaultValue = IntIoArray.this.defaultValue;

		/**
		 * Constructs an IoArray.Session.Int.
		 * 
		 * @param start begin the session here.
		 * @param end finish the session here.
		 */

		IntSession(int start, int end) {
			super(start, end);
		}

		@Override
		public IoArray.Int getIoArray() {
			return IntIoArray.this;
		}

		@Override
		public int get(int index) {
			// Fast path for an index inside the loaded block [low, high), indexed relative to low.
			if (low <= index && index < high) {
				return block[index - low];
			}

			return getOutOfBlock(index);
		}

		/**
		 * Implements get for indices outside the current block.
		 * 
		 * @param index of int to get.
		 */

		private int getOutOfBlock(int index) {
			// No eager blocks and no created block means the value is the default, returned
			// without creating a block.
			if (eagerBlocks != null || blockCreatedFor(index)) {
				moveBlock(index);
				return block[index - low];
			}

			return defaultValue;
		}

		@Override
		public void set(int index, int value) {
			IndexOutOfBoundsExceptions.checkIndex(index, end - start);
			if (index < low || high <= index) {
				moveBlock(index);
			}

			block[index - low] = value;
			// The block is marked dirty even when the value is unchanged.
			isDirty = true;
		}

		@Override
		public void add(int index, int addValue) {
			IndexOutOfBoundsExceptions.checkIndex(index, end - start);
			if (index < low || high <= index) {
				moveBlock(index);
			}

			block[index - low] += addValue;
			// Adding 0 does not mark the block dirty, though moveBlock has still run.
			isDirty |= addValue != 0;
		}

		@Override
		public void mult(int index, int multValue) {
			IndexOutOfBoundsExceptions.checkIndex(index, end - start);
			if (index < low || high <= index) {
				moveBlock(index);
			}

			block[index - low] *= multValue;
			// Int multiplication wraps silently on overflow. Only factors other than 1 mark the
			// block dirty.
			isDirty |= multValue != 1;
		}

		@Override
		public void div(int index, int divValue) {
			IndexOutOfBoundsExceptions.checkIndex(index, end - start);
			if (index < low || high <= index) {
				moveBlock(index);
			}

			block[index - low] /= divValue;
			// Integer division truncates toward zero. A zero divisor throws ArithmeticException
			// before the dirty flag is touched.
			isDirty |= divValue != 1;
		}
	}

	// ------------------------------------------------------------------------

	/**
	 * Default constructor for custom serialization.
	 */

	public IntIoArray() {
	}

	public void restoreState(Object proxy) throws ObjectStreamException {
		IntIoArrayValue state = (IntIoArrayValue) proxy;
		// Base state first, then the fields writeReplace stores.
		super.restoreStateAbstractIoArray(state);
		eagerBlocks = state.eagerBlocks;
		defaultValue = state.defaultValue;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		IntIoArrayValue state = new IntIoArrayValue();
		super.writeReplaceAbstractIoArray(state);
		state.eagerBlocks = eagerBlocks;
		state.defaultValue = defaultValue;
		return state;
	}
}
