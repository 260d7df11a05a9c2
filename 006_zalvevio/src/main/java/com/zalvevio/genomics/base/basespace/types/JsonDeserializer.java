package com.zalvevio.genomics.base.basespace.types;

import com.zalvevio.api.base.logging.ClcLogger;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;

/**
 * For converting JSON into Java objects.
 */
final class JsonDeserializer {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Plugin, JsonDeserializer.class);

	/**
	 * Private constructor.
	 */
	private JsonDeserializer() {
	}

	/**
	 * Deserialize from JSON.
	 *
	 * @param <T> The target class type
	 * @param json The JSON to parse
	 * @param klazz The target class type
	 * @return Resulting object
	 */
	static <T> Optional<T> deserialize(final String json, final Class<T> klazz) {
		// A fresh mapper on every call, so no configuration is shared between calls.
		ObjectMapper mapper = new ObjectMapper();
		try {
			mapper.configure(MapperFeature.AUTO_DETECT_FIELDS, true);
			// Extra members from the API are skipped instead of failing the whole parse.
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			// The model classes rely on this to bind private and package-private fields without
			// setters.
			mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
			return Optional.of(mapper.readValue(json, klazz));
		} catch (IOException e) {
			LOGGER.warn("Failed to deserialize response: {}", e.getMessage());
			return Optional.empty();
		}
	}

}
