package com.zalvevio.api.base.util;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Factory methods for maps that compare keys by identity ({@link IdentityHashMap}s).
 */
public final class CreateIdMap {

	private CreateIdMap() {
	}

	public static <K, V> Map<K, V> of() {
		return new IdentityHashMap<K, V>();
	}

}
