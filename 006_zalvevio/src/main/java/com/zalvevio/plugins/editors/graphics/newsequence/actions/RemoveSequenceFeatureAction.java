/*
 * Deletes the single annotation the context menu was opened on, from the edit groups of the
 * sequence, list, cluster and alignment editors. execute relies on the sequence and featureInfo
 * stored by the inherited setContext. It records the annotation's name, type, region and every
 * key/value qualifier as history parameters. It then removes the annotation inside one
 * undo-and-event block, so the change and its history go together.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeFeatureAction;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.Iterator;

public class RemoveSequenceFeatureAction extends AbstractSequenceTypeFeatureAction {
    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = 3611527880699775817L;

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        manager.getActionManager().findActionGroup("SequenceFeatureEditActionGroup").addAction(this);
        manager.getActionManager().findActionGroup("SequenceListFeatureEditActionGroup").addAction(this);
        manager.getActionManager().findActionGroup("SequenceClusterFeatureEditActionGroup").addAction(this);
        manager.getActionManager().findActionGroup("AlignmentFeatureEditActionGroup").addAction(this);
    }

    @Override
    public int getPreferredMenuLocation() {
        return 20;
    }

	protected void execute(ActionEvent e) throws PersistenceException {
        if (!PermissionToolsUi.seekPermission(sequence, Permissions.SEQUENCE_CHANGE_FEATURES, sequence, manager.getCurrentMainFrame())) {
            // permission denied
            return;
        }

        // Everything the history needs is read from the feature before removeFeature, so the entry
        // fully describes what was deleted.
        Feature feature = featureInfo.feature;
        HistoryEntry entry = new HistoryEntry("Deleted annotation", manager);
        entry.addParameterEntry("Annotation name", feature.getName());
        entry.addParameterEntry("Annotation type", feature.getType());
        entry.addParameterEntry("Annotation region", feature.getRegion().toUserString());
        // Each key/value pair becomes its own parameter, named by the key's toString; both key and
        // value must be non-null or toString fails.
        Iterator<ClcKeyValue> iter = feature.getAnnotationIterator();
        while (iter.hasNext()) {
            ClcKeyValue kv = iter.next();
            entry.addParameterEntry(kv.getKey().toString(), kv.getValue().toString());
        }
        // The block opened here must be closed by endUndoAndEventBlock; the removal and addHistory
        // between the two calls are grouped together.
        sequence.startUndoAndEventBlock("remove annotation");
        sequence.removeFeature(feature);
        sequence.addHistory(entry);
        sequence.endUndoAndEventBlock();
	}

    public String getName() {
        return "Delete Annotation";
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "RemoveSequenceFeatureAction";
    }

	@Override
	public ClcIcon createIcon() {
		// Unlike the other delete actions in this package, this one shows an icon.
		return new DefaultClcIcon("editoractions/delete_annotation");
	}

}
