package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.lazycontainer.BooleanIoArrayValue;
import com.zalvevio.data.bioinformatics.lazycontainer.ByteIoArrayValue;
import com.zalvevio.data.bioinformatics.lazycontainer.CharIoArrayValue;
import com.zalvevio.data.bioinformatics.lazycontainer.DoubleIoArrayValue;
import com.zalvevio.data.bioinformatics.lazycontainer.FloatIoArrayValue;
import com.zalvevio.data.bioinformatics.lazycontainer.IntIoArrayValue;
import com.zalvevio.data.bioinformatics.lazycontainer.LongIoArrayValue;
import com.zalvevio.data.bioinformatics.lazycontainer.ObjectIoArrayValue;
import com.zalvevio.data.bioinformatics.lazycontainer.PackedObjectValue;
import com.zalvevio.data.bioinformatics.lazycontainer.ShortIoArrayValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.Serializable;
import java.util.Collection;

/**
 * Factory for lazy arrays.
 */
public final class IoArrayFactory {

	/**
	 * The default block size for boolean arrays.
	 */
	public static final int DEFAULT_BOOLEANS_PER_BLOCK = 1048576;//2^20=1MB / 1 b/p

	/**
	 * The default block size for byte arrays.
	 */
	public static final int DEFAULT_BYTES_PER_BLOCK = 1048576;//2^20=1MB / 1 b/p

	/**
	 * The default block size for short arrays.
	 */
	public static final int DEFAULT_SHORTS_PER_BLOCK = 524288;//2^20=1MB / 2 b/p

	/**
	 * The default block size for char arrays.
	 */
	public static final int DEFAULT_CHARS_PER_BLOCK = 524288;//2^20=1MB / 2 b/c

	/**
	 * The default block size for integer arrays.
	 */
	public static final int DEFAULT_INTS_PER_BLOCK = 262144;//2^20=1MB / 4 b/i

	/**
	 * The default block size for long arrays.
	 */
	public static final int DEFAULT_LONGS_PER_BLOCK = 131072;//2^20=1MB / 8 b/l

	/**
	 * The default block size for float arrays.
	 */
	public static final int DEFAULT_FLOATS_PER_BLOCK = 262144;//2^20=1MB / 4 b/f

	/**
	 * The default block size for double arrays.
	 */
	public static final int DEFAULT_DOUBLES_PER_BLOCK = 131072;//2^20=1MB / 8 b/d

	//
	// Create arrays with size of 'length' and default value of 0 (false for booleans).
	//
	
	/**
	 * Returns a new IoArray.Boolean of the given size and with default value false.
	 */
	public static IoArray.Boolean createBooleanArray(final int length) {
		// Every create*Array method pairs its type's DEFAULT_*_PER_BLOCK constant with that type's
		// zero value. Wider elements get fewer elements per block, so each block stays near 2^20
		// bytes.
		return new BooleanIoArray(length, DEFAULT_BOOLEANS_PER_BLOCK, false);
	}

	/**
	 * Returns a new IoArray.Byte of the given size and with default value 0.
	 */
	public static IoArray.Byte createByteArray(final int length) {
		return new ByteIoArray(length, DEFAULT_BYTES_PER_BLOCK, (byte)0);
	}

	/**
	 * Returns a new IoArray.Short of the given size and with default value 0.
	 */
	public static IoArray.Short createShortArray(final int length) {
		return new ShortIoArray(length, DEFAULT_SHORTS_PER_BLOCK, (short)0);
	}

	/**
	 * Returns a new IoArray.Char of the given size and with default value 0.
	 */
	public static IoArray.Char createCharArray(final int length) {
		return new CharIoArray(length, DEFAULT_CHARS_PER_BLOCK, (char)0);
	}

	/**
	 * Returns a new IoArray.Int of the given size and with default value 0.
	 */
	public static IoArray.Int createIntArray(final int length) {
		// An int array of length 1000000 at 262144 ints per block spans 4 blocks. The last block
		// holds 1000000 - 3 * 262144 = 213568 ints.
		return new IntIoArray(length, DEFAULT_INTS_PER_BLOCK, 0);
	}

	/**
	 * Returns a new IoArray.Long of the given size and with default value 0.
	 */
	public static IoArray.Long createLongArray(final int length) {
		return new LongIoArray(length, DEFAULT_LONGS_PER_BLOCK, 0L);
	}

	/**
	 * Returns a new IoArray.Float of the given size and with default value 0.
	 */
	public static IoArray.Float createFloatArray(final int length) {
		return new FloatIoArray(length, DEFAULT_FLOATS_PER_BLOCK, 0f);
	}

	/**
	 * Returns a new IoArray.Double of the given size and with default value 0.
	 */
	public static IoArray.Double createDoubleArray(final int length) {
		return new DoubleIoArray(length, DEFAULT_DOUBLES_PER_BLOCK, 0d);
	}

