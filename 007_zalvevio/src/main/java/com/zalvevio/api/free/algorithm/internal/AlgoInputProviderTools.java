/*
 * Loads the objects of a MultiSelectStep's first batch as an array. Batches are fetched with the
 * non-cancelling callback, so a cancellation there is turned into an unchecked exception rather
 * than handled.
 */
package com.zalvevio.api.free.algorithm.internal;

import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.PersistenceStructureBatchSet;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.algorithm.batchset.BatchSetCancelledException;
import com.zalvevio.api.free.algorithm.batchset.NullBatchSetCallback;
import com.zalvevio.api.free.algorithm.batchset.UnexpectedBatchSetCancelledException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.components.MultiSelectStep;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AlgoInputProviderTools {

	/**
	 * Returns null when the batches cannot be loaded or there are none, and an empty array when
	 * the first batch holds no objects.
	 */
	public static ClcObject[] getBatchPrototypeObjects(MultiSelectStep multiSelectStep) {
		PersistenceStructureBatchSet batches;
		try {
			batches = multiSelectStep.getBatches(NullBatchSetCallback.NULL_INSTANCE);
		} catch (BatchSetCancelledException e) {
			// with the null callback, we simply will not be cancelled
			throw new UnexpectedBatchSetCancelledException(e);
		} catch (PersistenceException e) {
			// A persistence failure is reported the same way as having no batches, by returning
			// null.
			return null;
		}
		Iterator<PersistenceStructureBatchSet.PersistenceStructureBatch> batchIterator = batches.iterator();
		// Only the first batch is read; any later batches are ignored, since their objects serve
		// just as prototypes here.
		if (batchIterator.hasNext()) {
			PersistenceStructureBatchSet.PersistenceStructureBatch firstBatch = batchIterator.next();
			KnownEndIteratorProvider<? extends ClcObject> iteratorProvider =
					firstBatch.getClcObjectIteratorProvider();
			List<ClcObject> resList = new ArrayList<ClcObject>();
			// Drains the whole iterator into a list first, since the array size is only known
			// after all objects are read.
			KnownEndIterator<? extends ClcObject> objectsIterator = iteratorProvider.iterator();
			while (objectsIterator.hasNext()) {
				resList.add(objectsIterator.next());
			}
			return resList.toArray(new ClcObject[resList.size()]);
		} else {
			return null;
		}
	}

}
