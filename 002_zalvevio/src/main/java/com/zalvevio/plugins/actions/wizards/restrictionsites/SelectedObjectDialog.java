/*
 * Object selector dialog that, once the user confirms, passes the ID of the first selected object
 * to the owning filter step model's loadEnzyme.
 */
package com.zalvevio.plugins.actions.wizards.restrictionsites;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.ObjectSelectorDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Frame;
import java.io.IOException;

class SelectedObjectDialog extends ObjectSelectorDialog {

	private static final long serialVersionUID = -1460424289467165330L;
	final RestrictionFilterStepModel owner;
	SelectedObjectDialog(RestrictionFilterStepModel owner, Frame owner1, String title, String message,
			WorkbenchManager wm, MultiSelectRestrictor restrictor) {
		super(owner1, title, message, wm, restrictor);
		this.owner=owner;
	}
	
	@Override
	protected void confirmPressed() {
		// The superclass handles the confirm first. Persistence or I/O failures while loading are
		// logged through the filter model's logger and are not rethrown.
		super.confirmPressed();
		try {
			this.owner.loadEnzyme( getSelectedObjects()[0].getId() );
		} catch (PersistenceException | IOException e) {
			RestrictionFilterStepModel.getLogger().error( "", e );
		}
	}
	
}