	/**
	 * Returns a new array with the given length and block size. The default
	 * value is null. Replaceable types are not allowed.
	 *
	 * @param componentType the component type
	 * @param length the length of the array
	 * @param blockSize the block size
	 * @throws IllegalArgumentException if the componentType
	 * implements Replaceable
	 */
	public static <E extends Serializable> IoArray.Object<E> createObjectArray(final Class<E> componentType, final int length, final int blockSize) {
		// The test is on the declared component type, so any class implementing Replaceable is
		// rejected. It runs before any array is built.
		if (Replaceable.class.isAssignableFrom(componentType)) {
			throw new IllegalArgumentException("Replaceables are not supported " + componentType);
		}
		// Unlike the primitive factories, the caller chooses the block size here, and every slot
		// starts as null.
		return new ObjectIoArray<E>(length, blockSize, null, componentType);
	}

	//
	// Create arrays with size of 'length' and default value of given value.
	//
	
	/**
	 * Returns a new IoArray.Boolean of the given size and with given default value.
	 */
	public static IoArray.Boolean createFilled(final int length, final boolean defaultValue) {
		// The createFilled overloads are chosen by the static type of defaultValue. A plain
		// literal 0 selects the int version, so the other numeric types need a cast or a typed
		// literal.
		return new BooleanIoArray(length, DEFAULT_BOOLEANS_PER_BLOCK, defaultValue);
	}

	/**
	 * Returns a new IoArray.Byte of the given size and with given default value.
	 */
	public static IoArray.Byte createFilled(final int length, final byte defaultValue) {
		return new ByteIoArray(length, DEFAULT_BYTES_PER_BLOCK, defaultValue);
	}

	/**
	 * Returns a new IoArray.Short of the given size and with given default value.
	 */
	public static IoArray.Short createFilled(final int length, final short defaultValue) {
		return new ShortIoArray(length, DEFAULT_SHORTS_PER_BLOCK, defaultValue);
	}

	/**
	 * Returns a new IoArray.Char of the given size and with given default value.
	 */
	public static IoArray.Char createFilled(final int length, final char defaultValue) {
		return new CharIoArray(length, DEFAULT_CHARS_PER_BLOCK, defaultValue);
	}

	/**
	 * Returns a new IoArray.Int of the given size and with given default value.
	 */
	public static IoArray.Int createFilled(final int length, final int defaultValue) {
		return new IntIoArray(length, DEFAULT_INTS_PER_BLOCK, defaultValue);
	}

	/**
	 * Returns a new IoArray.Long of the given size and with given default value.
	 */
	public static IoArray.Long createFilled(final int length, final long defaultValue) {
		return new LongIoArray(length, DEFAULT_LONGS_PER_BLOCK, defaultValue);
	}

	/**
	 * Returns a new IoArray.Float of the given size and with given default value.
	 */
	public static IoArray.Float createFilled(final int length, final float defaultValue) {
		return new FloatIoArray(length, DEFAULT_FLOATS_PER_BLOCK, defaultValue);
	}

	/**
	 * Returns a new IoArray.Double of the given size and with given default value.
	 */
	public static IoArray.Double createFilled(final int length, final double defaultValue) {
		return new DoubleIoArray(length, DEFAULT_DOUBLES_PER_BLOCK, defaultValue);
	}

	/**
	 * Returns a new array with the given length, block size and default value.
	 *
	 * @param componentType the component type
	 * @param length the length of the array
	 * @param blockSize the block size
	 * @param defaultValue the default value
	 */
	public static <E> IoArray.Object<E> createFilled(final Class<E> componentType, final int length, final int blockSize, final E defaultValue) {
		// This overload runs no Replaceable check and does not require E to be Serializable.
		// defaultValue may be null.
		return new ObjectIoArray<E>(length, blockSize, defaultValue, componentType);
	}

	//
	// Create arrays with default block size from a range of the given array.
	//
	
	/**
	 * Returns a new IoArray.Boolean with count elements of the array starting at offset.
	 */
	public static IoArray.Boolean createCopy(final boolean[] array, final int offset, final int count) {
		// The createCopy methods take count elements starting at array[offset]; e.g. offset 2 and
		// count 3 take indices 2, 3 and 4.
		return new BooleanIoArray(DEFAULT_BOOLEANS_PER_BLOCK, array, offset, count);
	}

	/**
	 * Returns a new IoArray.Byte with count elements of the array starting at offset.
	 */
	public static IoArray.Byte createCopy(final byte[] array, final int offset, final int count) {
		return new ByteIoArray(DEFAULT_BYTES_PER_BLOCK, array, offset, count);
	}

