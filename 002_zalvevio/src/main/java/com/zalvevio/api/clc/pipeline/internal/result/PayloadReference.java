/*
 * A Reference that stores the value as bytes written by a SerializationStrategy and builds a new
 * object from those bytes on each getValue call. The bytes only make sense to a strategy of the
 * same kind, so the same kind must be used for both steps.
 */
package com.zalvevio.api.clc.pipeline.internal.result;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.pipeline.serialization.SerializationStrategy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.slf4j.Logger;

public class PayloadReference implements Reference {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, PayloadReference.class);

	private static final long serialVersionUID = 8707029257629938942L;
	private byte[] payloadData;

	/**
	 * Errors from serialization leave the constructor; JavaSerializationStrategy raises them as
	 * RuntimeException.
	 */
	public PayloadReference(Object value, SerializationStrategy serializer) throws IOException {
		try (ByteArrayOutputStream data = new ByteArrayOutputStream()) {
			serializer.serialize(value, data);
			payloadData = data.toByteArray();
		}
	}

	@Override
	public Object getValue(SerializationStrategy serializer) {
		Object res;
		try (ByteArrayInputStream data = new ByteArrayInputStream(payloadData)) {
			res = serializer.deserialize(data);
		} catch (Exception e) {
			LOGGER.error("Could not deserialize data", e);
			return null;
		}
		return res;
	}

	@Override
	public void free() {
		payloadData = null;
	}
}
