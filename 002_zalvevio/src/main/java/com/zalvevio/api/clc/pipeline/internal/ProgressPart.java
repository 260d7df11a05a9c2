/*
 * Marks a method with a numeric progress weight; runtime retention lets ProgressAnnotationReader
 * find it through reflection.
 */
package com.zalvevio.api.clc.pipeline.internal;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Documented
@Target(value = ElementType.METHOD)
public @interface ProgressPart {
    double value();
}
