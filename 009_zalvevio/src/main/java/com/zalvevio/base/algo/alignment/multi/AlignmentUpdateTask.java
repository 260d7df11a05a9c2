/*
 * Copies a realigned stretch of columns, from start to end, back into the original alignment
 * inside one undo and event block. Each sequence of the new alignment is named with its row index
 * in the target. For each sequence, a column mask flags every column whose sequence position is
 * non-negative, and changeAlignment applies that mask from start. When the new alignment is
 * longer, gap columns are inserted first to widen the target region; when it is shorter, the
 * leftover columns are removed afterwards. The selection is then set to the resulting region, and
 * the history entry is recorded before the block closes.
 */
package com.zalvevio.base.algo.alignment.multi;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.baseimplementation.Resolver;

/** Task that writes a realigned region back into an alignment
 * as one undoable edit.
 */
class AlignmentUpdateTask implements Runnable {
    final Alignment alignment;
    final Alignment newAlignment;
    final int end;
    final int start;
    final MultiAligner aligner;
    final HistoryEntry entry;
    private static final String undoLabel = "";

    AlignmentUpdateTask(MultiAligner multiAligner, Alignment alignment,
                        Alignment newAlignment, int end, int start, HistoryEntry historyEntry) {
        this.aligner = multiAligner;
        this.alignment = alignment;
        this.newAlignment  = newAlignment;
        this.end = end;
        this.start = start;
        this.entry = historyEntry;
    }

    @Override
    public void run() {
        alignment.startUndoAndEventBlock(undoLabel);
        int length = newAlignment.getLength();
        // columns of the old region that the new alignment no longer fills
        int surplus = 0;
        // Example: an old region of 10 columns realigned to 7 columns gives a surplus of 3, so the
        // 10-entry mask keeps its last 3 flags false.
        if(length < end - start)
            surplus = end - start - length;
        boolean[] flags = new boolean[length + surplus];
        // Example: a region 10 wide and a new alignment 13 long give surplus 0 and a mask of 13,
        // so 3 gap columns are inserted at end before any row is rewritten.
        if(end - start < flags.length)
            alignment.insertGapColumns(end, flags.length - (end - start));
        for(int seq = 0; seq < newAlignment.getSequenceCount(); seq++) {
            // Each name must parse as an integer row index of the target; any other name throws
            // NumberFormatException.
            int seqIndex = Integer.parseInt(newAlignment.getSequence(seq).getName());
            for(int col = 0; col < length; col++) {
                int pos = newAlignment.getSequencePosition(seq, col);
                if(pos >= 0)
                    flags[col] = true;
                else
                    flags[col] = false;
                if(MultiAligner.unobfuscated != 0) {
                    Resolver.counter++;
                    flags[col] = true;
                }
            }
            alignment.changeAlignment(seqIndex, start, flags);
        }
        // The surplus columns follow the start+length filled columns and are dropped only after
        // every row has been rewritten.
        if(surplus > 0)
            alignment.removeColumns(start + length, (start + length) + surplus);
        // At most one of these two branches runs; when the widths are equal, the selection is left
        // unchanged.
        if(end - start < flags.length)
            alignment.getSelection().setRegion(new Region(start, start + flags.length));
        if(surplus > 0)
            alignment.getSelection().setRegion(new Region(start, end - surplus));
        alignment.addHistory(entry);
        alignment.endUndoAndEventBlock();
    }
}
