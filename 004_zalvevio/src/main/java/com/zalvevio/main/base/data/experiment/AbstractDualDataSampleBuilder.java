package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.main.base.data.experiment.ClcObjectExperimentalSample;

/**
 * Base class for experimental sample builder that buffers row count and row data of two data types.
 */
abstract class AbstractDualDataSampleBuilder<C extends ClcObject, D1, D2, S extends AbstractClcObjectExperimentalSample<C>, SI extends ClcObjectExperimentalSample<C>>
        extends AbstractExperimentalSampleBuilder<C, S, SI> {

    /**
     * Each addRow must put exactly one item into each buffer, so both sizes end up equal to
     * rowCount.
     */
    private final IoListBuffer<D1> firstDataBuffer = new IoListBuffer<D1>(new DefaultIoList<D1>(100));
    private final IoListBuffer<D2> secondDataBuffer = new IoListBuffer<D2>(new DefaultIoList<D2>(100));


    protected AbstractDualDataSampleBuilder(S sample, boolean collectRowObjects) {
        super(sample, collectRowObjects);
    }


    /**
     * Get called by {@link #populateRows(int, Activity)}. The subclass must process the buffers and add relevant column data using
     * ExperimentalSamples.putSampleColumn()
     */
    protected abstract void populateSample(S experiment, IoList<D1> firstData, IoList<D2> secondData, Activity activity)
            throws InterruptedException;


    /**
     * Item n here belongs to the nth addRowObject call; the order of calls defines the row
     * alignment.
     */
    protected final void addFirstData(D1 data) {
        firstDataBuffer.add(data);
    }


    protected final void addSecondData(D2 data) {
        secondDataBuffer.add(data);
    }


    /**
     * Flushes row data buffer and delegates to subclass
     */
    @Override
    final void populateRows(int rowCount, Activity activity) throws InterruptedException {
        // Flush first so that items still held in the buffers are counted. Any mismatch with
        // rowCount aborts with IllegalStateException before the sample is touched.
        int size1 = firstDataBuffer.flush().getList().size();
        int size2 = secondDataBuffer.flush().getList().size();
        // sanity: test if addRowObject() has been used compatible with addFirstData() and addSecondData()
        if (rowCount != size1)
            throw new IllegalStateException("Ambiguous row count: " + rowCount + " row objects, " + size1 + " row data items (type 1)");
        if (rowCount != size2)
            throw new IllegalStateException("Ambiguous row count: " + rowCount + " row objects, " + size2 + " row data items (type 2)");
        // The buffered lists are passed directly, so populateSample must consume them before
        // returning, because they are emptied afterwards.
        populateSample(sample, firstDataBuffer.getList(), secondDataBuffer.getList(), activity);
        firstDataBuffer.getList().clear();
        secondDataBuffer.getList().clear();
    }


    @Override
    public void cleanup() {
        // Also drops buffered row data when buildSample was never reached.
        super.cleanup();
        firstDataBuffer.getList().clear();
        secondDataBuffer.getList().clear();
    }
}
