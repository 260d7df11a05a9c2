/*
 * Link label that opens a referred element for editing. On click it fetches the element by id from
 * the edited object's persistence model, then asks the current workspace to edit it with a fresh
 * HistoryEditor. If the fetch returns null or throws PersistenceException, the line panel holding
 * this link is replaced by the missing-element display. That display is named from the entry's
 * id-to-name map.
 */
package com.zalvevio.plugins.editors;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.components.HyperLinkLabel;

import javax.swing.JPanel;

class ElementEditLinkLabel extends HyperLinkLabel {

	private static final long serialVersionUID = 1826930563069570785L;

	final String id;

	final JPanel referredPanel;

	final HistoryEntry entry;

	final HistoryEditor editor;

	ElementEditLinkLabel(HistoryEditor editor, Object link, String label,
	        String id, final JPanel panel, final HistoryEntry entry) {
		super(link, label);
		this.editor = editor;
		this.id = id;
		this.referredPanel = panel;
		this.entry = entry;
	}

	@Override
	protected void linkClicked(Object link) {
		super.linkClicked(link);
		// A null id leaves the click with only the base class handling.
		if (id != null) {
			final HistoryEditor e = new HistoryEditor();
			ClcObject obj;
			try {
				obj = PersistenceModelManager.getInstance().fetch(
				        id, editor.getObject().getPersistenceModel())
				        .getObject();
				if (obj != null) {
					editor.manager.getWorkspaceManager().getCurrentWorkspace()
					        .edit(new ClcObject[] { obj }, e);
				} else {
					editor.showMissingElement(referredPanel, (String) entry
					        .getReferredObjectsNameMap().get(id));
				}
			} catch (final PersistenceException err) {
				editor.showMissingElement(referredPanel, (String) entry
				        .getReferredObjectsNameMap().get(id));
			}

		}

	}
}
