/*
 * Base for tracklets whose data lives in a separate ClcObject. That object is either owned and
 * stored with the tracklet, or referenced by an id path and loaded lazily from the track's
 * persistence model. A null idPath marks the owned case, and that one test decides how copying,
 * contained objects, content comparison and serialization behave. A failed lookup is remembered,
 * so later accesses throw at once without querying persistence again.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.data.bioinformatics.gis.track.AbstractClcObjectTrackletValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

abstract class AbstractClcObjectTracklet<I> extends AbstractTracklet<I> implements Tracklet<I> {

   private static final long serialVersionUID = 1L;
   private ClcObject object;
   /**
    * Transient, so a deserialized tracklet tries the lookup again.
    */
   private transient PersistenceException notFoundException = null;
   private String[] idPath;

   AbstractClcObjectTracklet(Chromosome c, ClcObject obj, boolean storeInPersistence) {
      super(c);
      this.object = obj;
      if (storeInPersistence) {
         // Owned case: the tracklet registers as the object's container and no id path is kept.
         obj.getObjectHolder().setContainerObject(this, obj, false);
      } else {
         // Referenced case: only the path is serialized, although the object passed in stays
         // cached in memory for now.
         idPath = ClcObjectTools.getArrayIdPath(obj);
      }
   }

   @Override
   public void copyFields(AbstractClcObject newObject) {
      super.copyFields(newObject);
      AbstractClcObjectTracklet<I> tracklet = (AbstractClcObjectTracklet<I>)newObject;
      if (idPath == null) {
         // Owned case: the copy gets its own new object from createObject, registered to the copy,
         // so the two tracklets never share an owned object.
         tracklet.object = object.createObject();
         tracklet.object.getObjectHolder().setContainerObject(tracklet, tracklet.object, false);
      } else {
         tracklet.idPath = idPath;
         // Referenced case: the copy shares the path and the cached object.
         tracklet.object = object;
      }
   }

   @Override
   public List<ClcObject> getContainedObjects() {
      if (idPath == null) {
         // Only an owned object counts as contained; a referenced one belongs elsewhere.
         return Collections.singletonList(object);
      } else {
         return Collections.emptyList();
      }
   }

   @Override
   protected boolean sameContentsAsInner(AbstractClcObject obj) {
      AbstractClcObjectTracklet<I> tracklet = (AbstractClcObjectTracklet<I>)obj;
      if (!super.sameContentsAsInner(obj)) {
         return false;
      }
      // Arrays.equals treats two null paths as equal, so two owned tracklets pass this check.
      if (!Arrays.equals(idPath, tracklet.idPath)) {
         return false;
      }
      // Object contents are compared only in the owned case; for referenced tracklets, equal paths
      // are enough.
      if (idPath == null && !object.sameContentsAs(tracklet.object)) {
         return false;
      }
      return true;

   }

   protected final ClcObject getReferencedObject() {
      if (notFoundException != null) {
         throw TrackDataAccessException.notFoundInPersistence(notFoundException);
      }
      try {
         // The object is null after deserializing a referenced tracklet, because only the path was
         // written; it is fetched once and then cached.
         if (object == null) {
            object = ClcObjectTools.fetchDeep(idPath, getTrack().getPersistenceModel());
         }
         return object;
      } catch (PersistenceException x) {
         // The failure is stored so the check at the top rethrows it on later calls.
         notFoundException = x;
         throw TrackDataAccessException.notFoundInPersistence(x);
      }
   }

   // -------------------------------------
   // --- Stuff for java serialization ----
   // -------------------------------------

   /**
    * Needed for java deserialization (only)
    */
   AbstractClcObjectTracklet() {
      super();
   }

   protected final void restoreStateAbstractClcObjectTracklet(AbstractClcObjectTrackletValue value) {
      super.restoreStateAbstractTracklet(value);
      this.idPath = value.idPath;
      // Only an owned tracklet has its object in the value; a referenced one loads it on first
      // access.
      if (idPath == null) {
         object = (ClcObject)value.clcObject;
      }
      // Runs after idPath and object are set, since which objects are contained depends on them.
      super.initializeContainedObjects();
   }

   protected final void writeReplaceAbstractClcObjectTracklet(AbstractClcObjectTrackletValue value)
           throws ObjectStreamException {
      super.writeReplaceAbstractTracklet(value);
      value.idPath = idPath;
      if (idPath == null) {
         value.clcObject = object;
      }
   }
}
