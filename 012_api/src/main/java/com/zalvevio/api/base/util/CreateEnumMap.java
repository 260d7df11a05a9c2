package com.zalvevio.api.base.util;

import java.util.EnumMap;
import java.util.Map;

/**
 * Factory methods that create maps keyed by enums, backed by {@link EnumMap}s.
 */
public final class CreateEnumMap {

	private CreateEnumMap() {
	}

	/**
	 * Construct a map where the key type will always consist of enums of some particular type {@code E}.
	 * 
	 * @param keyType the class type of the key enums
	 * @return the newly created map
	 */
	public static <E extends Enum<E>, V> Map<E, V> of(Class<E> keyType) {
		return new EnumMap<E, V>(keyType);
	}

	/**
	 * Construct a map where the key type will always consist of enums of some particular type {@code E}.
	 * 
	 * @param keyType the class type of the key enums
	 * @param value the value to put in every map slot
	 * @return the newly created enum map
	 */
	public static <E extends Enum<E>, V> Map<E, V> ofAll(Class<E> keyType, V value) {
		Map<E, V> result = new EnumMap<E, V>(keyType);
		// Every constant maps to the same value instance. An enum with no constants gives an empty
		// map.
		for (E e : keyType.getEnumConstants()) {
			result.put(e, value);
		}
		return result;
	}

	public static <E extends Enum<E>, V> Map<E, V> of(E key, V value) {
		// getDeclaringClass is used because a constant with its own body has an anonymous subclass
		// as its runtime class.
		Map<E, V> result = new EnumMap<E, V>(key.getDeclaringClass());
		result.put(key, value);
		return result;
	}

	public static <E extends Enum<E>, V> Map<E, V> of(
			E key1, V value1,
			E key2, V value2) {
		Map<E, V> result = new EnumMap<E, V>(key1.getDeclaringClass());
		result.put(key1, value1);
		// If key2 equals key1, the second value overwrites the first and the map has one entry.
		result.put(key2, value2);
		return result;
	}

	public static <E extends Enum<E>, V> Map<E, V> asUnionOf(Class<E> declaringType,
			Map<E, ? extends V> map1,
			Map<E, ? extends V> map2) {
		Map<E, V> result = new EnumMap<E, V>(declaringType);
		result.putAll(map1);
		// On shared keys the later map wins.
		result.putAll(map2);
		return result;
	}

	public static <E extends Enum<E>, V> Map<E, V> asUnionOf(Class<E> declaringType,
			Map<E, ? extends V> map1,
			Map<E, ? extends V> map2,
			Map<E, ? extends V> map3) {
		Map<E, V> result = new EnumMap<E, V>(declaringType);
		result.putAll(map1);
		result.putAll(map2);
		result.putAll(map3);
		return result;
	}

	public static <E extends Enum<E>, V> MapBuilder<E, V> with(E key, V value) {
		return new MapBuilder<E, V>(key, value);
	}

	/** Builder for enum maps. */
	public static final class MapBuilder<E extends Enum<E>, V> {

		private final Map<E, V> map;

		MapBuilder(E key, V value) {
			// done() returns this same map, so and() calls after done() still change it.
			this.map = CreateEnumMap.of(key, value);
		}

		public MapBuilder<E, V> and(E key, V value) {
			map.put(key, value);
			return this;
		}

		public Map<E, V> done() {
			return map;
		}

	}

}
