/*
 * Handles mouse input on the mark box of one sequence index in a multi-sequence editor. A single
 * left click toggles that sequence's mark, and a popup trigger opens a menu to mark all sequences,
 * clear all marks or invert them. The three menu actions are created once per listener and reused
 * for every popup. Moving into or over the box sets the default mouse mode for this listener, and
 * leaving it sets the mode to null.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.MultiSequenceEditor;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.api.free.gui.components.ClcPopupMenu;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.event.MouseInputAdapter;

public class MarkNodeInteractiveMouseInputListener extends MouseInputAdapter {
    
    private final int index;
    private final MultiSequenceEditor editor;
    private final Action markAllAction;
    private final Action markNoneAction;
    private final Action invertMarksAction;
    
    
	public MarkNodeInteractiveMouseInputListener(int index, MultiSequenceEditor editor) {
		this.index = index;
        this.editor = editor;
        markAllAction = new AbstractAction("Mark All") {
			private static final long serialVersionUID = 8050236721164956963L;
			@Override
			public void actionPerformed(ActionEvent e) {
				editor.setMarkedAll(true);
			}
		};
        markNoneAction = new AbstractAction("Clear All Marks") {
			private static final long serialVersionUID = 679108521877992190L;
			@Override
			public void actionPerformed(ActionEvent e) {
				editor.setMarkedAll(false);
			}
		};
		invertMarksAction = new AbstractAction("Invert All Marks") {
			private static final long serialVersionUID = -7381361511736513604L;
			@Override
			public void actionPerformed(ActionEvent e) {
				editor.invertMarks();
			}
		};
	}

    public void mouseClicked(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON1) {
            // A double click sends a second event with count 2, which is ignored, so the mark is
            // not toggled back.
            if (e.getClickCount() == 1) {
                editor.setMarked(index, !editor.isMarked(index));
            }
        }
    }
    
    public void mousePressed(MouseEvent e) {
        // The popup trigger is checked on both press and release because Swing platforms report it
        // on different events.
        if (e.isPopupTrigger()){
            handlePopup(e);
        }
    }
    
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()){
            handlePopup(e);
        }
    }
    
    private void handlePopup(MouseEvent e) {
        JPopupMenu popup = new ClcPopupMenu();
        popup.add(markAllAction);
        popup.add(markNoneAction);
        popup.add(invertMarksAction);
        // The menu opens on the editor's scroll pane at the event's coordinates, and consuming the
        // event keeps other listeners from acting on it.
        popup.show(editor.getScrollPane(), e.getX(), e.getY());
        e.consume();
    }
    
    @Override
    public void mouseMoved(MouseEvent e) {
        editor.setMouseMode(this, MouseMode.PLATFORM_DEFAULT_MODE);
    }

	@Override
	public void mouseEntered(MouseEvent e) {
		editor.setMouseMode(this, MouseMode.PLATFORM_DEFAULT_MODE);
	}
	
	@Override
	public void mouseExited(MouseEvent e) {
		// Leaving the box passes null as the mode for this listener, undoing the default mode set
		// on entry or movement.
		editor.setMouseMode(this, null);
	}

}
