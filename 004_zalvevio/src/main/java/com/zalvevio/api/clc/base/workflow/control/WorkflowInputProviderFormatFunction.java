/*
 * Translates a persistence structure into a workflow input of type T.
 */
package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;

public interface WorkflowInputProviderFormatFunction<T> {
    T translate(PersistenceStructure input);
}
