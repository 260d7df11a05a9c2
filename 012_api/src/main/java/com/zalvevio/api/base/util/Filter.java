/*
 * Single-method predicate; INCLUDE_ALL accepts every value, null included.
 */
package com.zalvevio.api.base.util;

public interface Filter<E> {
	boolean doesInclude(E object);
	
	public static final Filter<Object> INCLUDE_ALL = new Filter<Object>() {

		@Override
		public boolean doesInclude(Object object) {
			return true;
		}
	};

}
