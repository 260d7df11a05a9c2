/*
 * Factories for `BindingConditional` predicates that decide whether `Binder` may copy a value from
 * a source property to a target. They provide a constant "always" and combinators for conjunction,
 * negation and argument swapping. A value-exclusion test is also included.
 */
package com.zalvevio.api.clc.gui.binding;

public final class BindingConditionals {
	
	private BindingConditionals(){}
	
	/**
	 * A single shared instance serves every type parameter. It never reads its arguments, so the
	 * unchecked cast in `always` does not affect its result.
	 */
	private static final BindingConditional<?> ALWAYS = new BindingConditional<Object>() {
		@Override
		public boolean proceed(Property<Object> source, Property<Object> target) {
			return true;
		}
	};
	
	@SuppressWarnings("unchecked")
	public static <T> BindingConditional<T> always(){
		return (BindingConditional<T>) ALWAYS;
	}
	
	/**
	 * Conjunctive implementation
	 */
	public static <T> BindingConditional<T> and(BindingConditional<T> c1, BindingConditional<T> c2){
		return new BindingConditional<T>() {
			@Override
			public boolean proceed(Property<T> source, Property<T> target) {
				// Short-circuits: `c2` is not consulted when `c1` already refuses.
				return c1.proceed(source, target) && c2.proceed(source, target);
			}
		};
	}
	
	public static <T> BindingConditional<T> not(BindingConditional<T> c){
		return new BindingConditional<T>() {
			@Override
			public boolean proceed(Property<T> source, Property<T> target) {
				return !c.proceed(source, target);
			}
		};
	}
	
	/**
	 * c(source, target) == inverse(c)(target, source)
	 */
	public static <T> BindingConditional<T> inverse(final BindingConditional<T> c){
		return new BindingConditional<T>() {
			@Override
			public boolean proceed(Property<T> source, Property<T> target) {
				return c.proceed(target, source);
			}
		};
	}
	
	/**
	 * @return true if neither target or source have values equal to value, else false
	 */
	public static <T> BindingConditional<T> exceptValue(final T value){
		return new BindingConditional<T>() {
			
			@Override
			public boolean proceed(Property<T> source, Property<T> target) {
				// Refuses when either side holds the excluded value. For example, with
				// `exceptValue(null)`, a source of null or a target of null blocks the copy.
				return !isExcepted(source.getValue()) && !isExcepted(target.getValue());
			}
			
			private boolean isExcepted(T t){
				// A null excluded value matches only null; otherwise `equals` decides, so equal
				// but distinct objects also count as excluded.
				return value == null ? t == null : value.equals(t);
			}
		};
	}
	
}
