package com.zalvevio.api.clc.util;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;

/**
 * Class for shared methods related to resources.
 */
public final class ResourceTools {

    private ResourceTools() {
        //Static
    }

    /**
     * Assigns the number of available threads to a key in a parameter set; throws if the key is not present.
     * @param algo algorithm
     * @param parameters algorithm parameters
     * @param numberOfAvailableThreads the number of threads that the algorithm may assume can be used.
     */
    public static void assignOrOverwriteResources(Algo algo, AlgoParameters parameters, int numberOfAvailableThreads) throws IllegalArgumentException {
        // The message names the algo class and the expected key.
        if (!assignOrOverwriteResourcesWithoutException(algo, parameters, numberOfAvailableThreads)){
            throw new IllegalArgumentException("The algo (\"" + algo.getClass().getCanonicalName()
                    + "\") did not have a \"" +  "resources-key-available-threads" + "\" parameter in its algo parameters.");
        }
    }

    /**
     * Assigns the number of available threads to a key in a parameter set, if the key is present.
     * @param algo algorithm
     * @param parameters algorithm parameters
     * @param numberOfAvailableThreads the number of threads that the algorithm may assume can be used.
     * @return true if the key was assigned, false otherwise
     */
    @SuppressWarnings("unchecked")
    public static boolean assignOrOverwriteResourcesWithoutException(Algo algo, AlgoParameters parameters, int numberOfAvailableThreads) {
        boolean parameterWasFound = false;
        // The raw double cast skips generic checks, so an element that is not a Key only fails
        // inside the loop, with ClassCastException.
        for (Key key : (Collection<Key>) (Collection) Keys.getAllKeys(algo, parameters)){
            // Matched by short key name. Every matching key is set, not just the first, and each
            // is written through its unique key.
            if (key.getKey().equals("resources-key-available-threads")){
                parameters.getIntegerParameter(key.getUniqueKey()).setValue(numberOfAvailableThreads);
                parameterWasFound = true;
            }
        }
        return parameterWasFound;
    }
}
