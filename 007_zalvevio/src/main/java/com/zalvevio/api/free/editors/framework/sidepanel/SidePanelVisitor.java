package com.zalvevio.api.free.editors.framework.sidepanel;

/**
 * Interface for visitors used by the {@link SidePanelGroup} to visit all views.
 */
public interface SidePanelVisitor {


    /**
     * Visit the view.
     * @param view        the view to visit.
     */
    public void visit( SidePanelView view );


}
