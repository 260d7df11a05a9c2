package com.zalvevio.genomics.base.basespace.types;

import java.util.Optional;

/**
 * A query result of {@link BaseSpaceSampleSearchItem} items as returned from the BaseSpace search API.
 */
public class BaseSpaceResponseSampleSearch extends BaseSpaceResponse<BaseSpaceSampleSearchItem> {

	/**
	 * Deserialize from JSON.
	 *
	 * @param json The JSON to deserialize
	 * @return Resulting object
	 */
	public static Optional<BaseSpaceResponseSampleSearch> fromJson(final String json) {
		// Expects the bare object. Use BaseSpaceQuerySampleSearchDeserializer when the JSON wraps
		// it in "Response".
		return JsonDeserializer.deserialize(json, BaseSpaceResponseSampleSearch.class);
	}

}
