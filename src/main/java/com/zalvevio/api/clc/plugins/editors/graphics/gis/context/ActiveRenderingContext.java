package com.zalvevio.api.clc.plugins.editors.graphics.gis.context;

import com.zalvevio.api.clc.graphics.DrawingContext;

import java.awt.event.MouseEvent;

/**
 * The drawing context a renderer uses for what the user does on the canvas: selection, highlight,
 * mouse modes, tool tips, and the reactions of the editor around it.
 */
public interface ActiveRenderingContext extends DrawingContext {

    /**
     * Stops the view from scrolling to follow the selection until resumeFollowSelection is called.
     */
    void suspendFollowSelection();

    void resumeFollowSelection();

    /**
     * The user activated (double-clicked) the given object.
     */
    void objectActivated(Object obj);

    /**
     * Shows the popup menu for the given selectable object at the position of the mouse event.
     */
    void showPopupFor(Object rootSelectableObject, MouseEvent e);
}
