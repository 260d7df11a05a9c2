package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.graphics.CanvasListener;
import com.zalvevio.api.free.actions.framework.ActionGroup;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * The popup combines the editor's context group with the canvas group, when one exists.
 */
class CanvasPopupListener implements CanvasListener {

    final AbstractSequenceTypeEditor editor;

    CanvasPopupListener(AbstractSequenceTypeEditor editor) {
        this.editor = editor;
    }
    
    public void popup(MouseEvent event) {
        if (!editor.isValid()) {
            return;
        }

        // Create context for the enclosing popup menu.
        ActionGroup popup = new ActionGroup(editor.getManager(), "", "", ActionGroup.AREATYPE, null);
        popup.addActionGroup(editor.getContextGroup());

        // Add the canvas context, if any.
        ActionGroup g = editor.getCanvasActionGroup();
        if (g != null) {
            // The canvas context is set even when the popup is then skipped because the scroll
            // pane is hidden.
            editor.setCanvasContext(g);
            popup.addActionGroup(g);
        }
        
        if (!editor.getScrollPane().isVisible()) return; // Do not show the popup if the editor is not visible
        
        JPopupMenu p = popup.getPopup();
        p.show(editor.getScrollPane(), event.getX(), event.getY());
        p.requestFocus();
    }

}
