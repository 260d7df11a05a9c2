package com.zalvevio.api.clc.util;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;

/**
 * This class provides helpers to update resources of algos.
 */
public final class ResourceTools {

	private ResourceTools(){
		
	}

	/**
	 * Sets a resource in algoParameters of the algo. Notice that the algo does NOT reflect the changed values,
	 * thus  one has to call algo.set(algoparameters) AFTER this method to make algo aware of the change.
	 */
	public static void assignOrOverwriteResources(Algo algo,AlgoParameters algoParameters, int availableThreads) throws IllegalArgumentException {
		boolean foundResourceParameter = assignOrOverwriteResourcesWithoutException(algo, algoParameters, availableThreads);

		if(!foundResourceParameter){
			throw new IllegalArgumentException("The algo (\""+algo.getClass().getCanonicalName()+"\") did not have a \"resources-key-available-threads\" parameter in its algo parameters.");
		}
	}

	public static boolean assignOrOverwriteResourcesWithoutException(Algo algo,AlgoParameters algoParameters, int availableThreads) {
		boolean foundResourceParameter = false;
		// Every key whose plain name matches is set, not just the first, so several such
		// parameters all get the same thread count.
		Collection<Key<?>> allKeys = Keys.getAllKeys(algo, algoParameters);
		for(Key<?> key : allKeys){
			if(key.getKey().equals("resources-key-available-threads")){
				// The unique key is used to fetch the parameter, since several keys can share the
				// plain name.
				Parameter<Integer> integerParameter = algoParameters.getIntegerParameter(key.getUniqueKey());
				integerParameter.setValue(availableThreads);
				foundResourceParameter = true;
			}
		}
		// On false, algoParameters is left unchanged; on true only algoParameters changes, not the
		// algo.
		return foundResourceParameter;
	}
}
