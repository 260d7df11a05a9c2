package com.zalvevio.api.base.math.misc;

/**
 * A singleton implementation of {@code Target}
 * that does nothing.
 */
public class NullTarget<T> implements Target<T> {
	
	/**
	 * One raw instance serves every T, since put never reads its item.
	 */
	private static final NullTarget INSTANCE = new NullTarget();
	
	@Override
	public void put(T item) { }
	
	@SuppressWarnings("unchecked")
	public static <T> Target<T> nullInstance() {
		return INSTANCE;
	}
	
}
