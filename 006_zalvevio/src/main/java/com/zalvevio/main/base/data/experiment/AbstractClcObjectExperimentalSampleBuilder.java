/*
 * Builds a sample row by row. Each addRowObject call counts one row and, when collecting, buffers
 * the object in an IoListBuffer backed by the sample's own row-object list. flushToSample then
 * sets the row count, runs the subclass hook for column data and checks the filled list into the
 * sample, all inside a no-undo block.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.main.base.data.experiment.ClcObjectExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.ClcObjectExperimentalSampleBuilder;

abstract class AbstractClcObjectExperimentalSampleBuilder<C extends ClcObject, S extends AbstractClcObjectExperimentalSample<C>, SI extends ClcObjectExperimentalSample<C>>
	implements ClcObjectExperimentalSampleBuilder<C,SI>
{
	protected final S sample;
	private final IoListBuffer<C> rowObjectsBuffer;
	protected int rowCount;
	
	protected AbstractClcObjectExperimentalSampleBuilder(S sample, boolean collectRowObjects) {
		this.sample = sample;
		// The buffer wraps the list checked out from the sample and exists only when collecting
		// row objects.
		this.rowObjectsBuffer = collectRowObjects ? new IoListBuffer<C>(sample.rowObjects.checkOut()) : null;
	}

	@Override
	public int getRowCount() {
		return rowCount;
	}

	/**
	 * Each call adds one to rowCount, even a null object when not collecting; a non-null object is
	 * rejected if this builder is not collecting.
	 */
	protected final void addRowObject(C rowObject) {
		if(rowObjectsBuffer!=null) {
			rowObject.getObjectHolder().setContainerObject(sample, rowObject, false);
			rowObject.addPermissionController(sample);
			rowObjectsBuffer.add(rowObject);
		} else if(rowObject!=null) {
			throw new IllegalArgumentException("This builder is not collecting row objects");
		}
		rowCount++;
	}

	/**
	 * The row count is set before the hook runs, and the hook receives that same count to check
	 * its own data against.
	 */
	protected final S flushToSample(Activity activity) throws InterruptedException {
		sample.startNoUndoBlock();
		sample.setRowCount(rowCount);
		this.flushToSampleInner(rowCount, activity);
		if(rowObjectsBuffer!=null) {
			sample.rowObjects.checkIn((ClcObjectIoList<C>) rowObjectsBuffer.flush().getList());
		}
		sample.endNoUndoBlock();
		return sample;
	}
	
	void flushToSampleInner(int rowCount, Activity activity) throws InterruptedException {
		// does nothing unless overridden
	}
	
	@Override
	public void cleanup() {
		sample.increaseUsage();
		// A usage increase immediately followed by a decrease, leaving the net usage count
		// unchanged.
		sample.decreaseUsage();
	}
}
