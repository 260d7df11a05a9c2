/*
 * Runs a workflow validation either in the caller's thread or through a queued single executor,
 * and tells registered listeners when a run starts and what result it produced. Subclasses supply
 * only doValidate, and both entry points wrap it in the same start and changed notifications.
 * Before listeners see a result, informValidationChanged records its validity as a transient
 * annotation on the workflow when the workflow is a ClcObject. The enabled flag gates both entry
 * points, and a disabled validate returns EMPTY without notifying anyone.
 */
package com.zalvevio.api.clc.workflow.validation;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collection;

import org.slf4j.Logger;

public abstract class AbstractWorkflowValidation implements WorkflowValidation {
    private static final Logger LOGGER = ClcLogger.Workflow;

    private final Collection<ValidationListener> validationListeners = CreateList.of();
    /**
     * Built once in the constructor; each queued run gets a fresh SingleExecutor whose doExecute
     * calls back into this instance's listeners and doValidate.
     */
    private final QueuedSingleExecution execution;
    protected final Workflow workflow;
    private boolean enabled = true;

    public AbstractWorkflowValidation(Workflow workflow) {
        this.workflow = workflow;
        execution = new QueuedSingleExecution() {
            @Override
            protected SingleExecutor getExecutor() {
                return new SingleExecutor() {
                    @Override
                    protected void doExecute() {
                        informValidationStarts();
                        // Starting from EMPTY means that if doValidate throws, listeners still
                        // receive a result, and EMPTY always reports invalid.
                        WorkflowValidationObject doValidate = WorkflowValidationObject.EMPTY;
                        try {
                            doValidate = doValidate();
                        } catch (RuntimeException e) {
                            // Only the background path catches here; in validate() an exception
                            // escapes after validationStarts, so listeners get no
                            // validationChanged for that run.
                            reportError(e);
                        }
                        informValidationChanged(doValidate);
                    }
                };
            }
        };
    }

    @Override
    public final void setEnabled(boolean enable) {
        enabled = enable;
    }

    protected final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final void addValidationListener(ValidationListener validationListener) {
        validationListeners.add(validationListener);
    }

    @Override
    public final void removeValidationListener(ValidationListener validationListener) {
        validationListeners.remove(validationListener);
    }

    // Trigger another validation - will do so in the background if one is not currently running
    @Override
    public final void validateInThread() {
        if (enabled) {
            execution.queueOrExecute();
        }
    }

    /**
     * Logs with an empty message and the exception's stack trace; subclasses can override to
     * report errors differently.
     */
    protected void reportError(RuntimeException e) {
        LOGGER.error("", e);
    }

    // Performs a validation in the current thread and informs the listeners of the result.
    @Override
    public final WorkflowValidationObject validate() {
        if (enabled) {
            informValidationStarts();
            WorkflowValidationObject doValidate = doValidate();
            informValidationChanged(doValidate);
            return doValidate;
        } else {
            return WorkflowValidationObject.EMPTY;
        }
    }

    protected abstract WorkflowValidationObject doValidate();

    protected final void informValidationStarts() {
        for (ValidationListener lis : validationListeners) {
            lis.validationStarts();
        }
    }

    protected final void informValidationChanged(WorkflowValidationObject doValidate) {
        // Stored before the listeners run, so a listener can already read the annotation for this
        // result.
        if (workflow instanceof ClcObject) {
            ((ClcObject) workflow).addTransientAnnotation("workflowValidationResultValid", doValidate.isValid());
        }
        for (ValidationListener lis : validationListeners) {
            lis.validationChanged(doValidate);
        }
    }
}
