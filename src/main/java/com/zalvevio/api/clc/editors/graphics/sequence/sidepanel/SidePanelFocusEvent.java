package com.zalvevio.api.clc.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;

/**
 * Fired by a side panel model when its view should take the keyboard focus.
 */
public class SidePanelFocusEvent extends SidePanelEvent {
}
