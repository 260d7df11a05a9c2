package com.zalvevio.api.base.util;

import java.util.ArrayList;
import java.util.List;

/** Tool class for manipulating Java classes. Uses {@link Class} and {@link Object}. */
public class ClassTools {
	private ClassTools() {
	}

	/** Returns {@code true} iff the runtime type of {@code o} is substitutable to any of {@code types}. */
	public static boolean isInstanceOfAny(Object o, Class<?>... types) {
		for (Class<?> type : types) {
			// An empty types array gives false, and a null object is an instance of no type.
			if (type.isInstance(o)) return true;
		}
		return false;
	}

	/** Returns {@code true} iff the runtime type of {@code o} is substitutable to any of {@code types}. */
	public static boolean isInstanceOfAny(Object o, Iterable<Class<?>> types) {
		for (Class<?> type : types) {
			if (type.isInstance(o)) return true;
		}
		return false;
	}

	/**
	 * Returns the most <i>precise</i> (i.e. most bounded) interface of {@code type}, assuming that this is a
	 * subinterface of {@code bound}.
	 * <p>
	 * Example: Suppose {@code C} is an implementation of {@code I}. Suppose further that {@code I} is a sub interface
	 * of {@code J} and that no other interface extends both {@code I} and {@code J} (<i>driving sparse</i> diamond
	 * inheritance). If {@code D} is a subclass of {@code C}, then {@code getMostPreciseInterface(D.class, J.class)}
	 * returns {@code I.class}.
	 * </p>
	 *
	 * @param type the sub-interface.
	 * @param bound the super interface, must be a assignable from {@code type}.
	 * @return The exact interface of {@code type}, possibly {@code type} itself. Returns {@code null} if no such
	 *         interface exists. If {@code type} is the most bounded interface of itself, {@code type} is returned.
	 * @throws IllegalArgumentException if {@code bound} is not assignable from {@code type}.
	 */
	public static final Class<?> getMostPreciseInterface(Class<?> type, Class<?> bound) {
		return getMostPreciseInterface(type, bound, true);
	}

	/**
	 * Returns a list of all interfaces of {@code type} between {@code type} and {@code bound} (inclusively) that in
	 * turn is assignable from {@code type}.
	 * <p>
	 * Example: Suppose {@code C} is an implementation of {@code I1} and {@code I2} where {@code I1} is a sub-interface
	 * of {@code I2}, and that no other type extends both {@code I1} and {@code I2} (<i>driving sparse</i> diamond
	 * inheritance). <br>
	 * If {@code D} is a subclass of {@code C}, then {@code getInterfacesBetween(D.class, I2.class) returns [I1.class,
	 * I2.class]}. Note the order
	 * of interfaces: The most bounded interface is 1st, the most extensive is last. In other words, the result list is
	 * ordered ascending according to the bounding. <br>
	 * Note that {@code bound} is inclusive: {@code getInterfacesBetween(D.class, D.class)} returns {@code [D.class]}.
	 * </p>
	 *
	 * @param type is a sub-interface bounded by {@code bound}.
	 * @param bound is a super-interface of {@code type}.
	 * @return The interfaces between {@code type} and {@code bound}. Returns a list with a single element if
	 *         {@code type} does implement exactly one interface that no other interface of {@code type} extends.
	 * @throws IllegalArgumentException if {@code type} does not implement {@code bound}.
	 */
	public static final List<Class<?>> getInterfacesBetween(Class<?> type, Class<?> bound) {
		if (!bound.isAssignableFrom(type)) throw new IllegalArgumentException();
		List<Class<?>> result = new ArrayList<Class<?>>();
		// Starts with type itself, then repeatedly takes the next wider interface. It ends once
		// bound is reached, because bound has no superclass or superinterface assignable to
		// itself.
		for (Class<?> c = getMostPreciseInterface(type, bound,
				true); c != null; c = getMostPreciseInterface(c, bound, false)) {
			result.add(c);
		}
		return result;
	}

	private static final Class<?> getMostPreciseInterface(Class<?> type, Class<?> bound, boolean includingType) {
		if (!bound.isAssignableFrom(type)) throw new IllegalArgumentException();
		// Only the first step may answer with type itself. Later steps pass false, so an interface
		// moves on to its own superinterfaces.
		if (includingType && (type == bound || type.isInterface())) return type;

		Class<?> result = null;
		// The superclass is searched with type included, so a superclass equal to bound is
		// returned as the candidate.
		Class<?> superClass = type.getSuperclass();
		if (superClass != null && bound.isAssignableFrom(superClass)) {
			result = getMostPreciseInterface(superClass, bound);
		}
		for (Class<?> interfaze : type.getInterfaces()) {
			if (bound.isAssignableFrom(interfaze)) {
				// A directly implemented interface replaces the candidate only if it is a subtype
				// of it. Two unrelated candidates mean no single most precise interface exists.
				if (result == null || result.isAssignableFrom(interfaze)) {
					result = interfaze;
				} else {
					// A null result also ends the walk in getInterfacesBetween.
					return null;
				}
			}
		}
		return result;
	}

}
