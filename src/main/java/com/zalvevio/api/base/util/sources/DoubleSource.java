package com.zalvevio.api.base.util.sources;

/**
 * Gives double values by position, 0..length()-1.
 *
 * @see SourceTools
 */
public interface DoubleSource {

	int length();

	double get(int pos);

	/**
	 * Copies count values from srcOffset on into dst from dstOffset on.
	 */
	void arrayCopy(int srcOffset, double[] dst, int dstOffset, int count);

}
