/*
 * Supplies the selectable attribute names for the split-by-attribute key by asking
 * SequencePropertyGetters for the getters that fit the input sequence lists. The names are cached
 * against the ordered input ids and recomputed only when those ids change. Each computation also
 * refills the name-to-description map, which the mapper from asDescriptionMapper reads.
 */
package com.zalvevio.main.base.algo.sequence.split;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.DynamicTokenKeyInput;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.DynamicTokenKeyStrategy;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.DynamicTokenKeyStrategyException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.main.base.algo.sequence.split.attribute.SequencePropertyGetter;
import com.zalvevio.main.base.algo.sequence.split.attribute.SequencePropertyGetters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SplittableAttributesDynamicTokenKeyStrategy implements DynamicTokenKeyStrategy{

	/**
	 * The input ids and names from the last successful computation. Both are null until getValues
	 * first completes.
	 */
	private Collection<String> cachedForInputIds;
	private List<String> cachedValues;
	private final Map<String,String> nameToDescription = new HashMap<>();

	public boolean areValuesKnown(DynamicTokenKeyInput input) {
		return input.isInputKnown();
	}

	/**
	 * The id list keeps input order and List.equals compares order, so the same inputs in a
	 * different order still trigger a recomputation.
	 */
	public List<String> getValues(DynamicTokenKeyInput input) throws DynamicTokenKeyStrategyException {
		List<ClcObject> inputs = input.getInputs();
		Collection<String> inputIds = new ArrayList<>(inputs.size());
		for(ClcObject each : inputs){
			inputIds.add(each.getId());
		}
		if (inputIds.equals(cachedForInputIds)){
			return cachedValues;
		}else{
			// Clearing the map first keeps names from earlier inputs out of the description
			// lookup.
			nameToDescription.clear();
			List<SequenceList> sequenceLists = new ArrayList<>(inputs.size());
			// Every input is cast to SequenceList, so any other object type ends the call with a
			// ClassCastException.
			for(ClcObject each : inputs){
				sequenceLists.add((SequenceList) each);
			}
			// The getter lookup runs through input.invokeCallable under the label "Determining
			// attributes".
			Collection<? extends SequencePropertyGetter> getters = input.invokeCallable("Determining attributes", () -> 
			                  SequencePropertyGetters.getSequencePropertyGetters(sequenceLists));
			List<String> result = new ArrayList<>(getters.size());
			for(SequencePropertyGetter each : getters){
				String name = each.getName();
				result.add(name);
				nameToDescription.put(name, each.getDesciption());
			}
			// The cache fields are assigned only after every getter has been read, so a failure
			// leaves the previous cache key unchanged.
			cachedValues = result;
			cachedForInputIds = inputIds;
		}
		return cachedValues;
	}

	private class DescriptionMapper implements Mapper<String, String>{

		/**
		 * Returns null for a name not seen in the last computation.
		 */
		public String getMappingOf(String key) {
			return nameToDescription.get(key);
		}

	}

	/**
	 * Each call creates a new mapper, but every mapper reads the same shared map.
	 */
	public Mapper<String, String> asDescriptionMapper() {
		return this.new DescriptionMapper();
	}
}
