/*
 * Yields an optional prepending path for a workflow element; DEFAULT_INSTANCE holds a shared
 * DefaultWorkflowOutputPathFunction.
 */
package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.workflow.WorkflowElement;

import java.nio.file.Path;
import java.util.Optional;

public interface WorkflowOutputPathFunction {

    WorkflowOutputPathFunction DEFAULT_INSTANCE = new DefaultWorkflowOutputPathFunction();

    Optional<Path> getPrependingPath(WorkflowElement element);
}
