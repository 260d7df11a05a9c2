package com.zalvevio.api.base.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Class checks that take boxing and unboxing into account, as a method call does.
 */
public final class AutoBoxer {

	private static final Map<Class<?>, Class<?>> PRIMITIVE_TO_BOXED = new HashMap<Class<?>, Class<?>>();

	static {
		PRIMITIVE_TO_BOXED.put(boolean.class, Boolean.class);
		PRIMITIVE_TO_BOXED.put(byte.class, Byte.class);
		PRIMITIVE_TO_BOXED.put(char.class, Character.class);
		PRIMITIVE_TO_BOXED.put(short.class, Short.class);
		PRIMITIVE_TO_BOXED.put(int.class, Integer.class);
		PRIMITIVE_TO_BOXED.put(long.class, Long.class);
		PRIMITIVE_TO_BOXED.put(float.class, Float.class);
		PRIMITIVE_TO_BOXED.put(double.class, Double.class);
		PRIMITIVE_TO_BOXED.put(void.class, Void.class);
	}

	private AutoBoxer() {
	}

	/**
	 * @return the boxed class of a primitive class, or the class itself.
	 */
	private static Class<?> box(Class<?> c) {
		Class<?> boxed = PRIMITIVE_TO_BOXED.get(c);
		return boxed == null ? c : boxed;
	}

	/**
	 * Like {@link Class#isAssignableFrom(Class)}, but a primitive class and its boxed class are
	 * taken to be the same, so int accepts Integer and Integer accepts int.
	 */
	public static boolean isAssignableFrom(Class<?> to, Class<?> from) {
		return box(to).isAssignableFrom(box(from));
	}

}
