/*
 * Records which display properties of a side panel's data series changed, so a listener can test
 * for each property by enum constant.
 */
package com.zalvevio.api.free.editors.framework.sidepanel.event;

import java.util.Arrays;
import java.util.Collection;

public class SidePanelMultiDataSeriesEvent extends SidePanelEvent {
  private final Collection<EventType> eventTypes;

  public SidePanelMultiDataSeriesEvent(EventType... eventTypes) {
    // Arrays.asList wraps the given array without copying it.
    this(Arrays.asList(eventTypes));
  }

  public SidePanelMultiDataSeriesEvent(Collection<EventType> eventTypes) {
    // The collection is stored as passed in, so later changes to it show up in hasEventOfType.
    this.eventTypes = eventTypes;
  }

  public boolean hasEventOfType(EventType eventType) {
    return eventTypes.contains(eventType);
  }

  public static enum EventType {
    COLOR, DOT_TYPE, LINE_WIDTH, LINE_TYPE, SHOW_NAME
  }

}
