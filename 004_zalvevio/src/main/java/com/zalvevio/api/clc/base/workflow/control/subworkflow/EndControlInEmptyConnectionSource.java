/*
 * Owned end-control connection source that also reports an identifier and the original to-channel
 * class key.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

/**
 * End-workflow-control element as source.
 */
public interface EndControlInEmptyConnectionSource extends ConnectionSourceWithOwner, EndControlConnectionEndpoint
{
  String getOriginalToChannelClassKey();

  String getIdentifier();
} // interface
