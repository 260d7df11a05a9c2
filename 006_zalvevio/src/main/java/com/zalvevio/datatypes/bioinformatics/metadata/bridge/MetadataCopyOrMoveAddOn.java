/*
 * After a persistence copy or move, repoints metadata associations for every metadata table that
 * took part. For each such table it searches every persistence model for objects associated with
 * the old table. Objects copied to the destination have their old association replaced by one to
 * the new table. Objects only in the source are left as they are. Objects outside the operation
 * gain a new-table association only for the COPY_OR_MOVE operation type. Search indexes are waited
 * on first, progress is reported per table, and any failure is rethrown as a single user-facing
 * add-on exception.
 */
package com.zalvevio.datatypes.bioinformatics.metadata.bridge;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.SearchResult;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.base.metadata.MetadataAssociationSearchTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociations;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.persistence.fulltextsearch.LuceneEnabled;
import com.zalvevio.api.clc.persistence.operation.PersistenceCopyOrMoveOperation;
import com.zalvevio.api.clc.persistence.operation.PersistenceOperationAddOn;
import com.zalvevio.api.clc.persistence.operation.PersistenceOperationAddOnException;
import com.zalvevio.api.clc.persistence.operation.PersistenceOperationAddOnUserException;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collection;
import java.util.Iterator;

import org.slf4j.Logger;

/**
 * Add-on to ensure that objects remain correctly associated with metadata tables after a copy/move operation. For
 * example, if a metadata table is copied together with some of its associated objects, the copied objects would
 * still refer to the original table. The associations of the objects referring to a copied or moved table are
 * therefore updated to point to the new table.
 */
public class MetadataCopyOrMoveAddOn implements PersistenceOperationAddOn {
  
