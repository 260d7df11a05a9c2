/*
 * Defines the usage event for workbench startup, tagged STARTUP and built only through the create
 * factory.
 */
package com.zalvevio.framework.usage.event;

public final class WorkbenchStartedEvent extends UsageInformationEvent {

  private WorkbenchStartedEvent() {
    super("STARTUP");
  }

  public static WorkbenchStartedEvent create() {
    return new WorkbenchStartedEvent();
  }
}
