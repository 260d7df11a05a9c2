package com.zalvevio.api.base.util.sources;

/**
 * Gives int values by position, 0..length()-1.
 *
 * @see SourceTools
 */
public interface IntSource {

	int length();

	int get(int pos);

	/**
	 * Copies count values from srcOffset on into dst from dstOffset on.
	 */
	void arrayCopy(int srcOffset, int[] dst, int dstOffset, int count);

}