  /**
   * Shared instance; the class keeps no per-operation state, so one instance serves every
   * operation.
   */
  public static final MetadataCopyOrMoveAddOn INSTANCE = new MetadataCopyOrMoveAddOn();
  
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, MetadataCopyOrMoveAddOn.class);
  
  @Override
  public void onCopyOrMove(PersistenceCopyOrMoveOperation operation) throws PersistenceOperationAddOnException {
    // Any exception, checked or runtime, is wrapped so the operation gets one
    // PersistenceOperationAddOnUserException carrying both a short and a user-readable message.
    try {
      doOnCopyOrMove(operation);
    } catch (Exception e) {
      throw new PersistenceOperationAddOnUserException("Could not set associations for metadata table",
                                                       "Unable to set associations for the copied metadata table. "
                                                           + "Some elements might not be associated with the correct "
                                                           + "metadata table", e);
    }
  }
  
  private void doOnCopyOrMove(PersistenceCopyOrMoveOperation operation) throws PersistenceException {
    
    // Operation ids are grouped by type name, so tables are found by the implementation class
    // name.
    final String metadataTableKey = MetadataTableObjectImpl.class.getName();
    Collection<String> sourceMetadataTableIds = operation.getOldIdsOfType(metadataTableKey); // copied or moved tables
    // When no metadata table is involved, this returns before waiting on any index.
    if (sourceMetadataTableIds.isEmpty()) {
      return;
    }
    
    // The association search below goes through the models' property search, so pending index work
    // is waited on first. Failures there are only logged.
    waitForIndexing();
    
    Collection<String> sourceIds = operation.getAllOldIds(); // all copied or moved elements
    Collection<String> destinationIds = operation.getAllNewIds(); // where they are copied/moved to
    PersistenceCopyOrMoveOperation.OperationType operationType = operation.getOperationType();
    int tablesFixed = 0;
    
    final Activity activity = operation.getActivity();
    for (String sourceMetadataTableId : sourceMetadataTableIds) {
      final String query = MetadataAssociationSearchTools.createSearchExpressionForTable(sourceMetadataTableId);
      // The destination table id comes from the operation's old-to-new id mapping for that table.
      final String destinationMetadataTableId = operation.getNewId(sourceMetadataTableId);
      final MetadataTableReference sourceTableReference = MetadataTableReference.fromObjectId(sourceMetadataTableId);
      final MetadataTableReference destTableReference = MetadataTableReference.fromObjectId(destinationMetadataTableId);
      
      // Loop through all persistence models and find all references
      final Iterator<PersistenceStructure> pmIt = PersistenceModelManager.getInstance().list();
      while (pmIt.hasNext()) {
        final PersistenceStructure ps = pmIt.next();
        if (ps instanceof PersistenceModel) {
          PersistenceModel model = (PersistenceModel) ps;
          // Asks for all hits, from offset 0 up to Integer.MAX_VALUE, of objects associated with
          // the source table in this model.
          Iterator<SearchResult> it = model.searchForProperties(query, 0, Integer.MAX_VALUE);
          while (it.hasNext()) {
            final SearchResult res = it.next();
            final String objectId = res.id;
  
            // A hit that is a destination copy has its source-table association replaced. A hit
            // that is an original source object keeps pointing at the source table.
            if (destinationIds.contains(objectId)) {
              // A is in destinationIds (copied to destination)
              updateMetadataReference(objectId, model, sourceTableReference, destTableReference, true);
            } else if (sourceIds.contains(objectId)) {
              // leave this one unchanged (A')
            } else {
              // objects outside the operation that refer to the source table
              switch (operationType) {
                case COPY_OR_MOVE:
                // Objects outside the operation are updated without replace, so they keep their
                // source-table association and also gain one to the destination table.
                updateMetadataReference(objectId, model, sourceTableReference, destTableReference, false);
                break;
                default:
                // leave it unchanged
              }
            }
          }
        }
      }
      // Progress counts finished tables, so with four tables it reads 2 of 4 after the second loop
      // iteration.
      tablesFixed++;
      activity.setProgress(tablesFixed, sourceMetadataTableIds.size());
    }
    
  }
  
  /**
   * Only structures that implement LuceneEnabled are waited on. A failure for one is logged at
   * info level and the loop moves on to the remaining ones.
   */
  private void waitForIndexing() throws PersistenceException {
    final Iterator<PersistenceStructure> pmIt = PersistenceModelManager.getInstance().list();
    while (pmIt.hasNext()) {
      final PersistenceStructure ps = pmIt.next();
      if (ps instanceof LuceneEnabled) {
        try {
          ((LuceneEnabled) ps).waitForIndexThreadsToFinish();
        } catch (PersistenceException e) {
          LOGGER.info("", e);
        }
      }
    }
  }
  
  private void updateMetadataReference(String objectId, PersistenceModel model, MetadataTableReference sourceTableReference,
                                       MetadataTableReference destTableReference, boolean replace) throws PersistenceException {
    final MetadataBridge metadataBridge = MetadataBridge.instance();
    // Search hits for objects that no longer exist in the model are skipped silently.
    if (model.exists(objectId)) {
      final ClcObject object = model.fetch(objectId).getObject();
      
      // The usage count is raised before the associations are edited and saved, and lowered again
      // after save.
      object.increaseUsage();
      final MetadataAssociations orgAssociations = metadataBridge.associationsFor(object);
      final MetadataAssociation sourceAssociation = orgAssociations.findFor(sourceTableReference);
      // The new association keeps the source association's row id and role and changes only the
      // table, so the object maps to the same row in the copied table.
      final MetadataAssociation newAssociation = MetadataAssociation.newInstance(
          MetadataRowReference.newInstance(destTableReference, sourceAssociation.rowId()), sourceAssociation.role());
      
      // With replace, the source-table association is removed first, leaving only the new one;
      // without it, both associations stay on the object.
      if (replace) {
        metadataBridge.dissociate(object, sourceTableReference);
      }
      metadataBridge.associate(object, newAssociation);
      object.save();
      object.decreaseUsage();
    }
  }
}
