/*
 * Handles mouse input on the editor tabs. A press makes this area and the selected tab's editor
 * current. A popup-trigger press or release opens the area's context menu. An Alt or Ctrl/Command
 * left click runs the find_object action.
 */
package com.zalvevio.framework.editor;

import com.zalvevio.api.base.tools.Platform;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

class EditorTabMouseListener extends MouseAdapter {

	final EditorTabbedArea tabbedArea;
	
	EditorTabMouseListener(final EditorTabbedArea tabbedArea) {
		this.tabbedArea = tabbedArea;
	}
	
	@Override
	public void mousePressed(MouseEvent event) {
		// This runs before the index check, so even a press with no selected tab makes this area
		// the current one.
		tabbedArea.workspaceView.setCurrentEditorArea(tabbedArea);
		// we need to check that the selected index is a valid tab,
		// the index might be -1 at this point.
		int index = tabbedArea.tabbedPane.getSelectedIndex();
		if (index >= 0) {
		    tabbedArea.manager.getEditorManager().setCurrentEditor(tabbedArea.getEditorForTab(index));
		    // Popup triggers are checked on both press and release because platforms differ on
		    // which of the two events carries the trigger.
		    if (event.isPopupTrigger()) {
		        showPopupMenu(event);
		    }
		} else {
		    EditorTabbedArea.logger.trace("No tab currently selected, ignoring mouse click");
		}
	}

	@Override
	public void mouseReleased(MouseEvent event) {
		if (event.isPopupTrigger()) {
			showPopupMenu(event);
		}
	}

	@Override
	public void mouseClicked(MouseEvent event) {
		if (event.getClickCount() == 1) {
		}
		if ((event.isAltDown() || Platform.isControlOrCommandDown(event)) && event.getButton() == MouseEvent.BUTTON1) {
			tabbedArea.manager.getActionManager().getAction("find_object").actionPerformed(new ActionEvent(event.getSource(), 0, ""));
		}
	}

	private void showPopupMenu(MouseEvent event) {
		// A click inside a tab's close area gets no context menu.
		if (tabbedArea.tabbedPane.isCoordinatesInCloseRect(event.getX(), event.getY())) {
			return;
		}
		tabbedArea.manager.getActionManager().getCopyAction().setEnabled(false);
		JPopupMenu popup = tabbedArea.getPopupSource().getPopup();

		// the popup is not shown now but scheduled to be shown later
		
		SwingUtilities.invokeLater(new PopupShower(this, popup, event));
	}
}
