/*
 * Copies an annotation's region into a new sequence and opens it in a split view beneath the
 * current editor. execute clips the feature region to the sequence, extracts that subsequence, and
 * names it after the sequence and the feature. It replaces the subsequence's history with one
 * entry that refers back to the source. The new editor then receives the current editor's view
 * state on a later event-thread turn. The action is registered in four annotation-open groups:
 * sequence, sequence cluster, sequence list and alignment.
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

public class OpenFeatureInNewViewAction extends AbstractSequenceTypeFeatureAction {

    public static final String PLUGIN_GROUP = "free";

    private static final long serialVersionUID = 8766262490329789108L;

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        manager.getActionManager().findActionGroup("SequenceFeatureOpenActionGroup").addAction(this);
        manager.getActionManager().findActionGroup("SequenceClusterFeatureOpenActionGroup").addAction(this);
        manager.getActionManager().findActionGroup("SequenceListFeatureOpenActionGroup").addAction(this);
        manager.getActionManager().findActionGroup("AlignmentFeatureOpenActionGroup").addAction(this);
    }

    @Override
    public String getName() {
        return "Open Annotation in New View";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 20;
    }

    protected void execute(ActionEvent actionEvent) throws PersistenceException {
        // Limits the feature region to the range from 0 to the sequence length before extracting.
        Region region = RegionTools.getBounded(featureInfo.feature.getRegion(), 0, sequence.getLength());
        Sequence subSeq = sequence.getSubsequence(region);
        // Changes to the new subsequence inside this block are made without undo records.
        subSeq.startNoUndoBlock();

        // For example, source "seqA" and feature "geneB" give the name "seqA_geneB".
        subSeq.setName(sequence.getName() + "_" + featureInfo.feature.getName());
        subSeq.setDirty(true); // Make sure the sequence changes are saved
        HistoryEntry historyEntry = new HistoryEntry("Open annotation in new view", manager);
        historyEntry.addParameterEntry("Annotation name", featureInfo.feature.getName());
        historyEntry.addParameterEntry("Annotation type", featureInfo.feature.getType());
        historyEntry.addParameterEntry("Region", region.toUserString());
        // Links the history entry back to the source sequence.
        historyEntry.addReferredObject(sequence);
        // Must come before addHistory, otherwise the new entry would be cleared along with the
        // inherited history.
        subSeq.clearHistory(); // Clear old history information
        subSeq.addHistory(historyEntry);

        subSeq.endNoUndoBlock();
        EditorArea editorArea = getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
        // Without a current editor area the subsequence is built but not shown.
        if (editorArea != null) {
            final Editor newEditor = editorArea.doBottomSplit(new ClcObject[]{subSeq});
            // The view state is copied later on the event thread, and only into graphics editors.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (newEditor instanceof AbstractGraphicsEditor) {
                        ((AbstractGraphicsEditor)newEditor).setState(editor.getState());
                    }
                }
            });
        }
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "OpenFeatureInNewViewAction";
    }

    @Override
    public ClcIcon createIcon() {
        return new DefaultClcIcon("editoractions/open_annotation_in_new_view");
    }
}
