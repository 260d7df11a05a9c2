package com.zalvevio.api.clc.smoketest.framework;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Runtime retention keeps the annotation visible through reflection while the tests run.
 */
@Retention(RetentionPolicy.RUNTIME)
/**
 * Marks the smoke test method as being ignored
 */
public @interface IgnoreSmokeTest {
    /**
     * @return A string explaining why the smoke test is ignored
     */
    String reason();
}
