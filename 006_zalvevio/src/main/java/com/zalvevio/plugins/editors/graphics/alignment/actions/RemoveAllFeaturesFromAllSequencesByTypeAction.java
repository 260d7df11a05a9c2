/*
 * Deletes annotations of one type from every sequence under the editor's object, as one undoable
 * step. setContext names the action after the type of the feature it was opened on and disables it
 * above EditorThresholds.TOO_MANY_CHILDREN contained objects. execute asks for feature-change
 * permission on all sequences. It then removes that type from each one and adds history entries
 * per changed sequence and on the parent.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.clc.editors.EditorThresholds;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeFeatureAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.List;

public class RemoveAllFeaturesFromAllSequencesByTypeAction extends AbstractSequenceTypeFeatureAction
{

    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = -3015677492592000975L;

    public void init(WorkbenchManager manager)
    {
        super.init(manager);
        manager.getActionManager().findActionGroup("AlignmentFeatureDeleteActionGroup").addAction(this);
        manager.getActionManager().findActionGroup("SequenceListFeatureDeleteActionGroup").addAction(this);
        manager.getActionManager().findActionGroup("SequenceClusterFeatureDeleteActionGroup").addAction(this);
    }

    public void setContext(SequenceTypeEditor editor, Sequence sequence, FeatureInfo featureInfo)
    {
        super.setContext(editor, sequence, featureInfo);
        // The label is rebuilt per context from the feature's type. For example, a type of gene
        // gives "Delete Annotations of Type 'gene' From All Sequences". featureInfo and its
        // feature must be non-null here.
        putValue(NAME, "Delete Annotations of Type '" + featureInfo.feature.getType() + "' From All Sequences");
        // Over the limit, the action is disabled with a tooltip. Otherwise the tooltip is cleared
        // so a stale warning does not stay on the reused instance.
        if (editor.getObject().getContainedObjects().size() > EditorThresholds.TOO_MANY_CHILDREN)
        {
            putValue(SHORT_DESCRIPTION, "Cannot delete annotations from more than " + EditorThresholds.TOO_MANY_CHILDREN + " sequences at once");
            setEnabled(false);
        }
        else
        {
            putValue(SHORT_DESCRIPTION, null);
            setEnabled(true);
        }
    }

    public int getPreferredMenuLocation()
    {
        return 30;
    }

    protected void execute(ActionEvent e) throws PersistenceException
    {
        ClcObject parent = editor.getObject();
        List<Sequence> sequences = SequenceTools.getSequences(SequenceType.ALL, parent);
        if (!PermissionToolsUi.seekPermission(sequences, Permissions.SEQUENCE_CHANGE_FEATURES, this, manager.getCurrentMainFrame()))
            return;
        // The type is read once before the loop, so every sequence and every history entry use the
        // same type string.
        String type = featureInfo.feature.getType();
        parent.startUndoAndEventBlock("remove annotation type");
        parent.startNoChildHistoriesBlock();
        boolean changed = false;
        for (Sequence sequence : sequences)
        {
            // removeFeatureType reports what it removed. Only a non-empty list counts as a change,
            // so sequences lacking that type get no history entry.
            List<Feature> removed = sequence.removeFeatureType(type);
            if (removed.size() > 0)
            {
                HistoryEntry entry = new HistoryEntry("Deleted annotations of type " + type, manager);
                sequence.addHistory(entry);
                changed = true;
            }
        }
        // Child entries fall inside the no-child-histories block. The parent entry, added only
        // when at least one sequence changed, falls after it, and closing the undo and event block
        // ends the whole step.
        parent.endNoChildHistoriesBlock();
        if (changed)
        {
            HistoryEntry entry = new HistoryEntry("Deleted annotations of type " + type, manager);
            parent.addHistory(entry);
        }
        parent.endUndoAndEventBlock();
    }

    /**
     * Fallback label; setContext replaces NAME with one that includes the actual type.
     */
    public String getName()
    {
        return "Delete Annotations of This Type From All Sequences";
    }

    public double getVersion()
    {
        return 1.0;
    }

    public String getClassKey()
    {
        return "RemoveAlignmentFeatureTypeAction";
    }

    public ClcIcon createIcon()
    {
        return EmptyIcon.getInstance();
    }
}
