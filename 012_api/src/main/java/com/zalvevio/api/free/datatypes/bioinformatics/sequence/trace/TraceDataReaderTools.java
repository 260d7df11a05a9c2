package com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace;

/**
 *
 * Tools that are useful when implementing a TraceDataReader instance.
 *
 * Included functionality:
 *
 * <ol>
 * <li>Byte-conversions.</li>
 *
 * </ol>
 *
 *
 */
public final class TraceDataReaderTools {

	/**
	 *
	 * Tabulation of quality scores to probabilities.
	 *
	 * Index:
	 *
	 * Integer quality score
	 *
	 * Value:
	 *
	 * Probability that the base is correct
	 */
	private static final double[] QUALITY_TO_PROBABILITY = tabulateProbabilities();

	private static double[] tabulateProbabilities() {
		// Indices 0 to 64. Entry q holds the probability that the base is correct, 1 - 10^(-q/10).
		// For example, q=20 gives 0.99 and q=30 gives 0.999.
		double[] result = new double[65];
		for (int i = 0; i < result.length; i++) {
			result[i] = 1d - Math.pow(10, -i / 10d);
		}
		return result;
	}

	/**
	 *
	 * This class should not be instantiated.
	 */
	private TraceDataReaderTools() {}

	/**
	 *
	 * Get a probability for the base being wrong.
	 *
	 * @param integerQualityScore Quality score (0-64). Values outside the range
	 * are clamped to it.
	 * @return Probability that the base is wrong, 10^(-quality/10).
	 */
	public static double toProbability(int integerQualityScore) {
		// The table holds the probability of being correct, so subtracting it from 1 gives the
		// error probability. Negative scores read entry 0 and give 1.0, and scores above 64 read
		// entry 64.
		if (integerQualityScore < 0) {
			return 1d - QUALITY_TO_PROBABILITY[0];
		} else if (integerQualityScore >= QUALITY_TO_PROBABILITY.length) {
			return 1d - QUALITY_TO_PROBABILITY[QUALITY_TO_PROBABILITY.length - 1];
		} else {
			return 1d - QUALITY_TO_PROBABILITY[integerQualityScore];
		}
	}

	/**
	 * Returns the signed big-endian 16-bit value of the two bytes starting at index.
	 * @param arr byte-array
	 * @param index byte-index to start
	 * @return signed int value of the two bytes
	 */
	public static int bytesToInt16HiSigned(byte[] arr, int index) {
		int m = b2i(arr[index]);
		int n = b2i(arr[index + 1]);
		// Big-endian: the first byte is high. For example, bytes 0xFF, 0xFE give 65534, which is
		// returned as -2.
		int result = 256 * m + n;
		if ( result < 32768) {
			return result;
		} else {
			return result - 65536;
		}
	}

	public static int bytesToInt16Low(byte[] arr, int index) {
		int m = b2i(arr[index]);
		int n = b2i(arr[index+1]);
		// Little-endian: the first byte is low. For example, bytes 0x34, 0x12 give 0x1234.
		return m + n*256;
	}

	public static int bytesToInt16Hi(byte[] arr, int index) {
		int m = b2i(arr[index]);
		int n = b2i(arr[index + 1]);
		return 256 * m + n;
	}

	public static int bytesToInt32Hi(byte[] arr, int index) {
		return bytesToIntHi(arr[index], arr[index+1], arr[index+2], arr[index+3]);
	}

	/**
	 * Big-endian, b1 highest. When b1 is 0x80 or more, int arithmetic wraps and the result is
	 * negative.
	 */
	public static int bytesToIntHi(byte b1, byte b2, byte b3, byte b4) {
		int mul = 256;
		int res = b2i(b4) + b2i(b3) * mul;
		res += b2i(b2) * mul * mul;
		res += b2i(b1) * mul * mul * mul;
		return res;
	}

	public static char b2c(byte c) {
		return (new String(new byte[]{c})).charAt(0);
	}

	/**
	 * Byte to integer conversion.
	 *
	 * Preserves unsigned value of byte in (-128 to +127) by addition of 256 to negative byte.
	 *
	 */
	public static int b2i(byte b) {
		// Masking drops sign extension. For example, byte -1 gives 255.
		int i = b & 0xff;
		return i;
	}

}
