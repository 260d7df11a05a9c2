/*
 * Listener told which WizardWidget changed; registered through
 * WorkflowWizardState.addWorkflowWidgetChangeListener.
 */
package com.zalvevio.api.progene.workflow;

import com.zalvevio.api.clc.gui.wizard.WizardWidget;

public interface WorkflowWidgetChangeListener {
  void widgetChanged(WizardWidget widget);
}
