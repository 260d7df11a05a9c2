/*
 * Runtime-retained annotation that exempts a type from algo validation, with a free-text reason
 * and the check to skip.
 */
package com.zalvevio.api.clc.algovalidation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NoAlgoValidation {

	String reason() default "[no reason given]";

	/**
	 * Defaults to ALL when only a reason is given.
	 */
	SkippedAlgoValidation skippedCheck() default SkippedAlgoValidation.ALL;
}
