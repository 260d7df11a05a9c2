/*
 * Checks whether a source element's output may connect to a target element's input, deciding on
 * class keys alone. Implementations supply the string-keyed check, and the default overload
 * reduces elements and handlers to their class keys before delegating to it.
 */
package com.zalvevio.api.clc.base.workflow.validate;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;

public interface WorkflowConnectionValidationAddOn {

    WorkflowConnectionValidationAddOnResult checkCanConnect(
            String sourceClassKey,
            String outputHandlerClassKey,
            String targetClassKey,
            String inputHandlerClassKey);

    default WorkflowConnectionValidationAddOnResult checkCanConnect(
            WorkflowElement source,
            WorkflowHandler outputHandler,
            WorkflowElement target,
            WorkflowHandler inputHandler) {

        final String sourceElementClassKey = source.getClassKey();
        // Handlers are optional: a null handler passes a null key. A null source or target element
        // fails on getClassKey.
        final String outputHandlerClassKey = outputHandler != null ? outputHandler.getClassKey() : null;
        final String targetElementClassKey = target.getClassKey();
        final String inputHandlerClassKey = inputHandler != null ? inputHandler.getClassKey() : null;
        return checkCanConnect(sourceElementClassKey, outputHandlerClassKey, targetElementClassKey, inputHandlerClassKey);

    }

}
