package com.zalvevio.api.clc.report;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/**
 * Some global state related to exposing algorithms as actions
 */
public class CombinableNonRemoteActionRegistry {
    /**
     * A bidirectional map: algorithm keys must be unique as well as action keys, so each algorithm
     * maps back to exactly one action.
     */
    private static final BidiMap<String, String> ACTION_CLASS_KEY_TO_ALGO_CLASS_KEY = new DualHashBidiMap<String, String>();

    /**
     * Register an algorithm as an action
     * @param actionClassKey class key for the action
     * @param algoClassKey class key for the algorithm
     */
    public static void registerAlgoClassKeyForAction(final String actionClassKey, final String algoClassKey) {
        // Re-registering an action replaces its algorithm. Registering an algorithm already bound
        // to another action drops that earlier action's entry.
        ACTION_CLASS_KEY_TO_ALGO_CLASS_KEY.put(actionClassKey, algoClassKey);
    }

    /**
     * Get the registered algorithm for the action
     * @param actionClassKey class key for the action
     * @return class key for the algorithm, if found
     */
    public static String getAlgoClassKeyForAction(final String actionClassKey) {
        return ACTION_CLASS_KEY_TO_ALGO_CLASS_KEY.get(actionClassKey);
    }
    
    /**
     * Get the registered action for the algorithm
     * @param algoClassKey class key for the algorithm
     * @return actionClassKey class key for the action, if found
     */
    public static String getActionClassKeyForAlgo(final String algoClassKey) {
        // Reverse lookup through the bidirectional map; null when the algorithm was never
        // registered.
        return ACTION_CLASS_KEY_TO_ALGO_CLASS_KEY.getKey(algoClassKey);
    }

}
