package com.zalvevio.api.clc.base.workflow.control.subworkflow;

/**
 * The source of a workflow (control) connection in subworkflows that knows the class key of the original to-channel.
 * @see ConnectionSource
 */
public interface ConnectionSourceWithToChannel extends ConnectionSource
{
  /**
   * Null marks a source whose to-channel key does not matter.
   */
  String ORIGINAL_TO_CHANNEL_NAME_IRRELEVANT = null;

  String getOriginalToChannelClassKey();
} // interface
