/*
 * Supplies default behaviour for task factories. Resource requirements are read from the concrete
 * subclass's annotations, and a factory without them falls back to one non-exclusive thread. It
 * also provides one Java serialization strategy, no shared data and permitted over-commit.
 */
package com.zalvevio.api.clc.pipeline;

import com.zalvevio.api.base.algorithm.resource.ResourceRequirement;
import com.zalvevio.api.base.algorithm.resource.ResourceRequirementBuilder;
import com.zalvevio.api.base.algorithm.resource.ResourceRequirementReader;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.pipeline.serialization.SerializationStrategy;
import com.zalvevio.api.clc.pipeline.serialization.implementation.JavaSerializationStrategy;

import java.io.Serializable;

/**
 * Partial implementation of TaskFactory which can be extended.
 * See TaskFactory for documentation.
 */
public abstract class AbstractTaskFactory<PARAMETERS, INPUT extends Serializable, RESULT extends Serializable> implements TaskFactory<PARAMETERS, INPUT, RESULT> {
	
    /**
     * A single strategy instance per factory, returned by every call to getSerializationStrategy.
     */
    private JavaSerializationStrategy serializer = new JavaSerializationStrategy();

	@Override
	public ResourceRequirement getResourceRequirements() {
		// Reads the annotations of the runtime subclass rather than this abstract class, so each
		// concrete factory can declare its own requirements.
		ResourceRequirementReader resourceRequirementReader = new ResourceRequirementReader(this.getClass());
		ResourceRequirement requirement;
		if (!resourceRequirementReader.hasResourceAnnotations()) {
			requirement = new ResourceRequirementBuilder().setExclusive(false).setThreads(1).build();
		} else {
			requirement = resourceRequirementReader.constructResourceRequirementFromClass();
		}
		return requirement;
	}

	@Override
	public SerializationStrategy getSerializationStrategy() {
		return serializer;
	}
	
	@Override
	public SharedData<PARAMETERS> createSharedData(ApplicationContext context, PARAMETERS parameters, String group) {
		// Returning null means no shared data is computed, so factories needing group-shared data
		// must override this.
		return null;
	}

	@Override
	public boolean allowOverCommit() {
		return true;
	}
}
