/*
 * Properties action that init adds to the tree_node_properties action group. appliesTo enables it
 * only for a selection of one type, and execute shows details for the first current navigator
 * object: a scrollable, non-modal information dialog for a sequence, or an information message
 * holding the persistence model id for a folder.
 */
package com.zalvevio.persistence.navigator.action;

import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.project.FolderObject;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.components.SequenceInfoPanel;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class PropertiesAction extends ClcAction {

	private static final long serialVersionUID = 2113824573834445089L;

	@Override
	public void init(WorkbenchManager mgr) {
		super.init(mgr);

		mgr.getActionManager().findActionGroup(
				"tree_node_properties").addAction(this);
	}

	@Override
	public boolean appliesTo(Class<?>[] types) {
		// Exactly one type is required. A null or empty array gives false, and two types give
		// false even if both are sequences.
		if(types != null && types.length == 1)
			return true;
		else
			return false;
	}
	
	@Override
	public String getName() {
		return "Properties";
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return "propertiesAction";
	}

	@Override
	public int getPreferredMenuLocation() {
		return 10;
	}

	public boolean isInToolBar() {
		return false;
	}

	@Override
    public boolean isInMenu() {
		return true;
	}

	public JComponent getToolbarComponent() {
		return null;
	}

	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}

	@Override
	public void setEnabled(boolean value) {
		super.setEnabled(value);
	}

	protected void execute(ActionEvent event) {
		// Only index 0 is used, so with several selected objects only the first one's properties
		// are shown.
		ClcObject obj = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentNavigator().getCurrentObjects()[0];
		
        if (obj instanceof Sequence) {
            ClcDialog dlg = new ClcDialog(manager.getCurrentMainFrame(), "OK", null, null);
            SequenceInfoPanel infopanel = new SequenceInfoPanel((Sequence)obj);
            
            dlg.setComponent(new JScrollPane(infopanel.getComponent()));
            dlg.setTitle("Sequence Properties");
            // Non-modal, so the main window stays usable while the properties window is open; the
            // window is 640 by 480 and placed relative to the main frame.
            dlg.setModal(false);
            dlg.setSize(640, 480);
            dlg.setLocationRelativeTo(manager.getCurrentMainFrame());
            dlg.setVisible(true);
        } else if (obj instanceof FolderObject) {
        		PersistenceModel model = ((FolderObject) obj).getPersistenceModel();
        		
        		ClcMessages.showInformation(manager.getCurrentMainFrame(), model.getId(), "Location Properties" );
        }
		
	}

	
}
