package com.zalvevio.api.free.editors.framework.sidepanel.event;

/**
 * 
 * Events deriving from SidePanelEvent can be fired by the <code>SidePanelContext</code> to communicate "actions" on the
 * SidePanelContainer, such as visibility settings.
 */
public class SidePanelEvent {

}
