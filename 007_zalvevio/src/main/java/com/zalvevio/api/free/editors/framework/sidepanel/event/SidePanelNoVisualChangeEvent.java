package com.zalvevio.api.free.editors.framework.sidepanel.event;

/**
 * Interface which is only implemented by events that do not change
 * the visual aspects of the views.
 */
public interface SidePanelNoVisualChangeEvent {
}
