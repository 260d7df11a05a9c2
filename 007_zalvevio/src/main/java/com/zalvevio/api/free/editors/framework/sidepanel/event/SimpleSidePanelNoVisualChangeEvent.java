package com.zalvevio.api.free.editors.framework.sidepanel.event;

/**
 * Event thrown whenever something is changing the model which
 * shouldn't cause the visible presentation to change.
 */
public class SimpleSidePanelNoVisualChangeEvent extends SidePanelDataChangedEvent implements SidePanelNoVisualChangeEvent {
}
