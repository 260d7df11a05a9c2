/*
 * Contract for user-editable algorithm parameter keys, a checker to validate them, and apply(),
 * which commits the edits.
 */
package com.zalvevio.api.clc.workflow.guide.parametertweak.algo;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;

import java.util.List;

public interface AlgoParameterUserTweaks {

	List<? extends Key<?>> getKeys();
	
	KeyChecker createKeyChecker();
	
	boolean apply() throws AlgoParameterUserTweaksException;

}
