/*
 * Selects the region of the annotation the context menu was opened on, offered in the open-action
 * groups of the cluster, list and sequence editors. execute uses the editor, sequence and
 * featureInfo set through the inherited setContext.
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

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        manager.getActionManager().findActionGroup("SequenceClusterFeatureOpenActionGroup").addAction(this);
        manager.getActionManager().findActionGroup("SequenceListFeatureOpenActionGroup").addAction(this);
        manager.getActionManager().findActionGroup("SequenceFeatureOpenActionGroup").addAction(this);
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

    @Override
    public int getPreferredMenuLocation() {
        return 10;
    }

    @Override
    protected void execute(ActionEvent e) {
        // Select the annotation's region without the editor following the selection change
        editor.suspendFollowSelection();
        // Sets both the selected region and the active position from the feature's region in one
        // call.
        sequence.getSelection().setRegionAndActivePosition(featureInfo.feature.getRegion());
        editor.resumeFollowSelection();
    }

	@Override
	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}

}
