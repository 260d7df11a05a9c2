package com.zalvevio.genomics.base.basespace.types;

import java.util.Optional;

/**
 * Deserialize JSON into {@link BaseSpaceItem}.
 */
public final class BaseSpaceQueryItemDeserializer extends BaseSpaceQueryDeserializer<BaseSpaceItem> {

	/**
	 * Private constructor.
	 */
	private BaseSpaceQueryItemDeserializer() {
	}

	/**
	 * Deserialize from JSON.
	 *
	 * @param json The JSON to deserialize
	 * @return Resulting object
	 */
	public static Optional<BaseSpaceItem> fromJson(final String json) {
		// Unwraps the "Response" envelope. The result is empty on a parse failure or a missing or
		// null member.
		return BaseSpaceQueryDeserializer.fromJson(json, BaseSpaceQueryItemDeserializer.class);
	}

}
