/*
 * Deletes every annotation from every sequence held by the editor's object, as one undoable step.
 * The same instance is added to six action groups. Each time its context is set, it enables itself
 * only while the object holds no more than EditorThresholds.TOO_MANY_CHILDREN contained objects.
 * When run, it asks for feature-change permission on all sequences. It then strips features inside
 * an undo and event block, writing one history entry per changed sequence and, only if any
 * changed, one on the parent.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.clc.editors.EditorThresholds;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeCanvasAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.SequenceTypeFeatureAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceClusterCanvasActionGroup;

import java.awt.event.ActionEvent;
import java.util.List;

public class RemoveAllFeaturesFromAllSequencesAction extends AbstractSequenceTypeCanvasAction implements SequenceTypeFeatureAction
{

    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = 5401131341754681522L;

    public void init(WorkbenchManager manager)
    {
        super.init(manager);
        manager.getActionManager().findActionGroup("AlignmentCanvasActionGroup").addAction(this);
        manager.getActionManager().findActionGroup("SequenceListCanvasActionGroup").addAction(this);
        manager.getActionManager().findActionGroup(SequenceClusterCanvasActionGroup.ID).addAction(this);
        manager.getActionManager().findActionGroup("AlignmentFeatureDeleteActionGroup").addAction(this);
        manager.getActionManager().findActionGroup("SequenceListFeatureDeleteActionGroup").addAction(this);
        manager.getActionManager().findActionGroup("SequenceClusterFeatureDeleteActionGroup").addAction(this);
    }

    /**
     * Prepares the action through the base init without adding it to any action group, for callers
     * that place or invoke it themselves.
     */
    public void initNoRegister(WorkbenchManager manager)
    {
        super.init(manager);
    }

    @Override
    public void setContext(SequenceTypeEditor editor)
    {
        super.setContext(editor);
        // The comparison is strict. With a limit of, say, 500, an object with 500 children stays
        // enabled and one with 501 is disabled. The count is taken from contained objects, not
        // from the sequence list that execute builds.
        if (editor.getObject().getContainedObjects().size() > EditorThresholds.TOO_MANY_CHILDREN)
        {
            putValue(SHORT_DESCRIPTION, "Cannot delete annotations from more than " + EditorThresholds.TOO_MANY_CHILDREN + " sequences at once");
            setEnabled(false);
        }
        else
        {
            // The tooltip is cleared because the instance is reused; otherwise a warning from an
            // earlier oversized context would linger.
            putValue(SHORT_DESCRIPTION, null);
            setEnabled(true);
        }
    }

    /**
     * Ignores the sequence and feature, since the action works on all sequences; delegating keeps
     * one enablement rule for both entry points.
     */
    public void setContext(SequenceTypeEditor editor, Sequence sequence, FeatureInfo featureInfo)
    {
        setContext(editor);
    }

    public String getName()
    {
        return "Delete All Annotations From All Sequences";
    }

    public double getVersion()
    {
        return 1.0;
    }

    public String getClassKey()
    {
        return "RemoveAllAlignmentFeaturesAction";
    }

    public int getPreferredMenuLocation()
    {
        return 50;
    }

    protected void execute(ActionEvent e) throws PersistenceException
    {
        ClcObject parent = editor.getObject();
        List<Sequence> sequences = SequenceTools.getSequences(SequenceType.ALL, parent);
        // Permission is sought before any block opens, so a refusal returns with nothing changed
        // and no undo step.
        if (!PermissionToolsUi.seekPermission(sequences, Permissions.SEQUENCE_CHANGE_FEATURES, this, manager.getCurrentMainFrame()))
            return;
        parent.startUndoAndEventBlock("delete all annotations");
        parent.startNoChildHistoriesBlock();
        // For example, of three sequences where two carry annotations, two child entries are
        // written and changed ends true.
        boolean changed = false;
        for (Sequence sequence : sequences)
            if (sequence.removeAllFeatures())
            {
                HistoryEntry entry = new HistoryEntry("Removed all annotations", manager);
                sequence.addHistory(entry);
                changed = true;
            }
        // The no-child-histories block is closed before the parent entry is added, so only the
        // per-sequence entries lie inside it.
        parent.endNoChildHistoriesBlock();
        if (changed)
        {
            HistoryEntry entry = new HistoryEntry("Removed all annotations", manager);
            parent.addHistory(entry);
        }
        parent.endUndoAndEventBlock();
    }

    public ClcIcon createIcon()
    {
        return EmptyIcon.getInstance();
    }
}
