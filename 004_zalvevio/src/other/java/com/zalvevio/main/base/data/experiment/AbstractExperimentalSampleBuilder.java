package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.main.base.data.experiment.ClcObjectExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.ClcObjectExperimentalSampleBuilder;

/**
 * Base class for ExperimentalSample builders.
 */
abstract class AbstractExperimentalSampleBuilder<C extends ClcObject, S extends AbstractClcObjectExperimentalSample<C>, SI extends ClcObjectExperimentalSample<C>>
        implements ClcObjectExperimentalSampleBuilder<C, SI> {
    /**
     * The sample is built in place; buildSample fills and returns this same instance.
     */
    protected final S sample;

    /**
     * count of row objects added by addRowObject(). Also used as row count in the created experiment
     */
    protected int rowCount;
    /**
     * Null when the builder does not collect row objects; addRowObject then accepts only null.
     */
    private final IoListBuffer<C> rowObjectBuffer;


    /**
     * 
     * @param sample
     *            a new sample to be built
     * @param collectRowObjects if true, this sample contains row objects. Row objects are added using {@link #addRowObject(C)}.
     */
    protected AbstractExperimentalSampleBuilder(S sample, boolean collectRowObjects) {
        this.sample = sample;
        // must obtain rowobject list before populateRows() is called
        rowObjectBuffer = collectRowObjects ? new IoListBuffer<C>(sample.rowObjects.checkOut()) : null;
    }


    /**
     * @return number of rows fed into builder by {@link #addRowObject(ClcObject)}
     * @see #buildSample(Activity)
     */
    public int getRowCount() {
        return rowCount;
    }


    /**
     * increments rowCount and adds rowobject to rowObjectBuffer. Supply null as rowObject in non-rowwise experiments.
     */
    protected final void addRowObject(C rowObject) {
        // In collecting mode rowObject must not be null. It is attached to the sample as its
        // container and permission controller before it is buffered.
        if (rowObjectBuffer != null) {
            rowObject.getObjectHolder().setContainerObject(sample, rowObject, false);
            rowObject.addPermissionController(sample);
            rowObjectBuffer.add(rowObject);
        } else if (rowObject != null) {
            throw new IllegalArgumentException("This builder is not collecting row objects");
        }
        // Counts every call, including null rows in non-collecting mode, so rowCount always equals
        // the number of addRowObject calls.
        rowCount++;
    }


    /**
     * The row count is set before populateRows so columns can be sized against it. All changes
     * happen inside one no-undo block.
     */
    protected final S buildSample(Activity activity) throws InterruptedException {
        sample.startNoUndoBlock();
        sample.setRowCount(rowCount);
        populateRows(rowCount, activity);
        // populate CO list
        if (rowObjectBuffer != null) {
            // Returns the list checked out in the constructor, now holding every buffered row
            // object in the order added.
            sample.rowObjects.checkIn((ClcObjectIoList<C>) rowObjectBuffer.flush().getList());
        }
        sample.endNoUndoBlock();
        return sample;
    }


    /**
     * get called by {@link #buildSample(Activity)}. The sample is ready to receive rows of data. The subclass must buffer and transfer this data
     * as needed, possibly after some processing
     */
    void populateRows(int experimentRowCount, Activity activity) throws InterruptedException {
        // nothing to populate by default
    }


    /**
     * The builder will keep alive as long as you have a reference to it. Invoke this method to release references and prevent memory leaks.
     */
    public void cleanup() {
        // Raising and then lowering the usage count leaves it unchanged, but lets the sample react
        // to the decrease as it would for any released user.
        sample.increaseUsage();
        sample.decreaseUsage();
    }

}
