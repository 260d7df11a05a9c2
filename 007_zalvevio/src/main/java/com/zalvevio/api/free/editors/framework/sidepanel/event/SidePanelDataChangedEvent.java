package com.zalvevio.api.free.editors.framework.sidepanel.event;

/**
 * The data has changed and the view side panels should re-fetch the data objects presented in them.
 * 
 */
@SupportsEventBlocks
public class SidePanelDataChangedEvent extends SidePanelEvent {

}
