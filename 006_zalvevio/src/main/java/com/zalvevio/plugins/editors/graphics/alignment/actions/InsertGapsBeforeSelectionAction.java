/*
 * Adds gap columns in front of the alignment selection, in the selected sequences only, as one
 * permission-checked edit with a history record. It follows the same steps as the after variant:
 * fetch the alignment, seek change permission, read the span from the selection region, and build
 * the per-row mask. The insertion and the history entry are then made inside a single undo and
 * event block. Only the insertion column and the history label differ.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;

import java.awt.event.ActionEvent;

/**
 * <code>InsertGapsBeforeSelectionAction</code>
 * inserts a gap for each selected sequence before the selected alignment bases.
 */
public class InsertGapsBeforeSelectionAction extends InsertGapsAction {
    private static final long serialVersionUID = 5989566674161983964L;


    public InsertGapsBeforeSelectionAction() {
    }


    @Override
    public String getName() {
        return "Add Gaps Before";
    }


    @Override
    public double getVersion() {
        return 1;
    }


    @Override
    public String getClassKey() {
        return "InsertGapsBeforeSelectionAction";
    }


    @Override
    public int getPreferredMenuLocation() {
        return 42;
    }


    @Override
    protected void execute(ActionEvent e) throws PersistenceException {
        // Get sequence and alignment model.
        AlignmentCanvasRendererContext sp = (AlignmentCanvasRendererContext) (AlignmentEditor) editor;
        Alignment alignment = sp.getEditorModel().getAlignment();
        // Check permission
        if (!PermissionToolsUi.seekPermission(alignment, Permissions.ALIGNMENT_CHANGE_ALIGNMENT, alignment, manager.getCurrentMainFrame())) {
            // A refusal leaves the alignment and its history unchanged.
            return;
        }
        // Get the selection
        AlignmentSelection selection = alignment.getSelection();
        // Retrieve the region
        Region region = selection.getRegion();
        // _min comes from the first interval and _max from the last, so a split selection is
        // handled as one continuous span.
        int _min = region.getFirstPos().getMin();
        int _max = region.getLastPos().getMax();
        // Create the history entry
        HistoryEntry entry = new HistoryEntry("Inserted gaps", manager);
        // The end term _min + _max - _min reduces to _max, so with _min 10 and _max 15 the label
        // reads 11..15. That is the same five-column width as the selection.
        entry.addParameterEntry("Inserted gaps region", (1 + _min) + ".." + (_min + _max - _min));
        entry.addParameterEntry("Sequences", getSequenceString(alignment));
        alignment.startUndoAndEventBlock("insert gaps");
        // Holds one flag per sequence row, set from the selection, so rows outside it are marked
        // false in the mask.
        boolean[] sequencesIncluded = new boolean[alignment.getSequenceCount()];
        for (int i = 0; i < sequencesIncluded.length; i++) {
            sequencesIncluded[i] = selection.isSequenceSelected(i);
        }
        // The insertion point is _min rather than _max, so the gaps land before the selected
        // columns. The count is still _max - _min.
        alignment.insertGapColumns(_min, _max - _min, sequencesIncluded);
        alignment.addHistory(entry);
        alignment.endUndoAndEventBlock();
    }


    @Override
    public ClcIcon createIcon() {
        return EmptyIcon.getInstance();
    }
}
