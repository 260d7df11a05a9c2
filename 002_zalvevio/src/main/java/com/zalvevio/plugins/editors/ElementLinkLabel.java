/*
 * Link label that selects a referred element in the current workspace's navigator. On click it
 * fetches the element by id from the edited object's persistence model. A null result or a
 * PersistenceException both lead to showMissingElement, which swaps the line panel's contents for
 * a red warning named from the entry's map.
 */
package com.zalvevio.plugins.editors;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.components.HyperLinkLabel;

import javax.swing.JPanel;

class ElementLinkLabel extends HyperLinkLabel {

	private static final long serialVersionUID = -1164515560447231250L;

	final String id;

	final JPanel referredPanel;

	final HistoryEntry entry;

	final HistoryEditor editor;

	ElementLinkLabel(HistoryEditor editor, Object link, String label, String id,
	        JPanel panel, HistoryEntry entry) {
		super(link, label);
		this.editor = editor;
		this.id = id;
		this.referredPanel = panel;
		this.entry = entry;
	}

	@Override
	protected void linkClicked(Object link) {
		super.linkClicked(link);
		if (id != null) {
			// Starting at null lets a failed fetch fall into the missing-element branch.
			ClcObject obj = null;
			try {
				obj = PersistenceModelManager.getInstance().fetch(
				        id, editor.getObject().getPersistenceModel())
				        .getObject();
			} catch (final PersistenceException e) {
				// a failed fetch is shown as a missing element below
			}

			if (obj != null) {
				editor.manager.getWorkspaceManager().getCurrentWorkspace()
				        .getCurrentNavigator().setSelectedStructure(obj);
			} else {
				editor.showMissingElement(referredPanel, (String) entry
				        .getReferredObjectsNameMap().get(id));
			}
		}

	}
}
