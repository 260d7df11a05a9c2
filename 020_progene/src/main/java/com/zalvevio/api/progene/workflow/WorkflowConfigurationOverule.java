/*
 * A single predicate that tells whether a given key is overruled.
 */
package com.zalvevio.api.progene.workflow;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;

public interface WorkflowConfigurationOverule
{
	boolean isOverruled(Key<?> key);
}
