/*
 * Backchecking end-control endpoint used as a connection source in an empty subworkflow. Owner,
 * info and identifier come from the shared base. The to-channel class key is not stored; the
 * irrelevant-key constant is returned instead.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;

/**
 * Backchecking end-workflow-control element as source.
 */
public class BackcheckEndControlInEmptyConnectionSource extends EndControlForBackcheckEmptyConnectionEndpoint implements EndControlInEmptyConnectionSource
{
  public BackcheckEndControlInEmptyConnectionSource(SubWorkflowKey owner, ControlWorkflowOutputInfo info)
  {
    super(owner, info);
  } // constructor

  /**
   * Always {@link OutputElementConnectionSource#ORIGINAL_TO_CHANNEL_CLASS_KEY_IRRELEVANT}, as backchecking into nested iterations is disallowed.
   */
  @Override
  public String getOriginalToChannelClassKey()
  {
    // The assertion runs on every call, before the constant is returned.
    ControlWorkflowAsserts.assertDisallowBackcheckToNestedIteration();
    String toChannelClassKey = OutputElementConnectionSource.ORIGINAL_TO_CHANNEL_CLASS_KEY_IRRELEVANT;
    return toChannelClassKey;
  }
} // class
