/*
 * Writes a core count into the integer parameter that an algo exposes under the key
 * "resources-key-available-threads". The boolean variant reports whether such a key was found, and
 * the throwing variant turns a false result into an IllegalArgumentException naming the algo's
 * class.
 */
package com.zalvevio.api.clc.util;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;

public final class ResourceTools {
    private ResourceTools() {
    }

    public static void assignOrOverwriteResources(final Algo algo, AlgoParameters params, int numberOfAvailableCores) throws IllegalArgumentException {
        if ( !assignOrOverwriteResourcesWithoutException(algo, params, numberOfAvailableCores) ) {
            throw new IllegalArgumentException("The algo (\"" + algo.getClass().getCanonicalName() + "\") did not have a \"" +
                "resources-key-available-threads" + "\" parameter in its algo parameters.");
        }
    }

    public static boolean assignOrOverwriteResourcesWithoutException(final Algo algo, AlgoParameters params, int numberOfAvailableCores) {
        boolean success = false;
        Collection<? extends Key> allKeys = Keys.getAllKeys(algo, params);
        // No break: every key with that name gets the value, and success stays true once any match
        // is seen.
        for (Key k : allKeys) {
            if ( k.getKey().equals("resources-key-available-threads") ) {
                params.getIntegerParameter(k.getUniqueKey()).setValue(numberOfAvailableCores);
                success = true;
            }
        }
        return success;
    }
}
