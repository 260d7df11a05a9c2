/*
 * Adds two independently typed row-data lists to the base builder. Subclasses call addRowData1 and
 * addRowData2 once per row each. At flush time both lists must match the row count before they are
 * passed together to addColumns and cleared.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.main.base.data.experiment.ClcObjectExperimentalSample;

abstract class AbstractClcObjectExperimentalSampleBuilder2<C extends ClcObject, D1, D2, S extends AbstractClcObjectExperimentalSample<C>, SI extends ClcObjectExperimentalSample<C>>
	extends AbstractClcObjectExperimentalSampleBuilder<C,S,SI>
{
	protected abstract void addColumns(S sample, IoList<D1> rowData1, IoList<D2> rowData2, Activity activity) throws InterruptedException;

	private final IoListBuffer<D1> rowDataBuffer1;
	private final IoListBuffer<D2> rowDataBuffer2;

	protected AbstractClcObjectExperimentalSampleBuilder2(S sample, boolean collectRowObjects) {
		super(sample, collectRowObjects);
		// Both lists are plain DefaultIoLists using the sample's block size, kept apart from the
		// sample.
		this.rowDataBuffer1 = new IoListBuffer<D1>(new DefaultIoList<D1>(AbstractClcObjectExperimentalSample.BLOCK_SIZE));
		this.rowDataBuffer2 = new IoListBuffer<D2>(new DefaultIoList<D2>(AbstractClcObjectExperimentalSample.BLOCK_SIZE));
	}

	protected final void addRowData1(D1 rowData1) {
		rowDataBuffer1.add(rowData1);
	}

	protected final void addRowData2(D2 rowData2) {
		rowDataBuffer2.add(rowData2);
	}

	@Override
	final void flushToSampleInner(int rowCount, Activity activity) throws InterruptedException {
		// Both buffers are flushed before either size is checked, and the type 1 check comes
		// first; for example 10 rows with 10 type 1 and 8 type 2 items fails on type 2.
		final int rowDataCount1 = rowDataBuffer1.flush().getList().size();
		final int rowDataCount2 = rowDataBuffer2.flush().getList().size();
		if(rowCount!=rowDataCount1) {
			throw new IllegalStateException("Ambiguous row count: "+rowCount+" row objects, "+rowDataCount1+" row data items (type 1)");
		}
		if(rowCount!=rowDataCount2) {
			throw new IllegalStateException("Ambiguous row count: "+rowCount+" row objects, "+rowDataCount2+" row data items (type 2)");
		}
		// addColumns receives both lists aligned by index, row i at position i in each.
		addColumns(sample, rowDataBuffer1.getList(), rowDataBuffer2.getList(), activity);
		rowDataBuffer1.getList().clear();
		rowDataBuffer2.getList().clear();
	}
	
	@Override
	public void cleanup() {
		// Clears both data lists as well, for builders that are never flushed.
		super.cleanup();
		rowDataBuffer1.getList().clear();
		rowDataBuffer2.getList().clear();
	}
}
