/*
 * Builds a job name from the names of a workflow run's inputs. It takes the name of the first
 * user-supplied input of each workflow input element, then the name of the first automatically
 * imported file of each import entry, and joins them with "-". Duplicates are dropped within each
 * of the two lists but not across them. Inputs named a and b plus an import named a therefore give
 * "a-b-a". All methods are static and keep no state.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.AutomaticImportResult;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowJobContext;
import com.zalvevio.api.clc.base.workflow.control.WorkflowInputNameFunction;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalWorkflowInputElement;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputProvider;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles naming the output of a workflow execution based on runtime
 * parameters like user input and automatic imports
 */
class WorkflowOutputNaming {

    /**
     * Convenience overload that reads the input provider, name function and import result from the
     * job context.
     */
    public static <T> String buildJobName(final Workflow workflow, final ControlWorkflowJobContext<T> jobContext) {
        return buildJobName(workflow, jobContext.getInputProvider(), jobContext.getNameFunction(), jobContext.getAutomaticImportResult());
    }

    public static <T> String buildJobName(final Workflow workflow, final WorkflowInputProvider<T> inputProvider, final WorkflowInputNameFunction<T> nameFunction, final AutomaticImportResult automaticImportResult) {
        List<String> names = collectInputNames(workflow, inputProvider, nameFunction);
        List<String> importedFileNames = collectImportNames(automaticImportResult);
        List<String> allNames = new ArrayList<>(names.size() + importedFileNames.size());
        allNames.addAll(names);
        allNames.addAll(importedFileNames);
        String joinedNames = StringUtils.join(allNames, "-");
        return joinedNames;
    }

    /**
     * Walks the workflow inputs in the order the workflow returns them. Elements that are not user
     * supplied or received no input are skipped. Only the first input of an element is named.
     */
    private static <T> List<String> collectInputNames(final Workflow workflow, final WorkflowInputProvider<T> inputProvider, final WorkflowInputNameFunction<T> nameFunction) {
        Collection<? extends WorkflowElement> workflowInputs = workflow.getWorkflowInputs();
        List<String> names = new ArrayList<>();
        for (WorkflowElement inputElement : workflowInputs) {
            if (!isUserSupplied(inputElement)) {
                continue;
            }
            List<T> elementInputs = inputProvider.getWorkflowInputForElement(inputElement);
            if (elementInputs.isEmpty()) {
                continue;
            }
            String inputName = nameFunction.getName(elementInputs.get(0));
            // Keeps the first occurrence, so a repeated name stays at its earliest position.
            if (!names.contains(inputName)) {
                names.add(inputName);
            }
        }
        return names;
    }

    private static List<String> collectImportNames(final AutomaticImportResult automaticImportResult) {
        // Only an AutomaticImportPlan contributes names. Any other result, including null (for
        // which instanceof is false), yields no import names.
        if (!(automaticImportResult instanceof AutomaticImportPlan)) {
            return Collections.emptyList();
        }
        AutomaticImportPlan automaticImportPlan = (AutomaticImportPlan) automaticImportResult;
        Collection<Pair<OriginalWorkflowInputElement, List<ClcFileUrl>>> elementInputs = automaticImportPlan.getElementFiles();
        List<String> names = new ArrayList<>(elementInputs.size());
        for (Pair<OriginalWorkflowInputElement, List<ClcFileUrl>> elementInputList : elementInputs) {
            List<ClcFileUrl> importedInputs = elementInputList.right();
            if (importedInputs.isEmpty()) {
                continue;
            }
            // Only the first imported file per element is named, mirroring collectInputNames.
            ClcFileUrl inputElement = importedInputs.get(0);
            String inputName = inputElement.getName();
            if (!names.contains(inputName)) {
                names.add(inputName);
            }
        }
        return names;
    }

    /**
     * An element with no role map, or an empty one, counts as user supplied. Otherwise it is user
     * supplied unless its unique input parameter has the CREATOR role. A missing role entry gives
     * null, which also counts as user supplied.
     */
    private static boolean isUserSupplied(final WorkflowElement element) {
        Map<String, WorkflowRole> paramRoles = element.getParametersByRole();
        if (paramRoles == null || paramRoles.isEmpty()) {
            return true;
        }
        WorkflowRole role = paramRoles.get(WorkflowBaseTool.getUniqueInputParameterKey());
        return WorkflowRole.CREATOR != role;
    }
}
