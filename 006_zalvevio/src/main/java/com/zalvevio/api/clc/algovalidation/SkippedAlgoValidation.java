/*
 * Selects which algo validation check a NoAlgoValidation annotation skips: all, naming or UID.
 */
package com.zalvevio.api.clc.algovalidation;

public enum SkippedAlgoValidation {

	ALL,

	NAMING,

	UID

}
