/*
 * Contract for a serializable handle to a pipeline value: getValue rebuilds the value with a
 * strategy, and free drops what the handle holds.
 */
package com.zalvevio.api.clc.pipeline.internal.result;

import com.zalvevio.api.clc.pipeline.serialization.SerializationStrategy;
import com.zalvevio.client.thin.model.exceptions.PipelineClosedException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.io.Serializable;

public interface Reference extends Serializable {
	<E> E getValue(SerializationStrategy serializer) throws PipelineClosedException, ServiceException;
	void free();
}
