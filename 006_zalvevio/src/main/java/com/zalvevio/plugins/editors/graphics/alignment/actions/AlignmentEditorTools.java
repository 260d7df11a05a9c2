/*
 * Deletes sequences from an alignment by index while respecting permissions. It first asks through
 * the UI for permission to delete sequences from the whole alignment and stops if that is refused.
 * It also refuses when the number of indices equals the sequence count. Each index is then checked
 * against the same permission for its own sequence and sorted into allowed and disallowed lists.
 * Allowed sequences are removed in one undo and event block with a history entry naming them. A
 * warning follows if any were refused.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.clc.plugins.editors.sequencelist.SequenceContainerEditorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JFrame;

public class AlignmentEditorTools {

    public static void deleteSequences(Alignment alignment, int[] sequenceIndices, WorkbenchManager manager) {
        JFrame frame = manager.getCurrentMainFrame();
        Object permissionSeeker = alignment;
        if (!PermissionToolsUi.seekPermission(alignment, Permissions.ALIGNMENT_DELETE_SEQUENCES, permissionSeeker, frame)) {
            return;
        }

        // Selecting as many indices as the alignment has sequences shows a message and removes
        // nothing.
        if (alignment.getSequenceCount() == sequenceIndices.length) {
            SequenceContainerEditorTools.showCannotRemoveAllSequencesMessage(manager);
            return;
        }


        // remove sequences for which user has permission
        List<Integer> allowed = new ArrayList<Integer>();
        List<Integer> disallowed = new ArrayList<Integer>();
        for (int sequenceIndex : sequenceIndices) {
            Sequence sequence = alignment.getSequence(sequenceIndex);
            // A null result from getDenies means nothing denies deleting this sequence.
            PermissionToolsBasic.PermissionsAndControllers denial = PermissionToolsBasic.getDenies(alignment, Permissions.ALIGNMENT_DELETE_SEQUENCES, sequence);
            if (denial == null) {
                allowed.add(sequenceIndex);
            }
            else {
                disallowed.add(sequenceIndex);
            }
        }
        if (!allowed.isEmpty()) {
            HistoryEntry historyEntry = new HistoryEntry("Removed sequences", manager);
            // Names are gathered before any removal, while the indices still point at the original
            // sequences.
            historyEntry.addParameterEntry("Sequences", getSequenceNameString(allowed, alignment));

            alignment.startUndoAndEventBlock("remove marked");
            // Removing from the highest index down keeps the lower indices valid: for allowed [4,
            // 1], sorting gives [1, 4], so 4 is removed and then 1, whereas removing 1 first would
            // shift the old index 4 to 3.
            Collections.sort(allowed);
            for (int j = allowed.size() - 1; j >= 0; j--) {
                int i = allowed.get(j);
                alignment.removeSequence(i);
            }
            alignment.addHistory(historyEntry);
            alignment.endUndoAndEventBlock();
        }
        if (!disallowed.isEmpty()) {
            // The warning appears even when some of the sequences were removed.
            ClcMessages.showWarning(frame, "Could not delete all marked sequences.", "Permission violation");
        }
    }

    /**
     * Joins the sequence names at the given indices with " | ", so two sequences named A and B
     * give "A | B".
     */
    private static String getSequenceNameString(List<Integer> indices, Alignment alignment) {
        StringBuilder sb = new StringBuilder();
        int n = indices.size();
        for (int i = 0; i < n; i++) {
            if (sb.length() > 0) sb.append(" | ");
            Sequence s = alignment.getSequence(indices.get(i));
            sb.append(s.getName());
        }
        return sb.toString();
    }
}
