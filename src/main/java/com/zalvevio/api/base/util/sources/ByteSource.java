package com.zalvevio.api.base.util.sources;

/**
 * Gives byte values by position, 0..length()-1.
 *
 * @see SourceTools
 */
public interface ByteSource {

	int length();

	byte get(int pos);

	/**
	 * Copies count values from srcOffset on into dst from dstOffset on.
	 */
	void arrayCopy(int srcOffset, byte[] dst, int dstOffset, int count);

}
