package com.zalvevio.genomics.base.basespace.types;

import java.util.Optional;

/**
 * A query result of {@link BaseSpaceItem} items as returned from the BaseSpace API.
 */
public class BaseSpaceResponseBasic extends BaseSpaceResponse<BaseSpaceItem> {

	/**
	 * Deserialize from JSON.
	 *
	 * @param json The JSON to deserialize
	 * @return Resulting object
	 */
	public static Optional<BaseSpaceResponseBasic> fromJson(final String json) {
		// Parses a bare response object, without the "Response" envelope that the query
		// deserializers unwrap.
		return JsonDeserializer.deserialize(json, BaseSpaceResponseBasic.class);
	}

}
