package com.zalvevio.api.clc.base.workflow.control.subworkflow;

/**
 * Input or output element for representing files flowing into or out of one subworkflow.
 */
abstract class CrossSubWorkflowInOutElement
{
  public static final String CONTROL_IN_OUT_ELEMENT_NAME_PREFIX = "cross-workflow";
  private final SubWorkflowKey owner;

  private final int namingSequenceNumber;

  public CrossSubWorkflowInOutElement(SubWorkflowKey owner, int namingSequenceNumber)
  {
    this.owner = owner;
    this.namingSequenceNumber = namingSequenceNumber;
  } // constructor

  /**
   * No method here clears these flags; marking only ever turns them on.
   */
  private boolean usedForControl = false;
  private boolean usedForNonControl = false;
  private boolean usedForBackcheck = false;

  public SubWorkflowKey getOwner()
  {
    return owner;
  } // method

  protected abstract String getNameSuffix();

  /**
   * The prefix depends on the flags as they are now, so the same element can yield different names
   * before and after marking.
   */
  private String getNamePrefix()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(CONTROL_IN_OUT_ELEMENT_NAME_PREFIX);
    // usage markers are only added when used for control or backchecking
    if (usedForControl || usedForBackcheck) {
      if (usedForControl) {
        sb.append("-control");
      }
      if (usedForBackcheck) {
        sb.append("-bc");
      }
      // This sits inside the control/backcheck branch, so non-control use on its own adds no
      // marker.
      if (usedForNonControl) {
        sb.append("-non-control");
      }
    } // if
    String namePrefix = sb.toString();
    return namePrefix;
  } // method

  /**
   * Name is of form {@literal cross-workflow[-control][-bc][-non-control]-<suffix>-<namingSequenceNumber>}.
   */
  public String getName()
  {
    // Example: an input element marked for control and non-control, with sequence 3, is named
    // cross-workflow-control-non-control-input-3. With only non-control set, it is
    // cross-workflow-input-3.
    String namePrefix = getNamePrefix();
    String nameSuffix = getNameSuffix();
    String name = namePrefix + "-" + nameSuffix + "-" + namingSequenceNumber;
    return name;
  } // method

  /**
   * @see #getName()
   */
  @Override // Object -> 
  public String toString()
  {
    String name = getName();
    return name + " in " + getOwner();
  } // method

  public void markUsedForControl()
  {
    this.usedForControl = true;
  } // method

  public void markUsedForNonControl()
  {
    this.usedForNonControl = true;
  } // method

  public void markUsedForBackchecking()
  {
    this.usedForBackcheck = true;
  } // method

  public boolean isUsedForControl()
  {
    return usedForControl;
  } // method

  public boolean isUsedForNonControl()
  {
    return usedForNonControl;
  } // method

  public boolean isUsedForBackcheck()
  {
    return usedForBackcheck;
  } // method
} // class
