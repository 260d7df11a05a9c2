/*
 * Wizard step model that holds a stack trace string for a bug report and creates a
 * StackTraceStepView once to show it. The trace is stored in the wizard State under its own key.
 * The step is always commitable and returns no following step.
 */
package com.zalvevio.api.free.util.bugsubmission;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

class StackTraceStepModel extends ClcWizardStepModel{
  
  private static final String UKEY_STACK = "bug_stack";
  
  /**
   * Shown until setStackTrace or loadState supplies a value.
   */
  private String stackTrace = "No stack trace";
  
  private StackTraceStepView view = null;

  @Override
  public String getDescription() {
    return "Stack Trace";
  }
  
  @Override
  public ClcWizardStepModel next() {
    return null;
  }
  
  @Override
  public String getUniqueStepID() {
    return "bug_stacktrace";
  }
  
  @Override
  public ClcWizardStepView getView() {
    if(view==null){
      view = new StackTraceStepView(this);
    }
    return view;
  }

  @Override
  public void loadState(State state) {
    super.loadState(state);
    // If the key is missing, the current value is used as the default.
    stackTrace = state.get(UKEY_STACK, String.class, stackTrace);
  }
  
  @Override
  public State saveState() {
    State state = super.saveState();
    state.put(UKEY_STACK, stackTrace);
    return state;
  }

  public String getStackTrace() {
    return stackTrace;
  }

  public void setStackTrace(String stackTrace) {
    this.stackTrace = stackTrace;
  }

  @Override
  public boolean isCommitable() {
    return true;
  }
}
