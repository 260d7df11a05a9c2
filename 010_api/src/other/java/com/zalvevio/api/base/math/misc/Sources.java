/*
 * Builds lazy Source objects that read their inputs each time get() is called, not when they are
 * built, so a composed condition tracks later changes in the sources it wraps. The boolean
 * combinators nest inside each other, and choose and format turn such conditions or values into
 * results.
 */
package com.zalvevio.api.base.math.misc;

import com.zalvevio.api.base.util.Iterate;
import com.zalvevio.api.base.util.Null;

public class Sources {

	private Sources() {

	}

	public static <T> Source<T> constant(final T t) {
		return new Source<T>() {
			@Override
			public T get() {
				return t;
			}
		};
	}

	public static <T> Source<Boolean> isSame(final T t, final Source<T> s) {
		return new Source<Boolean>() {
			@Override
			public Boolean get() {
				// Tests identity with ==, unlike the equals variant below.
				return t == s.get();
			}
		};
	}

	public static <T> Source<Boolean> equals(final T t, final Source<T> s) {
		return new Source<Boolean>() {
			@Override
			public Boolean get() {
				return Null.equals(t, s.get());
			}
		};
	}

	public static Source<Boolean> and(final Source<Boolean> s1, final Source<Boolean> s2) {
		return and(Iterate.over(s1, s2));
	}

	public static Source<Boolean> and(final Source<Boolean> s1, final Source<Boolean> s2, final Source<Boolean> s3) {
		return and(Iterate.over(s1, s2, s3));
	}

	public static Source<Boolean> and(final Iterable<Source<Boolean>> sources) {
		return new Source<Boolean>() {
			@Override
			public Boolean get() {
				for (final Source<Boolean> s : sources) {
					// Stops at the first false without calling later sources. An empty iterable
					// yields true, and a source that returns null throws NullPointerException when
					// it is unboxed.
					if (!s.get())
						return false;
				}
				return true;
			}
		};
	}

	public static Source<Boolean> or(final Source<Boolean> s1, final Source<Boolean> s2) {
		return or(Iterate.over(s1, s2));
	}

	public static Source<Boolean> or(final Source<Boolean> s1, final Source<Boolean> s2, final Source<Boolean> s3) {
		return or(Iterate.over(s1, s2, s3));
	}

	public static Source<Boolean> or(final Iterable<Source<Boolean>> sources) {
		return new Source<Boolean>() {
			@Override
			public Boolean get() {
				for (final Source<Boolean> s : sources) {
					// Stops at the first true without calling later sources, and an empty iterable
					// yields false.
					if (s.get())
						return true;
				}
				return false;
			}
		};
	}

	public static Source<Boolean> not(final Source<Boolean> s) {
		return new Source<Boolean>() {
			@Override
			public Boolean get() {
				return !s.get();
			}
		};
	}

	public static <T> Source<T> choose(final Source<Boolean> condition, final T onTrue, final T onFalse) {
		return new Source<T>() {
			@Override
			public T get() {
				return condition.get() ? onTrue : onFalse;
			}
		};
	}

	public static Source<String> format(final String formatString, final Source<?>... arguments) {
		return new Source<String>() {
			@Override
			public String get() {
				Object[] args;
				// Both branches build one value per argument, in order. Zero arguments give an
				// empty array, so the format string must then need no arguments.
				if (arguments.length == 1) {
					args = new Object[] { arguments[0].get() };
				} else {
					args = new Object[arguments.length];
					for (int i = 0; i < args.length; i++) {
						args[i] = arguments[i].get();
					}
				}

				// Passing the array as the varargs parameter spreads its elements as separate
				// format arguments.
				return String.format(formatString, args);
			}
		};
	}

}
