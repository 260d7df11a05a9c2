/*
 * Menu action on the sequence list canvas that starts adding sequences. execute checks insert
 * permission on the edited list. It then creates a SequenceSelectionModel for that list, stores it
 * in wizardModel, and shows it in a SelectObjectsDialog. The adding itself happens later, in the
 * model's finish and the SequenceAddTask it starts.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceListEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeCanvasAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.framework.projecttree.SelectObjectsDialog;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.wizard.SelectObjectsWizardModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

/**
 * Action to add sequences to a sequence list.
 */
public class AddSequenceToListAction extends AbstractSequenceTypeCanvasAction {

    private static final long serialVersionUID = -1862951437834186080L;

    public static final String CLASS_KEY = "AddSequenceToListAction";

    public static final String PLUGIN_GROUP = "free";

    /**
     * Replaced on every execute. SequenceSelectionModel.finish and SequenceAddTask read the
     * current selection from here, so they see the model of the last dialog opened.
     */
    SelectObjectsWizardModel wizardModel;

    public void init(WorkbenchManager wm) {
        super.init(wm);
        // Joins SequenceListCanvasActionGroup, which must already be registered with the action
        // manager.
        wm.getActionManager().findActionGroup(SequenceListCanvasActionGroup.ID).addAction(this);
    }

    @Override
    public int getPreferredMenuLocation() {
        return 48;
    }

    protected String getActionKey() {
        return "SequenceListCanvasAddAction";
    }

    public boolean invokesDialog() {
        return true;
    }

    protected void execute(ActionEvent ev) {
        SequenceListEditor sled = (SequenceListEditor)editor;
        SequenceList list = sled.getSequenceList();
        // If insert permission is refused, no dialog is opened and wizardModel keeps its previous
        // value.
        if(!PermissionToolsUi.seekPermission(list, Permissions.SEQUENCE_LIST_INSERT_SEQUENCES, list, manager.getCurrentMainFrame()))
            return;
        // Passes this action into the model so it can reach wizardModel and the manager later.
        wizardModel = new SequenceSelectionModel(this, getManager(), getActionKey(), false, list);
        // Returns once the dialog is shown. Nothing is added unless the dialog reaches its finish
        // step.
        new SelectObjectsDialog(wizardModel).setVisible(true);
    }

    public String getName() {
        return "Add Sequences";
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return CLASS_KEY;
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("editoractions/add_sequence");
    }

}
