/*
 * Adds a copy entry to the "AlignmentSelectionOpenActionGroup" menu group by delegating to the
 * workbench copy action. Its name and icon are read from that copy action each time they are
 * requested. execute fires the copy action with a new event whose source is this action and whose
 * command is null. The feature context passed to setContext is ignored, so the entry behaves the
 * same for every selection.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeFeatureAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

public class CopyAlignmentSelectionAction extends AbstractSequenceTypeFeatureAction {

    private static final long serialVersionUID = -8952734394490682384L;
    public static final String PLUGIN_GROUP = "free";

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        // Registration needs the manager set by super.init, and it adds this action to the group
        // found by that exact name.
        manager.getActionManager().findActionGroup(
                "AlignmentSelectionOpenActionGroup").addAction(this);
    }

    public void setContext(SequenceTypeEditor editor, Sequence sequence,
            FeatureInfo featureInfo) {
        // Unused
    }

    /**
     * Asks for menu position 0 within its group.
     */
    public int getPreferredMenuLocation() {
        return 0;
    }

    protected void execute(ActionEvent e) {
        // The event is built fresh with this action as its source rather than passing on the
        // incoming event.
        manager.getActionManager().getCopyAction().actionPerformed(
                new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }

    public String getName() {
        return manager.getActionManager().getCopyAction().getName();

    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "CopyAlignmentSelectionAction";
    }

    public ClcIcon createIcon() {
        return manager.getActionManager().getCopyAction().getApplicationIcon();
    }

}
