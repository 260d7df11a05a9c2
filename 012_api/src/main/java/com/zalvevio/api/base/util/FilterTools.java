/*
 * Static factories that build Filter instances, either from other filters (and, or, not) or from a
 * value, collection, key, name or class to match against. Each factory returns an anonymous filter
 * that captures its arguments, and the test runs later on each call to doesInclude.
 */
package com.zalvevio.api.base.util;

import com.zalvevio.api.base.framework.Identifiable;

import java.util.Collection;

public class FilterTools {
	private FilterTools() {
		
	}
	@SuppressWarnings("unchecked")
	public static <T> Filter<T> noFilter(Class<T> type) {
		// The unchecked cast holds because INCLUDE_ALL never reads its argument.
		return (Filter<T>)Filter.INCLUDE_ALL;
	}
	@SuppressWarnings("unchecked")
	public static <T> Filter<T> noFilter() {
		return (Filter<T>)Filter.INCLUDE_ALL;
	}
	public static <T> Filter<T> andFilter(final Filter<T> f1,final Filter<T> f2) {
		return andFilter(new Filter[] {f1,f2});
	}
	public static <T> Filter<T> negateFilter(final Filter<T> f1) {
		return new Filter<T>() {

			
			public boolean doesInclude(T object) {
				return !f1.doesInclude(object);
			}
			
		};
	}
	@SafeVarargs
    public static <T> Filter<T> andFilter(final Filter<T>... filters) {		
		return new Filter<T>() {

			@Override
			public boolean doesInclude(T object) {
				// Tests run in array order and stop at the first rejection; with no filters every
				// object is included.
				for(Filter<T> f : filters) {
					if(!f.doesInclude(object)) {
						return false;
					}
				}
				return true;
			}
			
		};
	}
	
	public static <T> Filter<T> orFilter(final Filter<T> f1, final Filter<T> f2) {
		return orFilter(new Filter[] {f1, f2});
	}
	
	@SafeVarargs	
    public static <T> Filter<T> orFilter(final Filter<T>... filters) {		
		return new Filter<T>() {

			@Override
			public boolean doesInclude(T object) {
				// Stops at the first filter that accepts; with no filters nothing is included.
				for(Filter<T> f : filters) {
					if(f.doesInclude(object)) {
						return true;
					}
				}
				return false;
			}
			
		};
	}
	
	public static <T> Filter<T> notFilter(final Filter<T> filter) {
		return new Filter<T>() {
			@Override
			public boolean doesInclude(T object) {
				return !filter.doesInclude(object);
			}
			
		};
	}
	
	public static <T> Filter<T> containsFilter(final T toCompare) {
		return new Filter<T>() {
			@Override
			public boolean doesInclude(T object) {
				// A null value to compare only matches null; otherwise matching follows the
				// value's equals.
				if(toCompare == null) {
					return object == null;
				}
				return toCompare.equals(object);
			}
			
		};
	}
	public static <T> Filter<T> containsFilter(final Collection<T> collection) {
		return new Filter<T>() {
			@Override
			public boolean doesInclude(T object) {
				// A null collection acts as if it held only null.
				if(collection == null) {
					return object == null;
				}
				return collection.contains(object);
			}
			
		};
	}
	public static <T extends Identifiable> Filter<T> identityFilter(final Identifiable toCompare) {
		return new Filter<T>() {
			@Override
			public boolean doesInclude(T object) {
				if(toCompare == null) {
					return object == null;
				}
				// Two objects match when their class keys are equal, not when they are the same
				// instance.
				return toCompare.getClassKey().equals(object.getClassKey());
			}
			
		};
	}
	public static <T extends Named> Filter<T> nameFilter(final String named) {
		return new Filter<T>() {
			@Override
			public boolean doesInclude(T object) {
				return object.getName().equals(named);
			}
			
		};
	}
		
	public static <T extends Identifiable> Filter<T> identityFilter(final String toCompare) {
		return new Filter<T>() {
			@Override
			public boolean doesInclude(T object) {
				if(toCompare == null) {
					return object == null;
				}
				return toCompare.equals(object.getClassKey());
			}
			
		};
	}
	public static <T> Filter<T> equalsFilter(final T other) {
		return new Filter<T>() {
			
			@Override
			public boolean doesInclude(T object) {
				if(other == null) {
					return object == null;
				}
				return other.equals(object);
			}
		};
	}
	public static <T, U> Filter<T> typeFilter(final Class<U> type) {
		return new Filter<T>() {
			
			@Override
			public boolean doesInclude(T object) {
				// isInstance is false for null, so null objects are never included.
				return type.isInstance(object);
			}
		};
	}
	
}
