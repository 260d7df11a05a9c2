package com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.invoke;

import com.zalvevio.api.base.process.Activity;

/**
 * The input given to a {@linkplain DynamicKeyCallable} when it is invoked.
 */
public interface DynamicKeyCallableInput {

	/**
	 * @return the underlying activity, which allows for example to update the progress.
	 */
	Activity getActivity();
	
}
