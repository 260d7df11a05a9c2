/*
 * Turns a ClcAction into a small icon label that works like a toolbar button. The icon, tooltip
 * and component name come from the action, the enabled state follows the action through an enable
 * listener, and a left click runs the action.
 */
package com.zalvevio.api.free.editors.framework.sidepanel;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.gui.icon.ClcIconLabel;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

class MiniToolbarButton extends ClcIconLabel {

	private static final long serialVersionUID = 9071042155095175491L;

	public MiniToolbarButton(final ClcAction action) {
		this(action, null);
	}

	public MiniToolbarButton(final ClcAction action, JComponent focusOwner) {
		super(action.getApplicationIcon());
		setToolTipText(action.getName());
		setName(action.getClassKey());
		// Keeps the label's enabled state in step with the action after construction.
		action.addEnableListner(new ClcAction.EnableListener() {

			@Override
			public void enabled(final boolean status) {
				MiniToolbarButton.this.setEnabled(status);
			}
		});
		// Sets the starting state here, as the listener only reports later changes.
		setEnabled(action.isEnabled());
		addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(final MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					// Only the left button triggers the action; the ActionEvent reuses the mouse
					// event's source and ID with the command "clicked".
					action.actionPerformed(new ActionEvent(e.getSource(), e.getID(), "clicked"));
				}
			}
		});
	}
}
