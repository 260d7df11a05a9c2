/*
 * A listener that is notified with a key and its new name.
 */
package com.zalvevio.api.progene.workflow;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;

public interface WorkflowParameterNameChangeListener {

    public void nameChanged(Key<?> key, String name);
}
