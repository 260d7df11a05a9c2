package com.zalvevio.api.clc.algovalidation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation can be added on an Algo or AlgoParametersInterpreter to make the
 * compatibility checks in AlgoCLTComplianceChecker pass by.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = { ElementType.TYPE })
public @interface NoAlgoValidation
{
	// AlgoCLTComplianceChecker never reads this value. Runtime retention lets the checker see the
	// annotation by reflection.
	public String reason() default "[no reason given]"; 
}
