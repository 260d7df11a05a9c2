package com.zalvevio.api.free.gui.components.metadata;

import com.zalvevio.api.base.algorithm.PersistenceStructureBatchSet;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.algorithm.batchset.BatchSetCallback;
import com.zalvevio.api.free.algorithm.batchset.BatchSetCancelledException;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collection;
import java.util.List;

public class MetadataAssociatedObjectsBatchSetCreator {
	
	/**
	 * Convert {@link MetadataAssociatedObjects} to {@link PersistenceStructureBatchSet}.
	 * Each row becomes one batch.
	 * @param metadataAssociatedObjects the rows and their objects
	 * @return a batch set with one batch per row
	 */
	public static PersistenceStructureBatchSet toPersistenceStructureBatchSet(MetadataAssociatedObjects metadataAssociatedObjects){
		PersistenceStructureBatchSet batchSet = new PersistenceStructureBatchSet();
		List<? extends MetadataAssociatedObjects.Row> rows = metadataAssociatedObjects.getRows();
		for(MetadataAssociatedObjects.Row row: rows){
			String batchName = "Row " + row.getRowId();
			PersistenceStructureBatchSet.PersistenceStructureBatch batch = batchSet.createAndAddBatch(batchName);
			Collection<? extends ClcObject> objects = row.getObjects();
			for(ClcObject object: objects){
				batch.addToBatch(object);
			}
		}
		return batchSet;
	}
	
	public interface MetadataAssociatedObjectsSource {
		MetadataAssociatedObjects determineMetadataAssociatedObjectsSource(MetadataAssociatedObjectsCallback callback) throws PersistenceException, MetadataAssociatedObjectsCancelledException;
	}
	
	/**
	 * Asks the given source for {@link MetadataAssociatedObjects} and returns the associated {@link PersistenceStructureBatchSet}.
	 * @param metadataAssociatedObjectsSource the source to ask
	 * @param callback used to check whether the user has cancelled
	 * @return the batch set built from the source's rows
	 * @throws PersistenceException
	 * @throws BatchSetCancelledException if the user cancelled
	 */
	public static PersistenceStructureBatchSet createPersistenceStructureBatchSet(MetadataAssociatedObjectsSource metadataAssociatedObjectsSource, BatchSetCallback callback) throws PersistenceException, BatchSetCancelledException {
		MetadataAssociatedObjects metadataAssociatedObjects;
		try {
			metadataAssociatedObjects = metadataAssociatedObjectsSource.determineMetadataAssociatedObjectsSource(new BatchSetCallbackAsMetadataAssociatedObjectsCallback(callback));
		} catch (MetadataAssociatedObjectsCancelledException e) {
			throw new BatchSetCancelledException();
		}
		return toPersistenceStructureBatchSet(metadataAssociatedObjects);
	}
	
	private static class BatchSetCallbackAsMetadataAssociatedObjectsCallback implements MetadataAssociatedObjectsCallback {
		
		private final BatchSetCallback callback;
		
		public BatchSetCallbackAsMetadataAssociatedObjectsCallback(BatchSetCallback callback) {
			this.callback = callback;
		}
		
		@Override
		public void checkStop() throws MetadataAssociatedObjectsCancelledException {
			try {
				callback.checkStop();
			} catch (BatchSetCancelledException e) {
				throw new MetadataAssociatedObjectsCancelledException();
			}
		}
	}
}
