/*
 * A feature action that selects an annotation's region in the sequence. During init it adds itself
 * to three open groups: cluster feature, list feature and sequence feature. When run, it sets the
 * sequence selection to the feature's region while the editor's follow-selection is suspended. The
 * editor, sequence and featureInfo fields it reads come from the AbstractSequenceTypeFeatureAction
 * superclass.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeFeatureAction;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

public class SelectSequenceFeatureAction extends AbstractSequenceTypeFeatureAction {
    public static final String PLUGIN_GROUP = "free";

    private static final long serialVersionUID = -3808093060522721878L;

    public void init(WorkbenchManager manager) {
        // super.init runs first so the superclass is initialised before this action adds itself to
        // any group.
        super.init(manager);
        manager.getActionManager().findActionGroup(SequenceClusterFeatureOpenActionGroup.ID).addAction(this);
        // This group is named by a literal key rather than a constant, so it has to match the list
        // feature open group's registered key.
        manager.getActionManager().findActionGroup("SequenceListFeatureOpenActionGroup").addAction(this);
        manager.getActionManager().findActionGroup(SequenceFeatureOpenActionGroup.ID).addAction(this);
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "SelectSequenceFeatureAction";
    }

    public String getName() {
        return "Select Annotation";
    }

    /**
     * Returns 10 as the action's preferred place among the menu entries of its groups.
     */
    public int getPreferredMenuLocation() {
        return 10;
    }

    protected void execute(ActionEvent event) {
        // The selection is updated between suspendFollowSelection and resumeFollowSelection, so
        // following is paused only for this one update.
        editor.suspendFollowSelection();
        // Sets both the selected region and the active position from the feature's region in a
        // single call.
        this.sequence.getSelection().setRegionAndActivePosition(featureInfo.feature.getRegion());
        editor.resumeFollowSelection();
    }

    /**
     * Returns the shared EmptyIcon instance, so the action has an icon object but no picture.
     */
    public ClcIcon createIcon() {
        return EmptyIcon.getInstance();
    }

}
