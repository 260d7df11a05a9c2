/*
 * Cross-subworkflow connection that additionally records a positive nesting level.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

public class CrossSubWorkflowConnectionNested extends CrossSubWorkflowConnection
{
  private final int nestingLevel;

  /**
   * @param nestingLevel &gt; 0
   */
  public CrossSubWorkflowConnectionNested(ConnectionSourceWithOwner source, ConnectionTargetWithOwner target, Integer priority, int nestingLevel)
  {
    super(source, target, priority);

    // Checked after super runs, so a level of 0 or below throws IllegalArgumentException, e.g.
    // level 0 gives Illegal nesting level 0.
    if (nestingLevel <= 0)
    {
      throw new IllegalArgumentException("Illegal nesting level " + nestingLevel);
    } // if
    this.nestingLevel = nestingLevel;
  } // constructor

  /**
   * @return &gt; 0
   */
  public int getNestingLevel()
  {
    return nestingLevel;
  } // method
} // class
