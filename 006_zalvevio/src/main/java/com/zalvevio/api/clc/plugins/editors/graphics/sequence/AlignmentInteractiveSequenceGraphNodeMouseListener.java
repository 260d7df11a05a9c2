/*
 * Shows a context menu on a sequence graph node in an alignment, offering graph export and CSV
 * export. Both press and release are checked because Swing reports the popup trigger on different
 * events on different platforms. Each action is taken from the editor's action manager and given
 * the node's indexer and plot info provider before being added to the menu.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.ExportSequenceGraphAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.ExportSequenceGraphToCsvAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.AlignmentSequenceGraphNode;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.gui.components.ClcPopupMenu;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

public class AlignmentInteractiveSequenceGraphNodeMouseListener extends MouseAdapter {

	private final AlignmentSequenceGraphNode node;
	private final SequenceTypeEditor editor;

	public AlignmentInteractiveSequenceGraphNodeMouseListener(final AlignmentSequenceGraphNode node,
			final SequenceTypeEditor editor) {
		this.node = node;
		this.editor = editor;
	}

	@Override
	public void mouseReleased(final MouseEvent e) {
		if (e.isPopupTrigger()) {
			popup(e);
		}
	}

	@Override
	public void mousePressed(final MouseEvent e) {
		if (e.isPopupTrigger()) {
			popup(e);
		}
	}

	private void popup(final MouseEvent e) {
		ClcAction action = editor.getManager().getActionManager().getAction("ExportSequenceGraphAction");
		// If the graph export action is not registered, no menu is shown and the event is left
		// unconsumed.
		if (action == null) {
			return;
		}
		final JPopupMenu menu = new ClcPopupMenu();
		((ExportSequenceGraphAction) action).setInfo(node.getIndexer(), node.getSequencePlotInfoProvider());
		menu.add(action);

		action = editor.getManager().getActionManager().getAction("ExportSequenceGraphToCsvAction");
		((ExportSequenceGraphToCsvAction) action).setInfo(node.getIndexer(), node.getSequencePlotInfoProvider());
		menu.add(action);

		menu.show(e.getComponent(), e.getX(), e.getY());
		// Consuming the event keeps other listeners from handling the same popup gesture.
		e.consume();
	}
}
