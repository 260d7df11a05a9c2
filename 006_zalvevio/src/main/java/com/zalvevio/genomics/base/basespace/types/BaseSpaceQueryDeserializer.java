package com.zalvevio.genomics.base.basespace.types;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

/**
 * Deserializes a query of an object from BaseSpace.
 *
 * @param <T> The response type
 */
abstract class BaseSpaceQueryDeserializer<T> {

	/**
	 * Only this envelope member is read. Other top-level members are skipped because unknown
	 * properties are ignored.
	 */
	@JsonProperty("Response")
	T response;

	/**
	 * Public constructor.
	 */
	public BaseSpaceQueryDeserializer() {
	}

	/**
	 * Deserializes the type using {@link JsonDeserializer}.
	 *
	 * @param <T> The response type
	 * @param <S> The specific class implementation
	 * @param json The JSON to parse
	 * @param klazz The class type
	 * @return Response if found and converted properly, {@link Optional#empty()} otherwise.
	 */
	static <T, S extends BaseSpaceQueryDeserializer<T>> Optional<T> fromJson(final String json, final Class<S> klazz) {
		Optional<S> query = JsonDeserializer.deserialize(json, klazz);
		// A parse failure and a missing or null "Response" both give empty, so callers cannot tell
		// them apart.
		if (query.isPresent() && query.get().response != null) {
			return Optional.of(query.get().response);
		}
		return Optional.empty();
	}

	@Override
	public String toString() {
		return "JsonResponse [response=" + response + "]";
	}

}
