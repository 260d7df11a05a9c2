package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputInfo;

import java.util.Objects;

/**
 * The receiver of an input in the downstream. Either the element itself or a begin-control within.
 * 
 * Subclasses must be immutable, and they must implement {@link #hashCodeExcludingControl()} and
 * {@link #equalsExcludingControl} appropriately.
 */
abstract class InputReceiver {

  /**
   * Information about injection, if present.
   * 
   * @return the information or {@code null} if not present
   */
  public abstract ControlWorkflowInputInfo getControlInfo();

  /**
   * The element at which the injection was originally defined.
   * 
   * @return the element or {@code null} if not present
   */
  public abstract WorkflowElement getOriginalControlElement();

  /**
   * Whether this receiver is backchecking.
   * 
   * @return whether is backchecking
   */
  public abstract boolean isBackchecking();

  protected abstract int hashCodeExcludingControl();

  /**
   * Final so subclasses cannot break the hashCode/equals contract. Control info is left out of the
   * hash, which stays consistent because equals only adds conditions on top of
   * equalsExcludingControl.
   */
  @Override
  public final int hashCode() {
    return hashCodeExcludingControl();
  }

  /**
   * Compares everything except {@link InputReceiver#getControlInfo()} and {@link InputReceiver#getOriginalControlElement()}.
   * 
   * @param obj
   *          the original object to compare to (but already tested for <tt>null</tt> and type)
   * 
   * @return <tt>true</tt> if it is equal
   */
  protected abstract boolean equalsExcludingControl(InputReceiver obj);

  @Override
  public final boolean equals(final Object o) {
    if (o instanceof InputReceiver) {
      final InputReceiver that = (InputReceiver) o;
      // Requires the exact same class, so receivers of different subclasses are never equal.
      if (!getClass().equals(that.getClass())) { return false; }

      if (!equalsExcludingControl(that)) { return false; }

      final ControlWorkflowInputInfo thisControlInfo = getControlInfo(); // Can be null
      final ControlWorkflowInputInfo thatControlInfo = that.getControlInfo();
      // When neither side has control info, the original control elements are never compared.
      if (thisControlInfo != null || thatControlInfo != null) { // => require comparing of the non-equals information

        // Control info on one side only makes the receivers unequal.
        if (thisControlInfo == null || thatControlInfo == null) { return false; }
        // Control infos are compared by equivalence, not by equals.
        if (!thisControlInfo.isEquivalentTo(thatControlInfo)) { return false; }

        final WorkflowElement thisOriginalControlElemnet = getOriginalControlElement();
        final WorkflowElement thatOriginalControlElement = that.getOriginalControlElement();
        if (!Objects.equals(thisOriginalControlElemnet, thatOriginalControlElement)) { return false; }
      }

      return true;
    } else {
      return false;
    }
  }

  public abstract String toStringForExceptions();

  @Override
  public String toString() {
    return toStringForExceptions();
  }
}
