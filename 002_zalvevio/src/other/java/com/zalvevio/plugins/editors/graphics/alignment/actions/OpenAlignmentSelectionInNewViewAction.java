/*
 * Opens the current alignment selection in a new bottom split view. setContext enables the action
 * only when some interval of the selected region has a nonzero length. execute extracts the
 * selection as its own alignment and strips any runs of columns that contain only gaps, without
 * recording undo. A single remaining sequence is opened on its own; otherwise the whole extracted
 * alignment is opened. The new editor then takes the source editor's state, and its ruler start is
 * shifted by the selection's first column.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeFeatureAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * Opens the current alignment selection in a new view.
 */
public class OpenAlignmentSelectionInNewViewAction extends AbstractSequenceTypeFeatureAction {

    /**
     * Empty constructor.
     */
    public OpenAlignmentSelectionInNewViewAction() {
        super();
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        manager.getActionManager().findActionGroup("AlignmentSelectionOpenActionGroup").addAction(this);

    }

    @Override
    public void setContext(SequenceTypeEditor editor, Sequence sequence, FeatureInfo info) {
        super.setContext(editor, sequence, info);
        // Any interval with a positive maximum length is enough to enable the action. A region
        // made only of zero-length intervals, such as a cursor, leaves it disabled.
        Iterator itr = info.region.getIntervalIterator();

        boolean enable = false;
        while (itr.hasNext()) {
            Interval interval = (Interval)itr.next();
            if (interval.getMaxLength() > 0) {
                enable = true;
                break;
            }
        }
        // The tooltip is cleared together with re-enabling, because the same instance may have
        // been given the "length 0" text in an earlier context.
        if (enable) {// in case it has been disabled earlier
            this.putValue(Action.SHORT_DESCRIPTION, null);
            this.setEnabled(true);
        } else {// disable if insertion or cursor
            this.putValue(Action.SHORT_DESCRIPTION, "Cannot open selection of length 0");
            this.setEnabled(false);
        }
    }

    @Override
    public String getName() {
        return "Open Selection in New View";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "OpenAlignmentSelectionInNewViewAction";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 20;
    }

    @Override
    public ClcIcon createIcon() {
        return new DefaultClcIcon("editoractions/open_selection_in_new_view");
    }

    protected void execute(ActionEvent e) throws PersistenceException {
        Alignment alignment = ((AlignmentEditor)this.editor).getAlignment();

        // A null extraction means there is nothing to open, so the action quietly stops.
        Alignment selection = alignment.extractSelection();
        if (selection == null) return;

        // remove gap-only columns caused by excluded sequences:
        int regionStartPos = alignment.getSelection().getRegion().getFirstPos().getMin();
        // gapStart holds the first column of the current gap-only run, or -1 when no run is open.
        int gapStart = -1;
        List remove = new ArrayList();
        for (int i = 0; i < selection.getLength(); i++) {
            boolean onlyGaps = true;
            // There is one position per sequence for column i. A negative value counts as a gap,
            // and any non-negative value means the column holds a residue.
            int[] seqPositions = selection.getSequencePositions(i);
            for (int j = 0; j < seqPositions.length; j++) {
                if (seqPositions[j] >= 0) {
                    onlyGaps = false;
                    break;
                }
            }
            // A run opens at its first gap-only column and closes at the next column with a
            // residue. Example: for length 8 with columns 2, 3 and 7 gap-only, the loop records
            // (2,4) here and leaves gapStart at 7.
            if (onlyGaps && gapStart == -1) {
                gapStart = i;
            } else if (!onlyGaps && gapStart >= 0) {
                // add intervals that should be removed
                Interval remover = new SimpleInterval(SimplePosition.valueOf(gapStart), SimplePosition.valueOf(i));
                remove.add(remover);
                gapStart = -1;
            }
        }
        if (gapStart >=0) {
            // add the trailing gap-only interval
            Interval remover = new SimpleInterval(SimplePosition.valueOf(gapStart), SimplePosition.valueOf(selection.getLength()));
            remove.add(remover);
        }

        if (remove.size() > 0) {
            // The column removal and its history entry run in a no-undo block on the extracted
            // alignment, so the new view opens without this cleanup as an undoable edit.
            selection.startNoUndoBlock();
            Region region = new Region(remove);
            HistoryEntry entry = new HistoryEntry("Remove columns", manager);
            entry.addParameterEntry("Intervals", region.toUserString());
            AlignmentTools.removeColumns(selection, region);
            selection.addHistory(entry);
            selection.endNoUndoBlock();
        }

        
        // If every column was gap-only, the extracted alignment is empty and no view is opened.
        if (selection.getLength() == 0) return;
        
        EditorArea editorArea = getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
        if (editorArea == null)
            return;

        Editor openedEditor = null;
        // With one sequence left, that sequence is opened directly. It is detached from its
        // container, given " selection" and "_selection" suffixes, and has its pending undo edits
        // discarded before it is opened.
        if (selection.getSequenceCount() == 1) {
            Sequence sequence = selection.getSequence(0);
            sequence.setContainerObject(null);
            sequence.setName(sequence.getName() + " selection");
            sequence.setAccession(sequence.getAccession() + "_selection");
            sequence.getUndoManager().discardAllEdits();
            openedEditor = editorArea.doBottomSplit(new ClcObject[] {selection.getSequence(0)});
        } else {
            openedEditor = editorArea.doBottomSplit(new ClcObject[] {selection});
        }

        final Editor finalEditor = openedEditor;

        // This runs later on the Swing event queue, after doBottomSplit has returned the new
        // editor, and copies the source editor's state onto it.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (finalEditor instanceof AbstractGraphicsEditor)
                    ((AbstractGraphicsEditor)finalEditor).setState(editor.getState());
                if (finalEditor instanceof SequenceTypeEditor) {
                    // The tick start read here comes after setState, so it reflects the copied
                    // state. Example: a tick start of 1 with regionStartPos 100 becomes -99.
                    int tickStart = ((SequenceTypeEditor)finalEditor).getLayoutModel().getTickStart();
                    ((SequenceTypeEditor)finalEditor).getLayoutModel().setTickStart(tickStart-regionStartPos);
                }
            }
        });
    }

    private static final long serialVersionUID = 725128096572040713L;
    public static final String PLUGIN_GROUP = "free";
}
