/*
 * Finds the objects associated with one row of a metadata table and reads the system property that
 * turns result metadata off. The row search turns the row index into a row reference and builds a
 * search expression from it. It then pages through the persistence model in batches of 1000,
 * running each batch through the persistence invoker, and keeps only the structures that hold a
 * ClcObject.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.clc.base.metadata.MetadataAssociationSearchTools;
import com.zalvevio.api.clc.base.workflow.persistence.WorkflowPersistenceInvoker;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ResultMetadataUtils {

  /*
     Searches in batches for the structures associated with the given row and
     collects the objects held by them.
   */
  public static Collection<ClcObject> getAssociatedObjectsInRow(MetadataTableObject metadataTableObject,
                                                                MetadataTableReference tableReference,
                                                                MetadataTableModel tableModel,
                                                                int row,
                                                                PersistenceModel pm,
                                                                WorkflowPersistenceInvoker persistenceInvoker) throws PersistenceException {
    // The view index is mapped to the table model's row id; the id and the table reference
    // together identify the row for the association search.
    long rowId = tableModel.toRowId(row);
    MetadataRowReference rowRef = MetadataRowReference.newInstance(tableReference,
                                                                   rowId);
    String query = MetadataAssociationSearchTools.createSearchExpressionForRow(rowRef);

    int offset = 0;
    final int max = 1000;
    Collection<ClcObject> result = new ArrayList<>();
    int countInThisBatch;
    do {
      // Copied into an effectively final local so the lambda captures this batch's offset rather
      // than the changing loop variable.
      int curOffset = offset;
      // Each batch is passed to the invoker as a lambda, and the invoker returns the list that
      // search built.
      List<PersistenceStructure> pss =
        persistenceInvoker.withPersistenceDo(() -> search(pm, query, curOffset, max));
      
      for(PersistenceStructure ps : pss) {
        // Structures that do not hold a ClcObject are skipped but still count toward the batch
        // size, so the next offset stays in step with the search results.
        if(ps instanceof ClcObjectHolder) {

          ClcObject object = ((ClcObjectHolder)ps).getClcObject();
          result.add(object);
        }
      }
      // A full batch means more may follow, and a shorter one ends the loop. For example, 2500
      // matches give batches of 1000, 1000 and 500 at offsets 0, 1000 and 2000. Exactly 1000
      // matches need a second search at offset 1000, which returns nothing.
      countInThisBatch = pss.size();
      offset += countInThisBatch;
    } while(countInThisBatch == max);

    return result;
  }

  /**
   * Drains the model's iterator into a list, so the batch can be counted and used after the
   * persistence call has returned.
   */
  private static List<PersistenceStructure> search(PersistenceModel pm, String query, int offset, int max) throws PersistenceException {
    List<PersistenceStructure> result = new ArrayList<>();
    Iterator<PersistenceStructure> it = pm.search(query,
                                                  offset,
                                                  max);
    while(it.hasNext()) {
      PersistenceStructure ps = it.next();
      result.add(ps);
    }
    return result;
  }
  /**
   * True only when the disable.result.metadata property equals true, ignoring case. An unset
   * property or any other value gives false.
   */
  public static boolean isDisableResultMetadata() {
    String disableResultMetadataValue = System.getProperty("disable.result.metadata");
    return Boolean.valueOf(disableResultMetadataValue);
  }

}
