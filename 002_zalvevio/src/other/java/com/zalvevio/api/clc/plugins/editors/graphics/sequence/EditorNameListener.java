/*
 * Handles pointer events on sequence names: a double-click in select mode selects the whole
 * sequence, a popup shows the editor's name action group, hovering shows the editor's tooltip text
 * and leaving removes it. Each handler returns at once when the editor is no longer valid, and the
 * object is cast to Sequence.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

class EditorNameListener extends EditorNameAdapter {

    final AbstractSequenceTypeEditor editor;

    EditorNameListener(AbstractSequenceTypeEditor editor) {
        this.editor = editor;
    }
    
    public void click(Object toggledObject, MouseEvent event) {
        if (!editor.isValid()) {
            return;
        }
        // The event must be a ClcMouseEvent or this cast fails.
        ClcMouseEvent e = (ClcMouseEvent)event;
        // Only events with a negative getDoubleX are handled; any x of 0 or more returns at once.
        if (e.getDoubleX() >= 0) {
            return;
        }
        // Only a double-click of the first button counts, and only in select mode.
        if (event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 2) {

            if (editor.getMouseMode() == MouseMode.SELECT_MODE) {
                Sequence sequence = (Sequence) toggledObject;
                // The region 0..length spans the entire sequence, e.g. length 500 gives Region(0,
                // 500).
                sequence.getSelection().setRegion(new Region(0, sequence.getLength()));
            }
        }
    }

    /**
     * Shows the popup menu for the name.
     */
    public void popup(Object clickedObject, MouseEvent event) {
        if (!editor.isValid()) {
            return;
        }
        ActionGroup g = editor.getNameActionGroup();
        // No popup is shown when the editor offers no name action group.
        if (g == null) {
            return;
        }
        // The clicked sequence is set as the name context before the popup is obtained.
        editor.setNameContext(g, (Sequence) clickedObject);
        JPopupMenu p = g.getPopup();
        p.show(editor.getScrollPane(), event.getX(), event.getY());
    }

    public void mouseMoved(Object feature, MouseEvent event) {
        if (!editor.isValid()) {
            return;
        }
        String s = editor.getToolTipText((Sequence)feature);
        // When the editor returns no text the current tooltip is left unchanged; otherwise it is
        // placed at the pointer itself.
        if (s != null) {
            editor.setToolTip(this, event.getX(), event.getY(), s);
        }
    }

    public void mouseEntered(Object feature, MouseEvent event) {
        if (!editor.isValid()) {
            return;
        }
        String s = editor.getToolTipText((Sequence)feature);
        if (s != null) {
            editor.setToolTip(this, event.getX(), event.getY(), s);
        }
    }

    public void mouseExited(Object object, MouseEvent event) {
        if (!editor.isValid()) {
            return;
        }
        editor.removeToolTip(this);
    }
    
    
}
