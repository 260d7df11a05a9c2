package com.zalvevio.api.clc.algorithm.parameter.keys.dynamic;

import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.invoke.DynamicKeyCallableInvokable;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

/**
 * Also an invoker, so a strategy can run a possibly long read through invokeCallable or
 * forCallable and report through its activity.
 */
public interface DynamicTokenKeyInput extends DynamicKeyCallableInvokable {
	
	/**
	 * @return a flag indicating whether the input is known
	 */
	boolean isInputKnown();

	/**
	 * throws an Exception if the input is not known.
	 */
	List<ClcObject> getInputs() throws IllegalStateException;
	
	/**
	 * @return a flag indicating whether the input is known
	 */
	boolean isParameterInputKnown(ClcObjectKey key);
	
	/**
	 * Get the inputs for the specified ClcObjectKey.
	 * 
	 * @throws IllegalStateException if the input is not known. 
	 */
	List<ClcObject> getParameterInputs(ClcObjectKey key) throws IllegalStateException;
	
	/**
	 * @return a context for manipulating/reading the app.
	 */
	ApplicationContext getApplicationContext();
}
