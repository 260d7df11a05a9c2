/*
 * Collects probe ids and index arrays row by row and then produces a
 * TranscriptLevelExpressionSampleImpl. addRow appends to two buffers and counts the rows. finish
 * flushes the probe ids, sets the row count and stores the PROBE_ID column inside a no-undo block,
 * then flushes and clears the index list and reports full progress. cleanup clears both lists.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSamples;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.TranscriptLevelExpressionSampleBuilder;

class TranscriptLevelExpressionSampleBuilderImpl implements TranscriptLevelExpressionSampleBuilder {

    /**
     * Created with zero rows; finish sets the real count before it adds the column.
     */
    private final TranscriptLevelExpressionSampleImpl sample = new TranscriptLevelExpressionSampleImpl(0);
    private int rowCount;
    private static final int BUFFER_SIZE = 10000;
    /**
     * Both lists are built with the same size of 10000.
     */
    private final IoList<String> probeIds = new DefaultIoList<String>(BUFFER_SIZE);
    private final IoListBuffer<String> probeIdsBuffer = new IoListBuffer<String>(probeIds);
    private final IoList<int[]> indices = new DefaultIoList<int[]>(BUFFER_SIZE);
    private final IoListBuffer<int[]> indicesBuffer = new IoListBuffer<int[]>(indices);

    public TranscriptLevelExpressionSampleBuilderImpl() {
    }

    public void addRow(String probeId, int[] indices) {
        probeIdsBuffer.add(probeId);
        this.indicesBuffer.add(indices);
        ++rowCount;
    }

    public TranscriptLevelExpressionSampleImpl finish(Activity activity) throws InterruptedException {
        // The flush must come before putSampleColumn so that ids still held in the buffer reach
        // probeIds.
        probeIdsBuffer.flush();
        sample.startNoUndoBlock();
        sample.setRowCount(rowCount);
        // A stop request ends finish here with InterruptedException, after the row count is set
        // but before the column is stored.
        activity.checkStop();
        ExperimentalSamples.putSampleColumn(sample, SampleColumnEnum.PROBE_ID, probeIds);
        sample.endNoUndoBlock();
        probeIds.clear();
        indicesBuffer.flush();
        indices.clear();
        activity.setProgress(1.0);
        return sample;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void cleanup() {
        probeIds.clear();
        indices.clear();
        sample.increaseUsage();
        sample.decreaseUsage();
    }
}
