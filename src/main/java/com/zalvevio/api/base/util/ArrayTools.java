package com.zalvevio.api.base.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Helpers for arrays of objects and of primitives: sub-arrays, filling, searching, counting,
 * converting and simple statistics. Ranges are half-open: from is included, to is not.
 */
public final class ArrayTools {

	/** Shared empty arrays. Being empty, they cannot be changed. */
	public static final Object[] NO_OBJECTS = new Object[0];
	public static final byte[] NO_BYTES = new byte[0];
	public static final int[] NO_INTS = new int[0];
	public static final double[] NO_DOUBLES = new double[0];

	private ArrayTools() {
	}

	/**
	 * Minimum, average and maximum of an array, computed in one pass.
	 */
	public static final class MinAvgMax {

		private final double min;
		private final double avg;
		private final double max;

		MinAvgMax(double min, double avg, double max) {
			this.min = min;
			this.avg = avg;
			this.max = max;
		}

		public double getMin() {
			return min;
		}

		public double getAvg() {
			return avg;
		}

		public double getMax() {
			return max;
		}
	}

	/**
	 * @throws IllegalArgumentException if from and to do not form a range within 0..size.
	 */
	public static void checkRangeArgs(int size, int from, int to) {
		if (from < 0 || to > size || from > to) {
			throw new IllegalArgumentException("Invalid range [" + from + ", " + to + ") for size " + size);
		}
	}

	public static boolean[] getSubArray(boolean[] array, int from, int to) {
		return Arrays.copyOfRange(array, from, to);
	}

	/**
	 * @return a copy of the array with the given length, cut or padded with default values.
	 */
	public static boolean[] newLength(boolean[] array, int length) {
		return Arrays.copyOf(array, length);
	}

	/**
	 * Reverses the array in place.
	 */
	public static void reverse(boolean[] array) {
		for (int i = 0, j = array.length - 1; i < j; i++, j--) {
			boolean t = array[i];
			array[i] = array[j];
			array[j] = t;
		}
	}

	public static void swap(boolean[] array, int i, int j) {
		boolean t = array[i];
		array[i] = array[j];
		array[j] = t;
	}

	public static boolean[] clone(boolean[] array) {
		return array == null ? null : array.clone();
	}

	public static List<Boolean> toList(boolean[] array) {
		return toList(array, 0, array.length);
	}

	public static List<Boolean> toList(boolean[] array, int from, int to) {
		List<Boolean> list = new ArrayList<Boolean>(to - from);
		for (int i = from; i < to; i++) {
			list.add(array[i]);
		}
		return list;
	}

	public static boolean[] toPrimitives(Boolean[] array) {
		boolean[] result = new boolean[array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = array[i];
		}
		return result;
	}

	public static int countOccurrences(boolean[] array, boolean value) {
		int count = 0;
		for (boolean v : array) {
			if (v == value) count++;
		}
		return count;
	}

