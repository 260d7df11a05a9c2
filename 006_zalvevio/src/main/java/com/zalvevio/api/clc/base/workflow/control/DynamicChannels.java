package com.zalvevio.api.clc.base.workflow.control;

/**
 * Helper functions for dealing with the special channels.
 */
public class DynamicChannels
{
  /**
   * For example, "Read Group" becomes "read_group". Lowercasing uses the default locale, and a
   * null name throws.
   */
  public static String toChannelClassKey(String channelName)
  {
    return channelName.toLowerCase().replace(" ", "_");
  }
}
