package com.zalvevio.genomics.base.basespace.types;

import java.util.Optional;

/**
 * Deserialize JSON into {@link BaseSpaceResponseSampleSearch}.
 */
public final class BaseSpaceQuerySampleSearchDeserializer extends BaseSpaceQueryDeserializer<BaseSpaceResponseSampleSearch> {

	/**
	 * Private constructor.
	 */
	private BaseSpaceQuerySampleSearchDeserializer() {
	}

	/**
	 * Deserialize from JSON.
	 *
	 * @param json The JSON to deserialize
	 * @return Resulting object
	 */
	public static Optional<BaseSpaceResponseSampleSearch> fromJson(final String json) {
		// Returns the inner "Response" search result. The result is empty when parsing fails or
		// that member is missing or null.
		return BaseSpaceQueryDeserializer.fromJson(json, BaseSpaceQuerySampleSearchDeserializer.class);
	}

}
