package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowInputElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementBackcheckBeginControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementBeginControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementOriginalBeginControlConnectionTarget;

import java.util.Objects;

/**
 * The receiver of an input in an input-element in the downstream.
 * 
 * Immutable.
 */
class InputElementInputReceiver extends InputReceiver {

  /**
   * The concrete subtype of this target decides the control info, the original control element,
   * backchecking and the exception text.
   */
  private final InputElementConnectionTarget inputElementTarget;
  private final String toBeginControlChannelClassKey;

  public InputElementInputReceiver(final InputElementConnectionTarget inputElementTarget,
      final String toBeginControlChannelClassKey) {
    this.inputElementTarget = inputElementTarget;
    this.toBeginControlChannelClassKey = toBeginControlChannelClassKey;
  }

  public CrossSubWorkflowInputElement getInputElement() {
    return inputElementTarget.getInputElement();
  }

  public String getInputElementName() {
    return getInputElement().getName();
  }

  public String getToBeginControlChannelClassKey() {
    return toBeginControlChannelClassKey;
  }

  /**
   * The control information carried by the target, if it is a begin-control target.
   * 
   * @return the control information if present, otherwise {@code null}
   */
  @Override
  public ControlWorkflowInputInfo getControlInfo() {
    // Only begin-control targets carry control info; every other target gives null.
    if (inputElementTarget instanceof InputElementBeginControlConnectionTarget) {
      return ((InputElementBeginControlConnectionTarget) inputElementTarget).getInfo();
    } else {
      return null;
    }
  }

  @Override
  public WorkflowElement getOriginalControlElement() {
    // Only original-begin-control targets carry an original element; every other target gives
    // null.
    if (inputElementTarget instanceof InputElementOriginalBeginControlConnectionTarget) {
      return ((InputElementOriginalBeginControlConnectionTarget) inputElementTarget).getOriginalControlElement();
    } else {
      return null;
    }
  }

  @Override
  public boolean isBackchecking() {
    return (inputElementTarget instanceof InputElementBackcheckBeginControlConnectionTarget);
  }

  @Override
  protected int hashCodeExcludingControl() {
    // Hashes the element name, not the element, to match equalsExcludingControl. Distinct elements
    // with the same name and key therefore collide.
    return Objects.hash(getInputElementName(), toBeginControlChannelClassKey);
  }

  /**
   * Compares the input-element name and the to-begin-control channel key.
   * 
   * @param obj
   *          the original object to compare to (but already tested for <tt>null</tt> and type)
   * 
   * @return <tt>true</tt> if it is equal
   */
  @Override
  protected boolean equalsExcludingControl(final InputReceiver obj) {
    // The cast holds because InputReceiver.equals requires identical classes before calling this.
    final InputElementInputReceiver that = (InputElementInputReceiver) obj; // Tested for type

    final String thisInputElementName = getInputElementName();
    final String thatInputElementName = that.getInputElementName();
    // The channel key may be null, hence Objects.equals. The names are compared with a plain
    // equals call.
    return (thisInputElementName.equals(thatInputElementName) && Objects.equals(toBeginControlChannelClassKey,
        that.toBeginControlChannelClassKey));
  }

  @Override
  public String toStringForExceptions() {
    // Gives text such as "<control> via <input>" when the original control element is known.
    if (inputElementTarget instanceof InputElementOriginalBeginControlConnectionTarget) { // Show the original begin-control element also
      final WorkflowElement originalControlElement =
          ((InputElementOriginalBeginControlConnectionTarget) inputElementTarget).getOriginalControlElement();
      return originalControlElement.getName() + " via " + getInputElementName();
    } else {
      return getInputElementName();
    }
  }
}
