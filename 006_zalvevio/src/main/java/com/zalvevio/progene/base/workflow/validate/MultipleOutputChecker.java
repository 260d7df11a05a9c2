package com.zalvevio.progene.base.workflow.validate;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.output.DuplicateOutputs;
import com.zalvevio.api.clc.base.workflow.output.DuplicateOutputsFinder;
import com.zalvevio.api.clc.base.workflow.traverse.WorkflowTraverseContext;
import com.zalvevio.api.clc.base.workflow.validate.WorkflowValidationInput;
import com.zalvevio.api.clc.base.workflow.validate.WorkflowValidationSource;
import com.zalvevio.api.clc.workflow.validation.WorkflowValidationObject;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.traverse.EditableWorkflowTraverseContext;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * A checker that forbids using a channel as a source for connecting to more than one output action.
 */
public class MultipleOutputChecker {
    /**
     * The message to display to the user if the workflow fails.
     */
    public static final String MULTIPLE_FORWARDING_TO_OUTPUT = "The same channel cannot connect to multiple output elements via iterates or branches";

    /**
     * Validation source.
     */
    private static final WorkflowValidationSource VALIDATION_SOURCE = new MultipleOutputCheckerValidationSource();

    /**
     * The input must be a WorkflowValidationInputImpl, or the cast fails. Non-editable workflows
     * are skipped, and their existing marks stay.
     */
    public static void checkNoMultipleOutputs(WorkflowValidationInput validationInput) {
        WorkflowValidationInputImpl impl = (WorkflowValidationInputImpl) validationInput;
        Workflow workflow = impl.getWorkflow();
        if (!(workflow instanceof EditableWorkflow)) {
            return;
        }
        EditableWorkflow editable = (EditableWorkflow) workflow;
        WorkflowValidationObject validationReceiver = impl.getValidationReceiver();
        checkNoMultipleOutputs(editable, validationReceiver);
    }

    /**
     * Identify duplicate outputs and add information to the given <code>validation target</code>.
     */
    public static void checkNoMultipleOutputs(EditableWorkflow workflow, WorkflowValidationObject validationTarget) {
        // Clearing first means stale marks vanish even when no duplicates are found and the method
        // returns early.
        validationTarget.removeAllFrom(VALIDATION_SOURCE);
        WorkflowTraverseContext traverseContext = EditableWorkflowTraverseContext.INSTANCE;
        Collection<? extends DuplicateOutputs> allDuplicateOutputs = DuplicateOutputsFinder.identifyDuplicateOutputs(workflow, traverseContext);
        if (allDuplicateOutputs.isEmpty()) {
            return;
        }

        // Now for all problematic elements, we add the same disabling comment
        Collection<WorkflowElement> violators = new LinkedHashSet<>(); // linked set keeps the order in which violators are found
        // Every output in each duplicate group is marked, not just the extra ones. The linked set
        // merges an output found in several groups into one mark and keeps first-seen order.
        for (DuplicateOutputs duplicateOutputs : allDuplicateOutputs) {
            violators.addAll(duplicateOutputs.getOutputs());
        }
        String message = MULTIPLE_FORWARDING_TO_OUTPUT;
        for (WorkflowElement violator : violators) {
            WorkflowValidationObject.WorkflowElementValidation forOutput = validationTarget.getOrCreateValidation(violator);
            forOutput.addFailedValidation(VALIDATION_SOURCE, message);
        }
    }

    /**
     * A validation source used by the {@link MultipleOutputChecker} class to tag the marks it adds, so they can be removed on the next validation.
     */
    private static class MultipleOutputCheckerValidationSource implements WorkflowValidationSource { }
}
