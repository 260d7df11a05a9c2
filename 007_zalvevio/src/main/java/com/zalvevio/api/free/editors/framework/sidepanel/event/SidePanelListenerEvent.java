package com.zalvevio.api.free.editors.framework.sidepanel.event;

/**
 * Event used to notify when listeners have been added or removed.
 */
public class SidePanelListenerEvent extends SidePanelEvent implements SidePanelNoVisualChangeEvent {
}
