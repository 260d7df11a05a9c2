/*
 * Wizard state for workflow parameters that tracks, per key, the current key, its connections,
 * locks, reference-data determination, roles, and current versus original parameter names. Through
 * the interfaces it extends, it also receives parameter name changes and configuration overrides.
 * Runtime and configuration modes exclude each other, because isConfiguration is defined as the
 * negation of isRuntime.
 */
package com.zalvevio.api.progene.workflow;

import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;

import java.util.List;
import java.util.Map;

public interface WorkflowWizardState extends WizardState, WorkflowParameterNameChangeListener, WorkflowConfigurationOverule {
    void addWorkflowWidgetChangeListener(WorkflowWidgetChangeListener widgetChangeListener);

    void setCurrentKey(Key<?> currentKey);

    Key<?> getCurrentKey();

    List<WorkflowConnection> getKeyConnection(Key<?> key);

    boolean isLockEnabled(Key<?> key);

    void updateLock(Key<?> key);

    boolean isLocked(Key<?> key);

    boolean isDeterminedByReferenceDataSetSelection(Key<?> key);

    Map<String, WorkflowRole> getParametersByRole();

    String getParameterName(Key<?> key);

    String getOriginalParameterName(Key<?> key);

    Map<String, String> getParameterNames();

    boolean areParametersEditable();

    AlgoInputSelection getInputSelection(WorkflowElement elem);

    boolean isRuntime();

    /**
     * Implementers only decide isRuntime; this default follows from it.
     */
    default boolean isConfiguration() {
        return !isRuntime();
    }

    void startUpdate();

    void endUpdate();
}