	/**
	 * Returns a new IoArray.Short with count elements of the array starting at offset.
	 */
	public static IoArray.Short createCopy(final short[] array, final int offset, final int count) {
		return new ShortIoArray(DEFAULT_SHORTS_PER_BLOCK, array, offset, count);
	}

	/**
	 * Returns a new IoArray.Char with count elements of the array starting at offset.
	 */
	public static IoArray.Char createCopy(final char[] array, final int offset, final int count) {
		return new CharIoArray(DEFAULT_CHARS_PER_BLOCK, array, offset, count);
	}

	/**
	 * Returns a new IoArray.Int with count elements of the array starting at offset.
	 */
	public static IoArray.Int createCopy(final int[] array, final int offset, final int count) {
		return new IntIoArray(DEFAULT_INTS_PER_BLOCK, array, offset, count);
	}

	/**
	 * Returns a new IoArray.Long with count elements of the array starting at offset.
	 */
	public static IoArray.Long createCopy(final long[] array, final int offset, final int count) {
		return new LongIoArray(DEFAULT_LONGS_PER_BLOCK, array, offset, count);
	}

	/**
	 * Returns a new IoArray.Float with count elements of the array starting at offset.
	 */
	public static IoArray.Float createCopy(final float[] array, final int offset, final int count) {
		return new FloatIoArray(DEFAULT_FLOATS_PER_BLOCK, array, offset, count);
	}

	/**
	 * Returns a new IoArray.Double with count elements of the array starting at offset.
	 */
	public static IoArray.Double createCopy(final double[] array, final int offset, final int count) {
		return new DoubleIoArray(DEFAULT_DOUBLES_PER_BLOCK, array, offset, count);
	}

	//
	// Create arrays from a given array.
	//
	
	/**
	 * Returns a new array created from a range of the given array with the given block size.
	 *
	 * @param blockSize the block size
	 * @param array the array to use
	 * @param offset the first index in the array
	 * @param count the number of elements
	 */
	public static <E> IoArray.Object<E> createCopy(final int blockSize, final E[] array, final int offset, final int count) {
		// Here the block size comes first in the argument list. The primitive createCopy overloads
		// always use the type's default block size.
		return new ObjectIoArray<E>(blockSize, array, offset, count);
	}

	/**
	 * Returns Resolvables for all concrete IoArray implementations.
	 */
	public static Collection<Resolvable> getResolvables() {
		// One Resolvable per concrete type, each pairing a fresh empty instance with the
		// value-object class it is written as. A type without an entry gets no Resolvable from
		// this method.
		return CreateList.<Resolvable>with(new Resolvable() {
			public Replaceable getReplaceable() {
				// Every call returns a new empty instance, so a filled instance is never shared
				// between lookups.
				return new BooleanIoArray();
			}
			public Class<?> getValueObjectClass() {
				return BooleanIoArrayValue.class;
			}
		}).and(new Resolvable() {
			public Replaceable getReplaceable() {
				return new ByteIoArray();
			}
			public Class<?> getValueObjectClass() {
				return ByteIoArrayValue.class;
			}
		}).and(new Resolvable() {
			public Replaceable getReplaceable() {
				return new ShortIoArray();
			}
			public Class<?> getValueObjectClass() {
				return ShortIoArrayValue.class;
			}
		}).and(new Resolvable() {
			public Replaceable getReplaceable() {
				return new CharIoArray();
			}
			public Class<?> getValueObjectClass() {
				return CharIoArrayValue.class;
			}
		}).and(new Resolvable() {
			public Replaceable getReplaceable() {
				return new IntIoArray();
			}
			public Class<?> getValueObjectClass() {
				return IntIoArrayValue.class;
			}
		}).and(new Resolvable() {
			public Replaceable getReplaceable() {
				return new LongIoArray();
			}
			public Class<?> getValueObjectClass() {
				return LongIoArrayValue.class;
			}
		}).and(new Resolvable() {
			public Replaceable getReplaceable() {
				return new FloatIoArray();
			}
			public Class<?> getValueObjectClass() {
				return FloatIoArrayValue.class;
			}
		}).and(new Resolvable() {
			public Replaceable getReplaceable() {
				return new DoubleIoArray();
			}
			public Class<?> getValueObjectClass() {
				return DoubleIoArrayValue.class;
			}
		}).and(new Resolvable() {
			public Replaceable getReplaceable() {
				// A single entry with element type Object serves ObjectIoArray for all element
				// types.
				return new ObjectIoArray<Object>();
			}
			public Class<?> getValueObjectClass() {
				return ObjectIoArrayValue.class;
			}
		}).and(new Resolvable() {
			public Replaceable getReplaceable() {
				// PackedObject is part of this collection too, paired with PackedObjectValue.
				return new PackedObject<Object>();
			}
			public Class<?> getValueObjectClass() {
				return PackedObjectValue.class;
			}
		}).done();
	}

}
