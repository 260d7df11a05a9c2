/*
 * Turns a selection of folders and single objects into a batch set. Each direct child of a
 * selected folder, and each selected non-folder object, becomes one candidate batch named after
 * it. The restrictor decides what goes into each batch, and batches left empty are dropped.
 */
package com.zalvevio.api.free.algorithm;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.algorithm.PersistenceStructureBatchSet;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.free.algorithm.batchset.BatchSetCallback;
import com.zalvevio.api.free.algorithm.batchset.BatchSetCancelledException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.project.FolderObject;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

public class BatchSetCreator {

  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, BatchSetCreator.class);

  public static PersistenceStructureBatchSet createBatchSet(List<ClcObject> folderOrElements, MultiSelectRestrictor restrictor, BatchSetCallback batchSetCallback) throws PersistenceException, BatchSetCancelledException {
    Edt.assertOff(); // cannot create batches from EDT
    PersistenceStructureBatchSet ret = new PersistenceStructureBatchSet();
    for (ClcObject clcObject : folderOrElements) {
      // Lets the callback abort between items. Cancellation comes out of this method as
      // BatchSetCancelledException, and the loop runs again for each selected object and for each
      // child.
      batchSetCallback.checkStop();
      Iterator<PersistenceStructure> iter;
      // Example: one folder holding three items plus one loose object selected next to it gives up
      // to four batches, one for each item and one for the object.
      if (clcObject instanceof FolderObject) {
        iter = ((FolderObject) clcObject).getPersistenceContainer().list();
      } else {
        iter = Collections.<PersistenceStructure>singletonList(clcObject).iterator();
      }
      while (iter.hasNext()) {
        batchSetCallback.checkStop();
        PersistenceStructure ps = iter.next();
        // The batch is added before its content is known, so any path that adds nothing has to be
        // undone by the removal below.
        final PersistenceStructureBatchSet.PersistenceStructureBatch batch = ret.createAndAddBatch(ps.getName());
        if (clcObject instanceof FolderObject) {
          FolderObject folderObject = (FolderObject) clcObject;
          batch.setBasedOnSelectedContainer(folderObject.getPersistenceContainer());
        }
        // An element forms a batch of itself only if the restrictor accepts both the structure and
        // its object, with the object checked against an empty current selection.
        if (ps instanceof PersistenceElement) {
          if (restrictor.persistenceStructureSelected(ps)) {
            ClcObject obj = ps.getObject();
            if (obj != null && restrictor.canAddObject(new ClcObject[0], obj)) {
              batch.addToBatch(ps);
            }
          }
        } else if (ps instanceof PersistenceContainer) {
          ClcObject object = null;
          try {
            object = ps.getObject();
          } catch (PersistenceExceptionUnchecked e) {
            LOGGER.error("", e);
          }
          if (object != null && restrictor.persistenceStructureSelected(object) && restrictor.canAddObject(new ClcObject[0], object)) {
            batch.addToBatch(ps);
          } else if (!PersistenceUtil.isRecycled(ps)) {
            final List<ClcObject> objectsUsedForBatchCreation = new ArrayList<>();
            Iterator<PersistenceStructure> iterator = ((PersistenceContainer) ps).list();
            while (iterator.hasNext()) {
              PersistenceStructure next = iterator.next();
              try {
                object = next.getObject();
              } catch (PersistenceExceptionUnchecked persistenceExceptionUnchecked) {
                // Children that fail to load are skipped. Failures whose cause is
                // ClassNotFoundException are logged at info, and others at error.
                if (persistenceExceptionUnchecked.getCause() instanceof ClassNotFoundException) {
                  LOGGER.info("Skipping element from missing plugin", persistenceExceptionUnchecked);
                } else {
                  LOGGER.error("", persistenceExceptionUnchecked);
                }
                continue;
              }
              // A fresh snapshot is taken for each child, so canAddObject sees the objects already
              // accepted into this batch and can refuse on count or mix.
              final ClcObject[] curObjs = objectsUsedForBatchCreation.toArray(new ClcObject[objectsUsedForBatchCreation.size()]);
              if (object != null && next instanceof PersistenceElement && restrictor.persistenceStructureSelected(next) && restrictor.canAddObject(curObjs, object)) {
                objectsUsedForBatchCreation.add(object);
                batch.addToBatch(next);
              }
            }
          }
        }
        // Because of this removal, the result can hold fewer batches than items listed, or none at
        // all.
        if (batch.isEmpty()) {
          ret.removeBatch(batch);
        }
      }
    }
    return ret;
  }
}
