/*
 * Hides the node's navigator dialog on any action event; the event itself is not inspected.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CloseDialogListener implements ActionListener {
	final PersistenceNode node;
	
	CloseDialogListener(PersistenceNode node) {
		this.node = node;
	}

	public void actionPerformed(ActionEvent e) {
		node.navigatorActions.getDialog().setVisible( false );
	}
}
