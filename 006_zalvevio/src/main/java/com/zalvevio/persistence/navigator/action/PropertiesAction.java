/*
 * Menu-only action in the tree node properties group that shows properties for the current object
 * in the navigator. appliesTo accepts exactly one type, and execute reads element zero of the
 * navigator's current objects. A Sequence opens a non-modal 640 by 480 dialog showing its
 * SequenceProperties view in a scroll pane. A FolderObject shows an information message with its
 * persistence model id. Any other object type gets no response.
 */
package com.zalvevio.persistence.navigator.action;

import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.project.FolderObject;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.components.SequenceProperties;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class PropertiesAction extends ClcAction {
    private static final long serialVersionUID = 2113824573834445089L;

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        // After the superclass init, the action adds itself to the action group found under the
        // name tree_node_properties.
        manager.getActionManager().findActionGroup("tree_node_properties").addAction(this);
    }

    @Override
    public boolean appliesTo(Class<?>[] typeList) {
        // A null array, an empty array and an array of two or more types all return false, so the
        // action applies only to a single type.
        if (typeList != null && typeList.length == 1) {
            return true;
        }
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

    @Override
    public boolean isInToolBar() {
        return false;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    @Override
    public JComponent getToolbarComponent() {
        return null;
    }

    @Override
    public ClcIcon createIcon() {
        return EmptyIcon.getInstance();
    }

    @Override
    public void setEnabled(boolean newValue) {
        super.setEnabled(newValue);
    }

    @Override
    protected void execute(ActionEvent e) {
        Navigator navigator = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentNavigator();
        // Only element zero is read, and any further current objects are ignored.
        ClcObject curObj = navigator.getCurrentObjects()[0];

        if (curObj instanceof Sequence) {
            ClcDialog dialog = new ClcDialog(manager.getCurrentMainFrame(), "OK", null, null);
            SequenceProperties prop = new SequenceProperties((Sequence) curObj);
            dialog.setComponent(new JScrollPane(prop.getView()));
            dialog.setTitle("Sequence Properties");
            // Because the dialog is non-modal, execute returns as soon as it is shown and the main
            // frame stays usable.
            dialog.setModal(false);
            dialog.setSize(640, 480);
            dialog.setLocationRelativeTo(manager.getCurrentMainFrame());
            dialog.setVisible(true);
        }
        else if (curObj instanceof FolderObject) {
            FolderObject fo = (FolderObject) curObj;
            PersistenceModel pm = fo.getPersistenceModel();
            // The persistence model id is the message text, and the dialog is titled Location
            // Properties.
            ClcMessages.showInformation(manager.getCurrentMainFrame(), pm.getId(), "Location Properties");
        }
    }

}