	/**
	 * @return the first index holding value, or -1.
	 */
	public static int indexOf(boolean[] array, boolean value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) return i;
		}
		return -1;
	}

	/**
	 * @return the last index holding value, or -1.
	 */
	public static int lastIndexOf(boolean[] array, boolean value) {
		for (int i = array.length - 1; i >= 0; i--) {
			if (array[i] == value) return i;
		}
		return -1;
	}

	public static boolean[] createFilled(int length, boolean value) {
		boolean[] result = new boolean[length];
		Arrays.fill(result, value);
		return result;
	}

	/**
	 * @return one array holding the given arrays one after the other.
	 */
	public static boolean[] concatenate(boolean[]... arrays) {
		int length = 0;
		for (boolean[] a : arrays) {
			length += a.length;
		}
		boolean[] result = new boolean[length];
		int pos = 0;
		for (boolean[] a : arrays) {
			System.arraycopy(a, 0, result, pos, a.length);
			pos += a.length;
		}
		return result;
	}

	/**
	 * @throws IllegalArgumentException if the array does not have the given length.
	 */
	public static void checkLength(boolean[] array, int length) {
		if (array.length != length) {
			throw new IllegalArgumentException("Array length " + array.length + " where " + length + " was expected");
		}
	}

	public static byte[] getSubArray(byte[] array, int from, int to) {
		return Arrays.copyOfRange(array, from, to);
	}

	/**
	 * @return a copy of the array with the given length, cut or padded with default values.
	 */
	public static byte[] newLength(byte[] array, int length) {
		return Arrays.copyOf(array, length);
	}

	/**
	 * Reverses the array in place.
	 */
	public static void reverse(byte[] array) {
		for (int i = 0, j = array.length - 1; i < j; i++, j--) {
			byte t = array[i];
			array[i] = array[j];
			array[j] = t;
		}
	}

	public static void swap(byte[] array, int i, int j) {
		byte t = array[i];
		array[i] = array[j];
		array[j] = t;
	}

	public static byte[] clone(byte[] array) {
		return array == null ? null : array.clone();
	}

	public static List<Byte> toList(byte[] array) {
		return toList(array, 0, array.length);
	}

	public static List<Byte> toList(byte[] array, int from, int to) {
		List<Byte> list = new ArrayList<Byte>(to - from);
		for (int i = from; i < to; i++) {
			list.add(array[i]);
		}
		return list;
	}

	public static byte[] toPrimitives(Byte[] array) {
		byte[] result = new byte[array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = array[i];
		}
		return result;
	}

	public static int countOccurrences(byte[] array, byte value) {
		int count = 0;
		for (byte v : array) {
			if (v == value) count++;
		}
		return count;
	}

	/**
	 * @return the first index holding value, or -1.
	 */
	public static int indexOf(byte[] array, byte value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) return i;
		}
		return -1;
	}

	/**
	 * @return the last index holding value, or -1.
	 */
	public static int lastIndexOf(byte[] array, byte value) {
		for (int i = array.length - 1; i >= 0; i--) {
			if (array[i] == value) return i;
		}
		return -1;
	}

	public static byte[] createFilled(int length, byte value) {
		byte[] result = new byte[length];
		Arrays.fill(result, value);
		return result;
	}

	/**
	 * @return one array holding the given arrays one after the other.
	 */
	public static byte[] concatenate(byte[]... arrays) {
		int length = 0;
		for (byte[] a : arrays) {
			length += a.length;
		}
		byte[] result = new byte[length];
		int pos = 0;
		for (byte[] a : arrays) {
			System.arraycopy(a, 0, result, pos, a.length);
			pos += a.length;
		}
		return result;
	}

	/**
	 * @throws IllegalArgumentException if the array does not have the given length.
	 */
	public static void checkLength(byte[] array, int length) {
		if (array.length != length) {
			throw new IllegalArgumentException("Array length " + array.length + " where " + length + " was expected");
		}
	}

	public static char[] getSubArray(char[] array, int from, int to) {
		return Arrays.copyOfRange(array, from, to);
	}

	/**
	 * @return a copy of the array with the given length, cut or padded with default values.
	 */
	public static char[] newLength(char[] array, int length) {
		return Arrays.copyOf(array, length);
	}

	/**
	 * Reverses the array in place.
	 */
	public static void reverse(char[] array) {
		for (int i = 0, j = array.length - 1; i < j; i++, j--) {
			char t = array[i];
			array[i] = array[j];
			array[j] = t;
		}
	}

	public static void swap(char[] array, int i, int j) {
		char t = array[i];
		array[i] = array[j];
		array[j] = t;
	}

	public static char[] clone(char[] array) {
		return array == null ? null : array.clone();
	}

	public static List<Character> toList(char[] array) {
		return toList(array, 0, array.length);
	}

	public static List<Character> toList(char[] array, int from, int to) {
		List<Character> list = new ArrayList<Character>(to - from);
		for (int i = from; i < to; i++) {
			list.add(array[i]);
		}
		return list;
	}

	public static char[] toPrimitives(Character[] array) {
		char[] result = new char[array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = array[i];
		}
		return result;
	}

	public static int countOccurrences(char[] array, char value) {
		int count = 0;
		for (char v : array) {
			if (v == value) count++;
		}
		return count;
	}

	/**
	 * @return the first index holding value, or -1.
	 */
	public static int indexOf(char[] array, char value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) return i;
		}
		return -1;
	}

	/**
	 * @return the last index holding value, or -1.
	 */
	public static int lastIndexOf(char[] array, char value) {
		for (int i = array.length - 1; i >= 0; i--) {
			if (array[i] == value) return i;
		}
		return -1;
	}

	public static char[] createFilled(int length, char value) {
		char[] result = new char[length];
		Arrays.fill(result, value);
		return result;
	}

	/**
	 * @return one array holding the given arrays one after the other.
	 */
	public static char[] concatenate(char[]... arrays) {
		int length = 0;
		for (char[] a : arrays) {
			length += a.length;
		}
		char[] result = new char[length];
		int pos = 0;
		for (char[] a : arrays) {
			System.arraycopy(a, 0, result, pos, a.length);
			pos += a.length;
		}
		return result;
	}

	/**
	 * @throws IllegalArgumentException if the array does not have the given length.
	 */
	public static void checkLength(char[] array, int length) {
		if (array.length != length) {
			throw new IllegalArgumentException("Array length " + array.length + " where " + length + " was expected");
		}
	}

	public static short[] getSubArray(short[] array, int from, int to) {
		return Arrays.copyOfRange(array, from, to);
	}

	/**
	 * @return a copy of the array with the given length, cut or padded with default values.
	 */
	public static short[] newLength(short[] array, int length) {
		return Arrays.copyOf(array, length);
	}

	/**
	 * Reverses the array in place.
	 */
	public static void reverse(short[] array) {
		for (int i = 0, j = array.length - 1; i < j; i++, j--) {
			short t = array[i];
			array[i] = array[j];
			array[j] = t;
		}
	}

	public static void swap(short[] array, int i, int j) {
		short t = array[i];
		array[i] = array[j];
		array[j] = t;
	}

	public static short[] clone(short[] array) {
		return array == null ? null : array.clone();
	}

	public static List<Short> toList(short[] array) {
		return toList(array, 0, array.length);
	}

	public static List<Short> toList(short[] array, int from, int to) {
		List<Short> list = new ArrayList<Short>(to - from);
		for (int i = from; i < to; i++) {
			list.add(array[i]);
		}
		return list;
	}

	public static short[] toPrimitives(Short[] array) {
		short[] result = new short[array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = array[i];
		}
		return result;
	}

	public static int countOccurrences(short[] array, short value) {
		int count = 0;
		for (short v : array) {
			if (v == value) count++;
		}
		return count;
	}

	/**
	 * @return the first index holding value, or -1.
	 */
	public static int indexOf(short[] array, short value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) return i;
		}
		return -1;
	}

	/**
	 * @return the last index holding value, or -1.
	 */
	public static int lastIndexOf(short[] array, short value) {
		for (int i = array.length - 1; i >= 0; i--) {
			if (array[i] == value) return i;
		}
		return -1;
	}

	public static short[] createFilled(int length, short value) {
		short[] result = new short[length];
		Arrays.fill(result, value);
		return result;
	}

	/**
	 * @return one array holding the given arrays one after the other.
	 */
	public static short[] concatenate(short[]... arrays) {
		int length = 0;
		for (short[] a : arrays) {
			length += a.length;
		}
		short[] result = new short[length];
		int pos = 0;
		for (short[] a : arrays) {
			System.arraycopy(a, 0, result, pos, a.length);
			pos += a.length;
		}
		return result;
	}

	/**
	 * @throws IllegalArgumentException if the array does not have the given length.
	 */
	public static void checkLength(short[] array, int length) {
		if (array.length != length) {
			throw new IllegalArgumentException("Array length " + array.length + " where " + length + " was expected");
		}
	}

	public static int[] getSubArray(int[] array, int from, int to) {
		return Arrays.copyOfRange(array, from, to);
	}

	/**
	 * @return a copy of the array with the given length, cut or padded with default values.
	 */
	public static int[] newLength(int[] array, int length) {
		return Arrays.copyOf(array, length);
	}

	/**
	 * Reverses the array in place.
	 */
	public static void reverse(int[] array) {
		for (int i = 0, j = array.length - 1; i < j; i++, j--) {
			int t = array[i];
			array[i] = array[j];
			array[j] = t;
		}
	}

	public static void swap(int[] array, int i, int j) {
		int t = array[i];
		array[i] = array[j];
		array[j] = t;
	}

	public static int[] clone(int[] array) {
		return array == null ? null : array.clone();
	}

	public static List<Integer> toList(int[] array) {
		return toList(array, 0, array.length);
	}

	public static List<Integer> toList(int[] array, int from, int to) {
		List<Integer> list = new ArrayList<Integer>(to - from);
		for (int i = from; i < to; i++) {
			list.add(array[i]);
		}
		return list;
	}

	public static int[] toPrimitives(Integer[] array) {
		int[] result = new int[array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = array[i];
		}
		return result;
	}

	public static int countOccurrences(int[] array, int value) {
		int count = 0;
		for (int v : array) {
			if (v == value) count++;
		}
		return count;
	}

	/**
	 * @return the first index holding value, or -1.
	 */
	public static int indexOf(int[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) return i;
		}
		return -1;
	}

	/**
	 * @return the last index holding value, or -1.
	 */
	public static int lastIndexOf(int[] array, int value) {
		for (int i = array.length - 1; i >= 0; i--) {
			if (array[i] == value) return i;
		}
		return -1;
	}

	public static int[] createFilled(int length, int value) {
		int[] result = new int[length];
		Arrays.fill(result, value);
		return result;
	}

	/**
	 * @return one array holding the given arrays one after the other.
	 */
	public static int[] concatenate(int[]... arrays) {
		int length = 0;
		for (int[] a : arrays) {
			length += a.length;
		}
		int[] result = new int[length];
		int pos = 0;
		for (int[] a : arrays) {
			System.arraycopy(a, 0, result, pos, a.length);
			pos += a.length;
		}
		return result;
	}

	/**
	 * @throws IllegalArgumentException if the array does not have the given length.
	 */
	public static void checkLength(int[] array, int length) {
		if (array.length != length) {
			throw new IllegalArgumentException("Array length " + array.length + " where " + length + " was expected");
		}
	}

	public static long[] getSubArray(long[] array, int from, int to) {
		return Arrays.copyOfRange(array, from, to);
	}

	/**
	 * @return a copy of the array with the given length, cut or padded with default values.
	 */
	public static long[] newLength(long[] array, int length) {
		return Arrays.copyOf(array, length);
	}

	/**
	 * Reverses the array in place.
	 */
	public static void reverse(long[] array) {
		for (int i = 0, j = array.length - 1; i < j; i++, j--) {
			long t = array[i];
			array[i] = array[j];
			array[j] = t;
		}
	}

	public static void swap(long[] array, int i, int j) {
		long t = array[i];
		array[i] = array[j];
		array[j] = t;
	}

	public static long[] clone(long[] array) {
		return array == null ? null : array.clone();
	}

	public static List<Long> toList(long[] array) {
		return toList(array, 0, array.length);
	}

	public static List<Long> toList(long[] array, int from, int to) {
		List<Long> list = new ArrayList<Long>(to - from);
		for (int i = from; i < to; i++) {
			list.add(array[i]);
		}
		return list;
	}

	public static long[] toPrimitives(Long[] array) {
		long[] result = new long[array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = array[i];
		}
		return result;
	}

	public static int countOccurrences(long[] array, long value) {
		int count = 0;
		for (long v : array) {
			if (v == value) count++;
		}
		return count;
	}

	/**
	 * @return the first index holding value, or -1.
	 */
	public static int indexOf(long[] array, long value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) return i;
		}
		return -1;
	}

	/**
	 * @return the last index holding value, or -1.
	 */
	public static int lastIndexOf(long[] array, long value) {
		for (int i = array.length - 1; i >= 0; i--) {
			if (array[i] == value) return i;
		}
		return -1;
	}

	public static long[] createFilled(int length, long value) {
		long[] result = new long[length];
		Arrays.fill(result, value);
		return result;
	}

	/**
	 * @return one array holding the given arrays one after the other.
	 */
	public static long[] concatenate(long[]... arrays) {
		int length = 0;
		for (long[] a : arrays) {
			length += a.length;
		}
		long[] result = new long[length];
		int pos = 0;
		for (long[] a : arrays) {
			System.arraycopy(a, 0, result, pos, a.length);
			pos += a.length;
		}
		return result;
	}

	/**
	 * @throws IllegalArgumentException if the array does not have the given length.
	 */
	public static void checkLength(long[] array, int length) {
		if (array.length != length) {
			throw new IllegalArgumentException("Array length " + array.length + " where " + length + " was expected");
		}
	}

	public static float[] getSubArray(float[] array, int from, int to) {
		return Arrays.copyOfRange(array, from, to);
	}

	/**
	 * @return a copy of the array with the given length, cut or padded with default values.
	 */
	public static float[] newLength(float[] array, int length) {
		return Arrays.copyOf(array, length);
	}

	/**
	 * Reverses the array in place.
	 */
	public static void reverse(float[] array) {
		for (int i = 0, j = array.length - 1; i < j; i++, j--) {
			float t = array[i];
			array[i] = array[j];
			array[j] = t;
		}
	}

	public static void swap(float[] array, int i, int j) {
		float t = array[i];
		array[i] = array[j];
		array[j] = t;
	}

	public static float[] clone(float[] array) {
		return array == null ? null : array.clone();
	}

	public static List<Float> toList(float[] array) {
		return toList(array, 0, array.length);
	}

	public static List<Float> toList(float[] array, int from, int to) {
		List<Float> list = new ArrayList<Float>(to - from);
		for (int i = from; i < to; i++) {
			list.add(array[i]);
		}
		return list;
	}

	public static float[] toPrimitives(Float[] array) {
		float[] result = new float[array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = array[i];
		}
		return result;
	}

	public static int countOccurrences(float[] array, float value) {
		int count = 0;
		for (float v : array) {
			if (v == value) count++;
		}
		return count;
	}

	/**
	 * @return the first index holding value, or -1.
	 */
	public static int indexOf(float[] array, float value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) return i;
		}
		return -1;
	}

	/**
	 * @return the last index holding value, or -1.
	 */
	public static int lastIndexOf(float[] array, float value) {
		for (int i = array.length - 1; i >= 0; i--) {
			if (array[i] == value) return i;
		}
		return -1;
	}

	public static float[] createFilled(int length, float value) {
		float[] result = new float[length];
		Arrays.fill(result, value);
		return result;
	}

	/**
	 * @return one array holding the given arrays one after the other.
	 */
	public static float[] concatenate(float[]... arrays) {
		int length = 0;
		for (float[] a : arrays) {
			length += a.length;
		}
		float[] result = new float[length];
		int pos = 0;
		for (float[] a : arrays) {
			System.arraycopy(a, 0, result, pos, a.length);
			pos += a.length;
		}
		return result;
	}

	/**
	 * @throws IllegalArgumentException if the array does not have the given length.
	 */
	public static void checkLength(float[] array, int length) {
		if (array.length != length) {
			throw new IllegalArgumentException("Array length " + array.length + " where " + length + " was expected");
		}
	}

	public static double[] getSubArray(double[] array, int from, int to) {
		return Arrays.copyOfRange(array, from, to);
	}

	/**
	 * @return a copy of the array with the given length, cut or padded with default values.
	 */
	public static double[] newLength(double[] array, int length) {
		return Arrays.copyOf(array, length);
	}

	/**
	 * Reverses the array in place.
	 */
	public static void reverse(double[] array) {
		for (int i = 0, j = array.length - 1; i < j; i++, j--) {
			double t = array[i];
			array[i] = array[j];
			array[j] = t;
		}
	}

	public static void swap(double[] array, int i, int j) {
		double t = array[i];
		array[i] = array[j];
		array[j] = t;
	}

	public static double[] clone(double[] array) {
		return array == null ? null : array.clone();
	}

	public static List<Double> toList(double[] array) {
		return toList(array, 0, array.length);
	}

	public static List<Double> toList(double[] array, int from, int to) {
		List<Double> list = new ArrayList<Double>(to - from);
		for (int i = from; i < to; i++) {
			list.add(array[i]);
		}
		return list;
	}

	public static double[] toPrimitives(Double[] array) {
		double[] result = new double[array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = array[i];
		}
		return result;
	}

	public static int countOccurrences(double[] array, double value) {
		int count = 0;
		for (double v : array) {
			if (v == value) count++;
		}
		return count;
	}

	/**
	 * @return the first index holding value, or -1.
	 */
	public static int indexOf(double[] array, double value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) return i;
		}
		return -1;
	}

	/**
	 * @return the last index holding value, or -1.
	 */
	public static int lastIndexOf(double[] array, double value) {
		for (int i = array.length - 1; i >= 0; i--) {
			if (array[i] == value) return i;
		}
		return -1;
	}

	public static double[] createFilled(int length, double value) {
		double[] result = new double[length];
		Arrays.fill(result, value);
		return result;
	}

	/**
	 * @return one array holding the given arrays one after the other.
	 */
	public static double[] concatenate(double[]... arrays) {
		int length = 0;
		for (double[] a : arrays) {
			length += a.length;
		}
		double[] result = new double[length];
		int pos = 0;
		for (double[] a : arrays) {
			System.arraycopy(a, 0, result, pos, a.length);
			pos += a.length;
		}
		return result;
	}

	/**
	 * @throws IllegalArgumentException if the array does not have the given length.
	 */
	public static void checkLength(double[] array, int length) {
		if (array.length != length) {
			throw new IllegalArgumentException("Array length " + array.length + " where " + length + " was expected");
		}
	}

	public static int sum(byte[] array) {
		return sum(array, 0, array.length);
	}

	public static int sum(byte[] array, int from, int to) {
		int sum = 0;
		for (int i = from; i < to; i++) {
			sum += array[i];
		}
		return sum;
	}

	public static double avg(byte[] array) {
		return avg(array, 0, array.length);
	}

	/**
	 * @return the average of the range, NaN for an empty range.
	 */
	public static double avg(byte[] array, int from, int to) {
		return (double) sum(array, from, to) / (to - from);
	}

	/**
	 * @throws IllegalArgumentException for an empty array.
	 */
	public static byte max(byte[] array) {
		return max(array, 0, array.length);
	}

	public static byte max(byte[] array, int from, int to) {
		if (from >= to) throw new IllegalArgumentException("No maximum of an empty range");
		byte max = array[from];
		for (int i = from + 1; i < to; i++) {
			if (array[i] > max) max = array[i];
		}
		return max;
	}

	/**
	 * @throws IllegalArgumentException for an empty array.
	 */
	public static byte min(byte[] array) {
		return min(array, 0, array.length);
	}

	public static byte min(byte[] array, int from, int to) {
		if (from >= to) throw new IllegalArgumentException("No minimum of an empty range");
		byte min = array[from];
		for (int i = from + 1; i < to; i++) {
			if (array[i] < min) min = array[i];
		}
		return min;
	}

	public static MinAvgMax minAvgMax(byte[] array) {
		if (array.length == 0) throw new IllegalArgumentException("No minimum of an empty array");
		double min = array[0];
		double max = array[0];
		double sum = 0;
		for (byte v : array) {
			if (v < min) min = v;
			if (v > max) max = v;
			sum += v;
		}
		return new MinAvgMax(min, sum / array.length, max);
	}

	/**
	 * @return an array of the given length holding start, start + step, start + 2 * step, ...
	 */
	public static byte[] createStepFilled(int length, byte start, byte step) {
		byte[] result = new byte[length];
		for (int i = 0; i < length; i++) {
			result[i] = (byte) (start + i * step);
		}
		return result;
	}

	/**
	 * Adds value to each element in the range from..to.
	 */
	public static void add(byte[] array, int from, int to, byte value) {
		for (int i = from; i < to; i++) {
			array[i] += value;
		}
	}

	public static double[] toDoubles(byte[] array) {
		double[] result = new double[array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = array[i];
		}
		return result;
	}

	public static int sum(short[] array) {
		return sum(array, 0, array.length);
	}

	public static int sum(short[] array, int from, int to) {
		int sum = 0;
		for (int i = from; i < to; i++) {
			sum += array[i];
		}
		return sum;
	}

	public static double avg(short[] array) {
		return avg(array, 0, array.length);
	}

	/**
	 * @return the average of the range, NaN for an empty range.
	 */
	public static double avg(short[] array, int from, int to) {
		return (double) sum(array, from, to) / (to - from);
	}

	/**
	 * @throws IllegalArgumentException for an empty array.
	 */
	public static short max(short[] array) {
		return max(array, 0, array.length);
	}

	public static short max(short[] array, int from, int to) {
		if (from >= to) throw new IllegalArgumentException("No maximum of an empty range");
		short max = array[from];
		for (int i = from + 1; i < to; i++) {
			if (array[i] > max) max = array[i];
		}
		return max;
	}

	/**
	 * @throws IllegalArgumentException for an empty array.
	 */
	public static short min(short[] array) {
		return min(array, 0, array.length);
	}

	public static short min(short[] array, int from, int to) {
		if (from >= to) throw new IllegalArgumentException("No minimum of an empty range");
		short min = array[from];
		for (int i = from + 1; i < to; i++) {
			if (array[i] < min) min = array[i];
		}
		return min;
	}

	public static MinAvgMax minAvgMax(short[] array) {
		if (array.length == 0) throw new IllegalArgumentException("No minimum of an empty array");
		double min = array[0];
		double max = array[0];
		double sum = 0;
		for (short v : array) {
			if (v < min) min = v;
			if (v > max) max = v;
			sum += v;
		}
		return new MinAvgMax(min, sum / array.length, max);
	}

	/**
	 * @return an array of the given length holding start, start + step, start + 2 * step, ...
	 */
	public static short[] createStepFilled(int length, short start, short step) {
		short[] result = new short[length];
		for (int i = 0; i < length; i++) {
			result[i] = (short) (start + i * step);
		}
		return result;
	}

	/**
	 * Adds value to each element in the range from..to.
	 */
	public static void add(short[] array, int from, int to, short value) {
		for (int i = from; i < to; i++) {
			array[i] += value;
		}
	}

	public static double[] toDoubles(short[] array) {
		double[] result = new double[array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = array[i];
		}
		return result;
	}

	public static int sum(int[] array) {
		return sum(array, 0, array.length);
	}

	public static int sum(int[] array, int from, int to) {
		int sum = 0;
		for (int i = from; i < to; i++) {
			sum += array[i];
		}
		return sum;
	}

	public static double avg(int[] array) {
		return avg(array, 0, array.length);
	}

	/**
	 * @return the average of the range, NaN for an empty range.
	 */
	public static double avg(int[] array, int from, int to) {
		return (double) sum(array, from, to) / (to - from);
	}

	/**
	 * @throws IllegalArgumentException for an empty array.
	 */
	public static int max(int[] array) {
		return max(array, 0, array.length);
	}

	public static int max(int[] array, int from, int to) {
		if (from >= to) throw new IllegalArgumentException("No maximum of an empty range");
		int max = array[from];
		for (int i = from + 1; i < to; i++) {
			if (array[i] > max) max = array[i];
		}
		return max;
	}

	/**
	 * @throws IllegalArgumentException for an empty array.
	 */
	public static int min(int[] array) {
		return min(array, 0, array.length);
	}

	public static int min(int[] array, int from, int to) {
		if (from >= to) throw new IllegalArgumentException("No minimum of an empty range");
		int min = array[from];
		for (int i = from + 1; i < to; i++) {
			if (array[i] < min) min = array[i];
		}
		return min;
	}

	public static MinAvgMax minAvgMax(int[] array) {
		if (array.length == 0) throw new IllegalArgumentException("No minimum of an empty array");
		double min = array[0];
		double max = array[0];
		double sum = 0;
		for (int v : array) {
			if (v < min) min = v;
			if (v > max) max = v;
			sum += v;
		}
		return new MinAvgMax(min, sum / array.length, max);
	}

	/**
	 * @return an array of the given length holding start, start + step, start + 2 * step, ...
	 */
	public static int[] createStepFilled(int length, int start, int step) {
		int[] result = new int[length];
		for (int i = 0; i < length; i++) {
			result[i] = (start + i * step);
		}
		return result;
	}

	/**
	 * Adds value to each element in the range from..to.
	 */
	public static void add(int[] array, int from, int to, int value) {
		for (int i = from; i < to; i++) {
			array[i] += value;
		}
	}

	public static double[] toDoubles(int[] array) {
		double[] result = new double[array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = array[i];
		}
		return result;
	}

	public static long sum(long[] array) {
		return sum(array, 0, array.length);
	}

	public static long sum(long[] array, int from, int to) {
		long sum = 0;
		for (int i = from; i < to; i++) {
			sum += array[i];
		}
		return sum;
	}

	public static double avg(long[] array) {
		return avg(array, 0, array.length);
	}

	/**
	 * @return the average of the range, NaN for an empty range.
	 */
	public static double avg(long[] array, int from, int to) {
		return (double) sum(array, from, to) / (to - from);
	}

	/**
	 * @throws IllegalArgumentException for an empty array.
	 */
	public static long max(long[] array) {
		return max(array, 0, array.length);
	}

	public static long max(long[] array, int from, int to) {
		if (from >= to) throw new IllegalArgumentException("No maximum of an empty range");
		long max = array[from];
		for (int i = from + 1; i < to; i++) {
			if (array[i] > max) max = array[i];
		}
		return max;
	}

	/**
	 * @throws IllegalArgumentException for an empty array.
	 */
	public static long min(long[] array) {
		return min(array, 0, array.length);
	}

	public static long min(long[] array, int from, int to) {
		if (from >= to) throw new IllegalArgumentException("No minimum of an empty range");
		long min = array[from];
		for (int i = from + 1; i < to; i++) {
			if (array[i] < min) min = array[i];
		}
		return min;
	}

	public static MinAvgMax minAvgMax(long[] array) {
		if (array.length == 0) throw new IllegalArgumentException("No minimum of an empty array");
		double min = array[0];
		double max = array[0];
		double sum = 0;
		for (long v : array) {
			if (v < min) min = v;
			if (v > max) max = v;
			sum += v;
		}
		return new MinAvgMax(min, sum / array.length, max);
	}

	/**
	 * @return an array of the given length holding start, start + step, start + 2 * step, ...
	 */
	public static long[] createStepFilled(int length, long start, long step) {
		long[] result = new long[length];
		for (int i = 0; i < length; i++) {
			result[i] = (start + i * step);
		}
		return result;
	}

	/**
	 * Adds value to each element in the range from..to.
	 */
	public static void add(long[] array, int from, int to, long value) {
		for (int i = from; i < to; i++) {
			array[i] += value;
		}
	}

	public static double[] toDoubles(long[] array) {
		double[] result = new double[array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = array[i];
		}
		return result;
	}

	public static double sum(float[] array) {
		return sum(array, 0, array.length);
	}

	public static double sum(float[] array, int from, int to) {
		double sum = 0;
		for (int i = from; i < to; i++) {
			sum += array[i];
		}
		return sum;
	}

	public static double avg(float[] array) {
		return avg(array, 0, array.length);
	}

	/**
	 * @return the average of the range, NaN for an empty range.
	 */
	public static double avg(float[] array, int from, int to) {
		return (double) sum(array, from, to) / (to - from);
	}

	/**
	 * @throws IllegalArgumentException for an empty array.
	 */
	public static float max(float[] array) {
		return max(array, 0, array.length);
	}

	public static float max(float[] array, int from, int to) {
		if (from >= to) throw new IllegalArgumentException("No maximum of an empty range");
		float max = array[from];
		for (int i = from + 1; i < to; i++) {
			if (array[i] > max) max = array[i];
		}
		return max;
	}

	/**
	 * @throws IllegalArgumentException for an empty array.
	 */
	public static float min(float[] array) {
		return min(array, 0, array.length);
	}

	public static float min(float[] array, int from, int to) {
		if (from >= to) throw new IllegalArgumentException("No minimum of an empty range");
		float min = array[from];
		for (int i = from + 1; i < to; i++) {
			if (array[i] < min) min = array[i];
		}
		return min;
	}

	public static MinAvgMax minAvgMax(float[] array) {
		if (array.length == 0) throw new IllegalArgumentException("No minimum of an empty array");
		double min = array[0];
		double max = array[0];
		double sum = 0;
		for (float v : array) {
			if (v < min) min = v;
			if (v > max) max = v;
			sum += v;
		}
		return new MinAvgMax(min, sum / array.length, max);
	}

	/**
	 * @return an array of the given length holding start, start + step, start + 2 * step, ...
	 */
	public static float[] createStepFilled(int length, float start, float step) {
		float[] result = new float[length];
		for (int i = 0; i < length; i++) {
			result[i] = (float) (start + i * step);
		}
		return result;
	}

	/**
	 * Adds value to each element in the range from..to.
	 */
	public static void add(float[] array, int from, int to, float value) {
		for (int i = from; i < to; i++) {
			array[i] += value;
		}
	}

	public static double[] toDoubles(float[] array) {
		double[] result = new double[array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = array[i];
		}
		return result;
	}

	public static double sum(double[] array) {
		return sum(array, 0, array.length);
	}

	public static double sum(double[] array, int from, int to) {
		double sum = 0;
		for (int i = from; i < to; i++) {
			sum += array[i];
		}
		return sum;
	}

	public static double avg(double[] array) {
		return avg(array, 0, array.length);
	}

	/**
	 * @return the average of the range, NaN for an empty range.
	 */
	public static double avg(double[] array, int from, int to) {
		return (double) sum(array, from, to) / (to - from);
	}

	/**
	 * @throws IllegalArgumentException for an empty array.
	 */
	public static double max(double[] array) {
		return max(array, 0, array.length);
	}

	public static double max(double[] array, int from, int to) {
		if (from >= to) throw new IllegalArgumentException("No maximum of an empty range");
		double max = array[from];
		for (int i = from + 1; i < to; i++) {
			if (array[i] > max) max = array[i];
		}
		return max;
	}

	/**
	 * @throws IllegalArgumentException for an empty array.
	 */
	public static double min(double[] array) {
		return min(array, 0, array.length);
	}

	public static double min(double[] array, int from, int to) {
		if (from >= to) throw new IllegalArgumentException("No minimum of an empty range");
		double min = array[from];
		for (int i = from + 1; i < to; i++) {
			if (array[i] < min) min = array[i];
		}
		return min;
	}

	public static MinAvgMax minAvgMax(double[] array) {
		if (array.length == 0) throw new IllegalArgumentException("No minimum of an empty array");
		double min = array[0];
		double max = array[0];
		double sum = 0;
		for (double v : array) {
			if (v < min) min = v;
			if (v > max) max = v;
			sum += v;
		}
		return new MinAvgMax(min, sum / array.length, max);
	}

	/**
	 * @return an array of the given length holding start, start + step, start + 2 * step, ...
	 */
	public static double[] createStepFilled(int length, double start, double step) {
		double[] result = new double[length];
		for (int i = 0; i < length; i++) {
			result[i] = (start + i * step);
		}
		return result;
	}

	/**
	 * Adds value to each element in the range from..to.
	 */
	public static void add(double[] array, int from, int to, double value) {
		for (int i = from; i < to; i++) {
			array[i] += value;
		}
	}

	public static double[] toDoubles(double[] array) {
		double[] result = new double[array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = array[i];
		}
		return result;
	}

	public static int[] toIntArray(Collection<Integer> collection) {
		int[] result = new int[collection.size()];
		int i = 0;
		for (Integer v : collection) {
			result[i++] = v;
		}
		return result;
	}

	public static double[] toDoubleArray(Collection<? extends Number> collection) {
		double[] result = new double[collection.size()];
		int i = 0;
		for (Number v : collection) {
			result[i++] = v.doubleValue();
		}
		return result;
	}

	public static byte[] toByteArray(Collection<Byte> collection) {
		byte[] result = new byte[collection.size()];
		int i = 0;
		for (Byte v : collection) {
			result[i++] = v;
		}
		return result;
	}

	public static <T> T[] getSubArray(T[] array, int from, int to) {
		return Arrays.copyOfRange(array, from, to);
	}

	public static <T> T[] newLength(T[] array, int length) {
		return Arrays.copyOf(array, length);
	}

	public static void reverse(Object[] array) {
		for (int i = 0, j = array.length - 1; i < j; i++, j--) {
			Object t = array[i];
			array[i] = array[j];
			array[j] = t;
		}
	}

	public static void swap(Object[] array, int i, int j) {
		Object t = array[i];
		array[i] = array[j];
		array[j] = t;
	}

	public static <T> T[] clone(T[] array) {
		return array == null ? null : array.clone();
	}

	public static <T> List<T> toList(T[] array) {
		return new ArrayList<T>(Arrays.asList(array));
	}

	/**
	 * Counts the elements that are the given object (by identity).
	 */
	public static int countOccurrences(Object[] array, Object value) {
		int count = 0;
		for (Object v : array) {
			if (v == value) count++;
		}
		return count;
	}

	/**
	 * Counts the elements equal to the given object.
	 */
	public static int countEqualOccurrences(Object[] array, Object value) {
		int count = 0;
		for (Object v : array) {
			if (Null.equals(v, value)) count++;
		}
		return count;
	}

	/**
	 * @return the first index holding the given object (by identity), or -1.
	 */
	public static int indexOf(Object[] array, Object value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) return i;
		}
		return -1;
	}

	/**
	 * @return the first index holding an object equal to the given one, or -1.
	 */
	public static int indexOfEquals(Object[] array, Object value) {
		for (int i = 0; i < array.length; i++) {
			if (Null.equals(array[i], value)) return i;
		}
		return -1;
	}

	/**
	 * @return an array of the given component type and length with every element set to value.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] createFilled(Class<T> type, int length, T value) {
		T[] result = (T[]) Array.newInstance(type, length);
		Arrays.fill(result, value);
		return result;
	}

	/**
	 * @return one array of the given component type holding the given arrays one after the other.
	 */
	@SafeVarargs
	@SuppressWarnings("unchecked")
	public static <T> T[] concatenate(Class<T> type, T[]... arrays) {
		int length = 0;
		for (T[] a : arrays) {
			length += a.length;
		}
		T[] result = (T[]) Array.newInstance(type, length);
		int pos = 0;
		for (T[] a : arrays) {
			System.arraycopy(a, 0, result, pos, a.length);
			pos += a.length;
		}
		return result;
	}

	/**
	 * @return a copy of the array with the narrower component type.
	 * @throws ArrayStoreException if an element is not of that type.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] downCast(Object[] array, Class<T> type) {
		T[] result = (T[]) Array.newInstance(type, array.length);
		System.arraycopy(array, 0, result, 0, array.length);
		return result;
	}

	/**
	 * @return a copy of the array with the wider component type.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] upCast(Object[] array, Class<T> type) {
		T[] result = (T[]) Array.newInstance(type, array.length);
		System.arraycopy(array, 0, result, 0, array.length);
		return result;
	}

	/**
	 * @return a copy of the array, of the same component type, without its null elements.
	 */
	public static <T> T[] removeNulls(T[] array) {
		int n = array.length - countOccurrences(array, null);
		@SuppressWarnings("unchecked")
		T[] result = (T[]) Array.newInstance(array.getClass().getComponentType(), n);
		int pos = 0;
		for (T t : array) {
			if (t != null) result[pos++] = t;
		}
		return result;
	}

	/**
	 * Sorts the array in place, false before true.
	 */
	public static void sort(boolean[] array) {
		int falses = countOccurrences(array, false);
		Arrays.fill(array, 0, falses, false);
		Arrays.fill(array, falses, array.length, true);
	}

}
