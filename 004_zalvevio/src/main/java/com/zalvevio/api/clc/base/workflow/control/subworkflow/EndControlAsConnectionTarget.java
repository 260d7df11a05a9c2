package com.zalvevio.api.clc.base.workflow.control.subworkflow;

/**
 * End-workflow-control element as target.
 */
public interface EndControlAsConnectionTarget extends ConnectionTargetWithOwner, EndControlConnectionEndpoint
{
  /**
   * Backcheck targets return the owner's name. Original targets return the identifier given to
   * their constructor.
   */
  String getIdentifier();
} // interface
