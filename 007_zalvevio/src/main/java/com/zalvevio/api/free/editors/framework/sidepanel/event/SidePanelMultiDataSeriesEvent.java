package com.zalvevio.api.free.editors.framework.sidepanel.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * This class is intended to transport information about "Content...Panels", so the event receiver known which sub panel
 * has been changed and can update the view accordingly. It carries several EventType values in one event; listeners
 * test for each value with hasEventOfType.
 * 
 */
public class SidePanelMultiDataSeriesEvent extends SidePanelEvent {

    private final Collection<EventType> eventTypes;

    /**
     * Arguments come type first, then colour; swapping them at a call site still compiles.
     */
    public SidePanelMultiDataSeriesEvent(boolean hasDotTypeChanged, boolean hasDotColorChanged) {
        this(toEventTypes(hasDotTypeChanged, hasDotColorChanged));
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the varargs array.
     */
    public SidePanelMultiDataSeriesEvent(EventType... eventTypes) {
        this(Arrays.asList(eventTypes));
    }

    /**
     * The collection is stored as given, not copied, so later changes to it show in hasEventOfType.
     */
    public SidePanelMultiDataSeriesEvent(Collection<EventType> eventTypes) {
        this.eventTypes = eventTypes;
    }

    private static List<EventType> toEventTypes(boolean hasDotTypeChanged, boolean hasDotColorChanged) {
        List<EventType> types = new ArrayList<EventType>();
        if (hasDotTypeChanged) {
            types.add(EventType.DOT_TYPE);
        }
        if (hasDotColorChanged) {
            types.add(EventType.COLOR);
        }
        return types;
    }

    public boolean hasEventOfType(EventType eventType) {
        return eventTypes.contains(eventType);
    }

    public boolean hasDotColorChanged() {
        return hasEventOfType(EventType.COLOR);
    }

    public boolean hasDotTypeChanged() {
        return hasEventOfType(EventType.DOT_TYPE);
    }

    public static enum EventType {
        COLOR, DOT_TYPE, LINE_WIDTH, LINE_TYPE, SHOW_NAME
    }

}
