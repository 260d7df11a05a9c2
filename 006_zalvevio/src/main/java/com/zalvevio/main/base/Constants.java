package com.zalvevio.main.base;

/**
 * Constants common to Main.Base
 * 
 */
public class Constants {
  /**
   * Group to which Main.Base plugins belong.
   */
  public static final String PLUGIN_GROUP = "progene";
}
