package com.zalvevio.api.free.editors.framework.sidepanel.event;

/**
 * A collapsible side panel has been expanded and the major views should ensure that the content is shown and placed
 * correctly.
 * 
 */
@SupportsEventBlocks
public class SidePanelExpandedEvent extends SidePanelEvent implements SidePanelNoVisualChangeEvent {

}
