/*
 * A pluggable pair of operations that write an object to a stream and read one back.
 */
package com.zalvevio.api.clc.pipeline.serialization;

import java.io.InputStream;
import java.io.OutputStream;

public interface SerializationStrategy {

	void serialize(Object data, OutputStream os);


	Object deserialize(InputStream inputStream) throws Exception;
}
