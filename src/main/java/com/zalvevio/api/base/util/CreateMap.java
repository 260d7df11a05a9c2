package com.zalvevio.api.base.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Factory methods for maps. The maps are mutable {@link LinkedHashMap}s, so they keep the order in
 * which the entries were given.
 */
public final class CreateMap {

	private CreateMap() {
	}

	public static <K, V> Map<K, V> of() {
		return new LinkedHashMap<K, V>();
	}

	public static <K, V> Map<K, V> of(K key, V value) {
		Map<K, V> map = new LinkedHashMap<K, V>();
		map.put(key, value);
		return map;
	}

	public static <K, V> Map<K, V> of(K key1, V value1, K key2, V value2) {
		Map<K, V> map = of(key1, value1);
		map.put(key2, value2);
		return map;
	}

	public static <K, V> Map<K, V> of(K key1, V value1, K key2, V value2, K key3, V value3) {
		Map<K, V> map = of(key1, value1, key2, value2);
		map.put(key3, value3);
		return map;
	}

	public static <K, V> MapBuilder<K, V> with(K key, V value) {
		return new MapBuilder<K, V>(key, value);
	}

	/**
	 * Mutable builder; done returns the same map, so a later and() still changes it.
	 */
	public static final class MapBuilder<K, V> {

		private final Map<K, V> map;

		MapBuilder(K key, V value) {
			this.map = CreateMap.of(key, value);
		}

		public MapBuilder<K, V> and(K key, V value) {
			map.put(key, value);
			return this;
		}

		public Map<K, V> done() {
			return map;
		}

	}

}
