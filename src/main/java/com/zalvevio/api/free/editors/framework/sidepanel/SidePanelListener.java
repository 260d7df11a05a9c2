package com.zalvevio.api.free.editors.framework.sidepanel;

import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;

/**
 * Told when a {@link SidePanelModel} changes.
 */
public interface SidePanelListener {

    public void modelChanged(SidePanelModel model, SidePanelEvent event);
}
