/*
 * A ReferenceFactory that accepts every value and wraps it in a NoopReference, ignoring the
 * serializer, cleanup flag and user context.
 */
package com.zalvevio.api.clc.pipeline.internal.result;

import com.zalvevio.api.base.session.UserContext;
import com.zalvevio.api.clc.pipeline.serialization.SerializationStrategy;

import java.io.IOException;

public class NoopReferenceFactory implements ReferenceFactory {

	@Override
	public boolean canCreateReference(Object value) {
		// Always true, so this factory takes any value that no factory ahead of it has taken.
		return true;
	}

	@Override
	public Reference createReference(Object value, SerializationStrategy serializer, boolean cleanupAfterUse,
			UserContext user) throws IOException {
		return new NoopReference(value);
	}

}
