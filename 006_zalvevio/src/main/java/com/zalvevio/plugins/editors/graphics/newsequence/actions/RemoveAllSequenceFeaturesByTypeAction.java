/*
 * Deletes every annotation that has the same type as the annotation the context menu was opened
 * on, offered in the same four annotation-delete groups as the delete-all action. setContext
 * relabels the menu item with that type. execute reads the type again from the stored featureInfo
 * and builds a history entry with the total count and up to twenty of the annotations. It then
 * removes the whole type in one undo-and-event block.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeFeatureAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.Iterator;

public class RemoveAllSequenceFeaturesByTypeAction extends AbstractSequenceTypeFeatureAction {
    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = -5086671938931995171L;
    /**
     * Maximum number of annotation descriptions written into the history comment.
     */
    private static final int HISTORY_ENTRY_LIMIT = 20;

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        manager.getActionManager().findActionGroup("SequenceFeatureDeleteActionGroup").addAction(this);
        manager.getActionManager().findActionGroup("AlignmentFeatureDeleteActionGroup").addAction(this);
        manager.getActionManager().findActionGroup("SequenceListFeatureDeleteActionGroup").addAction(this);
        manager.getActionManager().findActionGroup("SequenceClusterFeatureDeleteActionGroup").addAction(this);
    }

    public void setContext(SequenceTypeEditor editor, Sequence sequence, FeatureInfo featureInfo) {
        super.setContext(editor, sequence, featureInfo);

        // featureInfo and its feature must be non-null here; the Swing Action NAME set below
        // carries the clicked type, e.g. "Delete Annotations of Type 'gene'", while getName stays
        // generic.
        String type = featureInfo.feature.getType();
        putValue(NAME, "Delete Annotations of Type '" + type + "'");
    }

    @Override
    public int getPreferredMenuLocation() {
        return 30;
    }

    @Override
    protected void execute(ActionEvent e) throws PersistenceException {
        if (!PermissionToolsUi.seekPermission(sequence, Permissions.SEQUENCE_CHANGE_FEATURES, sequence, manager.getCurrentMainFrame())) {
            // permission denied
            return;
        }

        String type = featureInfo.feature.getType();
        HistoryEntry entry = new HistoryEntry("Deleted annotations of type " + type, manager);
        entry.addParameterEntry("Annotation type", type);
        // The count is taken separately from the iterator, so the comment reports the full total
        // even when only twenty descriptions are listed.
        int deletedFeatureCount = sequence.getFeatureCount(type);
        Iterator<Feature> it = sequence.getFeatureIterator(type);
        StringBuffer sb = new StringBuffer();
        // Each description is preceded by a newline. With 3 features the comment reads "Deleted 3
        // annotations: " followed by three lines; with 25, it has twenty lines plus the "(only the
        // first 20 shown)" note.
        for (int i = 0; it.hasNext() && i < HISTORY_ENTRY_LIMIT; i++) {
            sb.append('\n');
            sb.append(it.next().toUserString());
        }
        if (deletedFeatureCount > HISTORY_ENTRY_LIMIT) {
            sb.append("\n(only the first ");
            sb.append(HISTORY_ENTRY_LIMIT);
            sb.append(" shown)");
        }
        entry.setComment("Deleted " + deletedFeatureCount + " annotations: " + sb.toString());
        // The comment is built before removeFeatureType because the features can no longer be
        // iterated afterwards; removal and history share one undo-and-event block.
        sequence.startUndoAndEventBlock("delete annotation type");
        sequence.removeFeatureType(type);
        sequence.addHistory(entry);
        sequence.endUndoAndEventBlock();
    }

    public String getName() {
        return "Delete Annotations of This Type";
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "RemoveSequenceFeatureTypeAction";
    }

	@Override
	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}
}
