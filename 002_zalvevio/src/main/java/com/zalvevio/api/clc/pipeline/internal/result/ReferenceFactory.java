/*
 * Contract for a factory that says whether it can wrap a value and then builds a Reference to it
 * with a serializer.
 */
package com.zalvevio.api.clc.pipeline.internal.result;

import com.zalvevio.api.base.session.UserContext;
import com.zalvevio.api.clc.pipeline.serialization.SerializationStrategy;

import java.io.IOException;

public interface ReferenceFactory {
	boolean canCreateReference(Object value);
	Reference createReference(Object value, SerializationStrategy serializer, boolean cleanupAfterUse, UserContext user) throws IOException;
}
