package com.zalvevio.api.clc.smoketest.framework;

import java.util.List;

/**
 * Supplies a group of smoke tests together with the name of their feature set.
 */
public interface SmokeTestContainer {

    /**
     * 
     * @return The list of smoke tests to be run
     */
    List<SmokeTest> getSmokeTests();

    /**
     * @return The name of the feature set to which the smoke tests in this
     *         class belong.
     */
    String getFeatureSetName();
}
