package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.data.Replaceable;

/**
 * <p>
 * This interface is used to supply possible values for constrained-value
 * parameters.
 * </p>
 */
public interface ParameterValueDefinition<T> extends Replaceable {

	/**
	 * Gets human-readable definition of the constrained value.
	 * 
	 * @return the String
	 */
	String getDefinition();
	
}
