/*
 * Collects row objects of type D for an experimental sample and later turns them into the sample's
 * columns. Rows added through addRowData pass through a buffer into rowData. flushToSample flushes
 * that buffer, sizes the sample and hands rowData to the subclass's addColumns before emptying it.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSampleBuilder;

abstract class AbstractExperimentalSampleBuilder<D, S extends AbstractExperimentalSample, SI extends ExperimentalSample> 
implements ExperimentalSampleBuilder<SI>
{
    protected final S sample;
    private final IoList<D> rowData;
    private final IoListBuffer<D> rowDataBuffer;
    
    
    protected AbstractExperimentalSampleBuilder(S sample) {
        this.sample = sample;
        rowData = new DefaultIoList<D>(100);
        // The buffer writes into rowData, so rowData holds only the rows flushed so far, and every
        // reader below flushes first.
        rowDataBuffer = new IoListBuffer<D>(rowData);
    }
    
    
    protected abstract void addColumns(S sample, IoList<D> rowData, Activity activity) throws InterruptedException;
    
    
    protected final void addRowData(D rowData) {
        rowDataBuffer.add(rowData);
    }
    
    
    public int getRowCount() {
        rowDataBuffer.flush();
        return rowDataBuffer.getList().size();
    }
    
    
    protected final S flushToSample(Activity activity) throws InterruptedException {
        rowDataBuffer.flush();
        
        int rowCount = rowDataBuffer.getList().size();
        sample.startNoUndoBlock();
        sample.setRowCount(rowCount);
        // This runs inside the no-undo block and after setRowCount, so addColumns can fill columns
        // that are already sized to rowCount.
        addColumns(sample, rowData, activity);
        rowData.clear();
        sample.endNoUndoBlock();
        return sample;
    }
    
    
    public void cleanup() {
        rowData.clear();
    }
}
