package com.zalvevio.api.clc.algorithm.parameter.keys.dynamic;

import java.util.List;

/**
 * A strategy for determining the values a dynamic token key has.
 */
public interface DynamicTokenKeyStrategy {

	/**
	 * Check whether the values for this token are known.
	 * <p>
	 * This method should be lightweight. For example, if the values are determined by interpreting a file, this method
	 * should only check whether the file is available without reading it.
	 * </p>
	 * @return <code>true</code> if the values are known when calling {@linkplain #getValues(DynamicTokenKeyInput)}, <code>false</code> if 
	 * 	not.
	 */
	boolean areValuesKnown(DynamicTokenKeyInput input);
	
	/**
	 * Get the allowed values for these tokens.
	 * 
	 * @return the values. Null is not allowed.
	 * @throws DynamicTokenKeyStrategyException in case the values can not be determined
	 */
	List<String> getValues(DynamicTokenKeyInput input) throws DynamicTokenKeyStrategyException;
	
}
