/*
 * Scroll pane that forwards its move operations to the wrapped ObjectMoveable, so a move command
 * sent to the pane moves the selection inside the wrapped view.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.free.gui.focus.ClcFocusScrollPane;

import javax.swing.JComponent;

/**
 * a ClcFocusScrollPane that may wrap a component implementing
 * ObjectMoveable and derrives the object movement from this.
 * 
 * 
 */

public class ClcFocusMoveableScrollPane extends ClcFocusScrollPane 
        implements ObjectMoveable {
    
    private static final long serialVersionUID = -3338090784749841590L;
    
    private ObjectMoveable view;

    public ClcFocusMoveableScrollPane(ObjectMoveable objectMoveable) {
        super();
        this.view = objectMoveable;
        // Only a JComponent can be shown in the viewport; other implementations still receive the
        // forwarded moves.
        if (objectMoveable instanceof JComponent) {
            this.getViewport().add((JComponent) objectMoveable);
        }
    }

    @Override
    public void moveSelectedUp() {
        view.moveSelectedUp();
    }

    @Override
    public void moveSelectedDown() {
        view.moveSelectedDown();
    }

}
