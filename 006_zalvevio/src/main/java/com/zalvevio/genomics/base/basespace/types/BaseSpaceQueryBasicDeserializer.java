package com.zalvevio.genomics.base.basespace.types;

import java.util.Optional;

/**
 * Deserialize JSON into {@link BaseSpaceResponseBasic}.
 */
public final class BaseSpaceQueryBasicDeserializer extends BaseSpaceQueryDeserializer<BaseSpaceResponseBasic> {

	/**
	 * Private constructor.
	 */
	private BaseSpaceQueryBasicDeserializer() {
	}

	/**
	 * Deserialize from JSON.
	 *
	 * @param json The JSON to deserialize
	 * @return Resulting object
	 */
	public static Optional<BaseSpaceResponseBasic> fromJson(final String json) {
		// Yields only the inner "Response" object. The result is empty if parsing fails or that
		// member is missing or null.
		return BaseSpaceQueryDeserializer.fromJson(json, BaseSpaceQueryBasicDeserializer.class);
	}

}
