package com.zalvevio.api.clc.smoketest.framework;

/**
 * A single check; runTest may throw instead of returning a FAIL result.
 */
public interface SmokeTest {
    /**
     * Name of the smoke test
     */
    String getName();

    
    /**
     *  runs the test
     */
    SmokeTestResult runTest() throws Throwable;

}
