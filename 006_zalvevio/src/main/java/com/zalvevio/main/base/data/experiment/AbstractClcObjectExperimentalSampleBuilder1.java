/*
 * Adds one buffered row-data list to the base builder. Subclasses call addRowData once per row. At
 * flush time the data count must equal the row count, after which the data goes to addColumns and
 * is cleared.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.main.base.data.experiment.ClcObjectExperimentalSample;

abstract class AbstractClcObjectExperimentalSampleBuilder1<C extends ClcObject, D, S extends AbstractClcObjectExperimentalSample<C>, SI extends ClcObjectExperimentalSample<C>>
	extends AbstractClcObjectExperimentalSampleBuilder<C,S,SI>
{
	protected abstract void addColumns(S sample, IoList<D> rowData, Activity activity) throws InterruptedException;

	private final IoListBuffer<D> rowDataBuffer;

	protected AbstractClcObjectExperimentalSampleBuilder1(S sample, boolean collectRowObjects) {
		super(sample, collectRowObjects);
		// Row data is buffered in a plain DefaultIoList of its own, separate from the sample.
		this.rowDataBuffer = new IoListBuffer<D>(new DefaultIoList<D>(AbstractClcObjectExperimentalSample.BLOCK_SIZE));
	}

	protected final void addRowData(D rowData) {
		rowDataBuffer.add(rowData);
	}

	@Override
	final void flushToSampleInner(int rowCount, Activity activity) throws InterruptedException {
		// The buffer is flushed before its size is read; for example 10 rows with 9 data items
		// throws before addColumns is called.
		final int rowDataCount = rowDataBuffer.flush().getList().size();
		if(rowCount!=rowDataCount) {
			throw new IllegalStateException("Ambiguous row count: "+rowCount+" row objects, "+rowDataCount+" row data items");
		}
		addColumns(sample, rowDataBuffer.getList(), activity);
		// Cleared once the columns are built so the builder does not keep the row data.
		rowDataBuffer.getList().clear();
	}
	
	@Override
	public void cleanup() {
		super.cleanup();
		// Clears the row data as well, for builders that are never flushed.
		rowDataBuffer.getList().clear();
	}
}
