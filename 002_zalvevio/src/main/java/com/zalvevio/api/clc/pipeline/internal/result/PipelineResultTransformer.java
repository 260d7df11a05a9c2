/*
 * Picks a ReferenceFactory for a pipeline result and packs the reference it builds into a
 * SerializedResult. Factories registered without a class go into one PriorityRegistry, kept in
 * ascending priority order. createThinResult walks that registry and uses the first factory whose
 * canCreateReference accepts the value. Factories registered with a class go into a per-class
 * registry map, which is handed to the SerializedResult constructor.
 */
package com.zalvevio.api.clc.pipeline.internal.result;

import com.zalvevio.api.base.session.UserContext;
import com.zalvevio.api.clc.pipeline.serialization.SerializationStrategy;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PipelineResultTransformer<T> {

	private PriorityRegistry<ReferenceFactory> referenceFactoryRegistry;
	private Map<Class<?>, PriorityRegistry<?>> referenceFactoryMap;

	public PipelineResultTransformer() {
		referenceFactoryRegistry = new PriorityRegistry<ReferenceFactory>();
		referenceFactoryMap = new HashMap<Class<?>, PriorityRegistry<?>>();
	}
	
	public void registerReferenceFactory(int priority, ReferenceFactory rf) {
		referenceFactoryRegistry.add(priority, rf);
	}
	
	@SuppressWarnings("unchecked")
	public <F> void registerReferenceFactory(final Class<F> clarg, int priority, ReferenceFactory rf) {
		try {
		// Creates the registry for a class on its first registration; later calls for that class
		// add to the same registry.
		if (!referenceFactoryMap.containsKey(clarg))
			referenceFactoryMap.put(clarg, new PriorityRegistry<ReferenceFactory>());
		} catch (NullPointerException npe) {
			throw npe;
		}
		((PriorityRegistry<ReferenceFactory>)referenceFactoryMap.get(clarg)).add(priority, rf);
	}

	/**
	 * Example: two factories at priorities 5 and 1 both accept a string. The list is ordered [1,
	 * 5], so the priority-1 factory builds the reference.
	 */
	public SerializedResult<T> createThinResult(UserContext userContext, Object value, boolean cleanupAfterUse, SerializationStrategy serializer) throws NoValidReferenceGeneratorException, IOException, IllegalAccessException {
		ReferenceFactory refFactory = null;
		for (PriorityRegistry<ReferenceFactory>.Entry rf : referenceFactoryRegistry.getList()) {
			if (rf.getEntry().canCreateReference(value)) {
				refFactory = rf.getEntry();
				break;
			}
		}
		if (refFactory == null)
			throw new NoValidReferenceGeneratorException("No generator for " + value.getClass());
		// This check comes after the search, so a value with no matching factory raises
		// NoValidReferenceGeneratorException even when the serializer is also null.
		if (serializer == null)
			throw new NullPointerException("Supplied serializer was null");

		Reference ref = refFactory.createReference(value, serializer, cleanupAfterUse, userContext);
		return new SerializedResult<T>(ref, referenceFactoryMap);
	}

}
