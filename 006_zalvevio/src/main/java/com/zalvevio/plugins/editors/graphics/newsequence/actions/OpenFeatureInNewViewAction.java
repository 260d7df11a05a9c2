/*
 * Opens the annotation under the cursor as a new sequence in a split view below the current
 * editor. execute clips the feature's region to the sequence bounds and copies that subsequence.
 * It names the copy after the parent and the annotation, marks it unsaved, and replaces its
 * history with a single entry that points back to the original sequence. The copy is then shown in
 * a bottom split, and once that editor is ready the current editor's view state is copied into it.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeFeatureAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * Open the selected annotation in a view
 */
public class OpenFeatureInNewViewAction extends AbstractSequenceTypeFeatureAction
{
    /** Plugin group name */
    public static final String PLUGIN_GROUP = "free";

    private static final long serialVersionUID = 8766262490329789108L;

	@Override
	public void init(WorkbenchManager manager)
    {
        super.init(manager);
        // The action is added to the feature-open menus of sequence, cluster, sequence list and
        // alignment views.
        manager.getActionManager().
                findActionGroup("SequenceFeatureOpenActionGroup").addAction(this);
        manager.getActionManager().
                findActionGroup("SequenceClusterFeatureOpenActionGroup").addAction(this);
        manager.getActionManager().
                findActionGroup("SequenceListFeatureOpenActionGroup").addAction(this);

        manager.getActionManager().
                findActionGroup("AlignmentFeatureOpenActionGroup").addAction(this);
    }

    public String getName()
    {
        return "Open Annotation in New View";
    }

    public int getPreferredMenuLocation()
    {
        return 20;
    }

    protected void execute(ActionEvent event) throws PersistenceException
    {
        // Clipping to 0..length keeps a feature that reaches past either end from producing an
        // out-of-range subsequence; for a sequence of length 100, a feature at 90..120 becomes
        // 90..100.
        Region r = RegionTools.getBounded(featureInfo.feature.getRegion(), 0, sequence.getLength());
        Sequence newSequence = sequence.getSubsequence(r);
        /* Overwrite history entries */
        newSequence.startNoUndoBlock();

        // For a sequence "seqA" and an annotation "geneX", the new name is "seqA_geneX".
        newSequence.setName(sequence.getName() + "_" + featureInfo.feature.getName());
        // Marking the copy dirty flags it as unsaved so the user is asked to save it.
        newSequence.setDirty(true);

        HistoryEntry entry = new HistoryEntry("Open annotation in new view", manager);
        entry.addParameterEntry("Annotation name", featureInfo.feature.getName());
        entry.addParameterEntry("Annotation type", featureInfo.feature.getType());
        entry.addParameterEntry("Region", r.toUserString());
        entry.addReferredObject(sequence);
        // The history carried over from the subsequence is cleared, leaving only the entry that
        // refers to the parent sequence.
        newSequence.clearHistory();
        newSequence.addHistory(entry);
        newSequence.endNoUndoBlock();

        // With no current editor area, the copy is created but never shown.
        EditorArea ea = getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
        if(ea != null)
        {
            final Editor e = ea.doBottomSplit(new ClcObject[] {newSequence});
            // The view state is copied later on the event thread, after the split's editor exists;
            // editors that are not graphics editors keep their own state.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    if (e instanceof AbstractGraphicsEditor)
                    {
                        ((AbstractGraphicsEditor)e).setState(editor.getState());
                    }
                }
            });
        }
    }

    public double getVersion()
    {
        return 1.0;
    }

    public String getClassKey()
    {
        return "OpenFeatureInNewViewAction";
    }

    public ClcIcon createIcon()
    {
        return new DefaultClcIcon("editoractions/open_annotation_in_new_view");
    }
}
