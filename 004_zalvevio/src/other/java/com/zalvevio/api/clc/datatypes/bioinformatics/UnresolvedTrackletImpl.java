/*
 * Gives each chromosome of a genome its own view of an unresolved track, as a tracklet that holds
 * only that track and chromosome and carries no data. The static factory builds one such tracklet
 * per chromosome and returns them keyed by chromosome. A tracklet can still create a track session
 * through UnresolvedTrackSessionImpl, and its cursor is empty from the start. Listener and usage
 * calls are accepted and do nothing. Nearly all other ClcObject and persistence methods throw
 * UnsupportedOperationException, so callers must not treat a tracklet as a stored object.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceListener;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.free.datatypes.AttributeInfo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListener;
import com.zalvevio.api.free.datatypes.ClcObjectLockOwner;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.UnresolvedTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.UnresolvedTracklet;
import com.zalvevio.api.free.datatypes.framework.history.History;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.swing.Icon;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

public class UnresolvedTrackletImpl implements UnresolvedTracklet {
        /**
         * Both fields are assigned only in the constructor and never changed afterwards, so equals
         * and hashCode stay stable while a tracklet sits in a HashMap or HashSet.
         */
        private UnresolvedTrack track;
        private Chromosome chromosome;

        /**
         * Callers get one tracklet per chromosome that the genome's iterator yields, all sharing
         * the same track. An empty genome gives an empty map.
         */
        public static Map<Chromosome, UnresolvedTracklet> createTrackletsForGenome(UnresolvedTrack track, Genome genome) {
            Map<Chromosome, UnresolvedTracklet> map = new HashMap<Chromosome, UnresolvedTracklet>();
            for (Chromosome chromosome : genome) {
                // HashMap.put replaces any earlier entry for an equal key. If the genome yields
                // two chromosomes that are equal to each other, only the tracklet built last stays
                // in the map.
                map.put(chromosome, new UnresolvedTrackletImpl(track, chromosome));
            }
            return map;
        }

        /**
         * The constructor is private, so the factory above is the only way code outside this class
         * can get an instance. That fixes how track and chromosome are paired.
         */
        private UnresolvedTrackletImpl(UnresolvedTrack track, Chromosome chromosome) {
            super();
            this.track = track;
            this.chromosome = chromosome;
        }

        @Override
        public Chromosome getChromosome() {
            return chromosome;
        }

        public TrackSession<?> createTrackSession(Executor executor, final Granularity granularity) {

            // Each call builds a new session from this tracklet, the granularity and the executor,
            // so separate callers never share session state through the tracklet.
            return new UnresolvedTrackSessionImpl(this, granularity, executor);
        }

        @Override
        public TrackCursor<Object> getCursor() {
            // A new cursor is made on every call, and it holds no state. hasNext is false from the
            // first call, so a normal hasNext/next loop ends at once without reading anything.
            return new TrackCursor<Object>() {
                @Override
                public boolean hasNext() {
                    return false;
                }

                @Override
                public TrackItem<Object> next() {
                    // This is reached only if a caller skips the hasNext check, and the caller
                    // then gets null instead of a NoSuchElementException.
                    return null;
                }

                @Override
                public void close() {
                }
            };
        }

        public String getClassKey() {
            // The key is a fixed literal and not getClass().getName(), so it stays the same even
            // if this class is renamed or moved to another package.
            return "com.zalvevio.datatypes.bioinformatics.gis.track.UnresolvedTrackletImpl";
        }

        @Override
        public UnresolvedTrack getTrack() {
            return track;
        }

        /**
         * Listeners are dropped without being stored, so nothing is ever notified. This differs
         * from getListeners and fireEvent, which throw.
         */
        public void addListener(ObjectListener listener) {

        }

        public void removeListener(ObjectListener listener) {

        }

        public void removeAllListeners() {

        }

        /**
         * Like the ObjectListener methods above, these accept a listener and keep nothing, so
         * getClcObjectListeners is never able to return what was added here.
         */
        public void addClcObjectListener(ClcObjectListener listener) {

        }

        public void removeClcObjectListener(ClcObjectListener listener) {

        }

        public void removeAllClcObjectListeners() {

        }

        /**
         * The usage calls do nothing, so there is no count to balance. getUsage and getRootUsage
         * throw instead of reporting a count.
         */
        public void increaseUsage() {

        }

        public void decreaseUsage() {

        }

        /**
         * Equality for Tracklets is defined by equality of underlying track ids and
         * chromosomes.
         */
        @Override
        public final boolean equals(Object o) {
            // A shortcut for the same instance. The checks below would also return true here, but
            // they would first have to dereference the track id and the chromosome.
            if (o == this) {
                return true;
            }
            if (o == null) {
                return false;
            }
            // The check compares getClass() exactly rather than using instanceof, so a tracklet
            // never equals another Tracklet implementation, even when that one has the same track
            // id and chromosome.
            if (!getClass().equals(o.getClass())) {
                return false;
            }
            // The cast cannot fail because the class check above passed. A null track, or a track
            // whose id is null, makes this line throw NullPointerException.
            if (!this.getTrack().getId().equals(((Tracklet) o).getTrack().getId())) {
                return false;
            }
            // Chromosomes are compared with their own equals. A null chromosome here throws
            // NullPointerException, and it throws in hashCode as well.
            if (!this.getChromosome().equals(((Tracklet) o).getChromosome())) {
                return false;
            }

            return true;
        }

        @Override
        public final int hashCode() {

            final int PRIME = 31;
            int result = 1;
            // Starting from 1, this gives 31 plus the hash of the track id. For example, an id
            // hash of 5 gives 36.
            result = PRIME * result + getTrack().getId().hashCode();
            // The chromosome hash is added without being multiplied by the prime. Continuing the
            // example, a chromosome hash of 7 gives 43. Overflow wraps silently in int arithmetic,
            // and equal tracklets still get equal hashes.
            result = result + getChromosome().hashCode();

            return result;
        }

        @Override
        public int getLength() {
            // The tracklet keeps no length of its own, so any caller that needs the chromosome's
            // length must get it from the chromosome instead.
            throw new UnsupportedOperationException();
        }

        public void setId(String id) {
            // From here on, the ClcObject identity, naming, history and dirty-state methods all
            // throw. A tracklet is made only by the factory and is never renamed or given an id.
            throw new UnsupportedOperationException();
        }

        public int getSaveCount() {
            throw new UnsupportedOperationException();
        }

        public void incrementSaveCount() {
            throw new UnsupportedOperationException();
        }

        public void setCreationVersion(long id) {
            throw new UnsupportedOperationException();
        }

        public String getName() {
            throw new UnsupportedOperationException();
        }

        public String getTypeName() {
            throw new UnsupportedOperationException();
        }

        public String getSizeDescription() {
            // This is the one metadata getter that returns null instead of throwing, so code that
            // shows size descriptions has to accept a null result.
            return null;
        }

        public String getDescription() {
            throw new UnsupportedOperationException();
        }

        public void setDescription(String description) {
            throw new UnsupportedOperationException();
        }

        public void setName(String name) {
            throw new UnsupportedOperationException();
        }

        public void addHistory(HistoryEntry entry) {
            throw new UnsupportedOperationException();
        }

        public History getHistory() {
            throw new UnsupportedOperationException();
        }

        public void clearHistory() {
            throw new UnsupportedOperationException();
        }

        public void setDirty(boolean dirty) {
            throw new UnsupportedOperationException();
        }

        public boolean isDirty() {
            throw new UnsupportedOperationException();
        }

        public boolean save() throws PersistenceException {
            // Both save overloads throw before any persistence happens. The PersistenceException
            // they declare is never raised from here.
            throw new UnsupportedOperationException();
        }

        public boolean save(Activity activity) throws PersistenceException {
            throw new UnsupportedOperationException();
        }

        public int getUsage() {
            throw new UnsupportedOperationException();
        }

        public int getRootUsage() {
            throw new UnsupportedOperationException();
        }

        public ClcObject createObject() {
            throw new UnsupportedOperationException();
        }

        public UndoManager getUndoManager() {
            // The undo, annotation, event-block and permission methods below all throw. Any
            // attempt to record edits or attach data to a tracklet fails at once.
            throw new UnsupportedOperationException();
        }

        public UndoableEditSupport getUndoSupport() {
            throw new UnsupportedOperationException();
        }

        public void addAnnotation(Object key, Object value) {
            throw new UnsupportedOperationException();
        }

        public boolean hasAnnotation(Object key) {
            throw new UnsupportedOperationException();
        }

        public Object getAnnotation(Object key) {
            throw new UnsupportedOperationException();
        }

        public void addTransientAnnotation(Object key, Object value) {
            throw new UnsupportedOperationException();
        }

        public boolean hasTransientAnnotation(Object key) {
            throw new UnsupportedOperationException();
        }

        public Object getTransientAnnotation(Object key) {
            throw new UnsupportedOperationException();
        }

        public void removeTransientAnnotation(Object key) {
            throw new UnsupportedOperationException();
        }

        public void removeAnnotation(Object key) {
            throw new UnsupportedOperationException();
        }

        public long getCreationVersion() {
            throw new UnsupportedOperationException();
        }

        public NoRemovalIterator<Object> getAnnotationKeyIterator() {
            throw new UnsupportedOperationException();
        }

        public NoRemovalIterator<Object> getAnnotationValueIterator() {
            throw new UnsupportedOperationException();
        }

        public void postEdit(UndoableEdit edit) {
            throw new UnsupportedOperationException();
        }

        public void setUndoLimit(int size) {
            throw new UnsupportedOperationException();
        }

        public void startNoUndoBlock() {
            throw new UnsupportedOperationException();
        }

        public void endNoUndoBlock() {
            throw new UnsupportedOperationException();
        }

        public void startUndoBlock(String type) {
            throw new UnsupportedOperationException();
        }

        public void endUndoBlock() {
            throw new UnsupportedOperationException();
        }

        public void startUndoAndEventBlock(String type) {
            throw new UnsupportedOperationException();
        }

        public void endUndoAndEventBlock() {
            throw new UnsupportedOperationException();
        }

        public void startNoChildHistoriesBlock() {
            throw new UnsupportedOperationException();
        }

        public void endNoChildHistoriesBlock() {
            throw new UnsupportedOperationException();
        }

        public boolean acceptsChildHistories() {
            throw new UnsupportedOperationException();
        }

        public void startEventBlock() {
            throw new UnsupportedOperationException();
        }

        public boolean isInEventBlock() {
            throw new UnsupportedOperationException();
        }

        public void endEventBlock() {
            throw new UnsupportedOperationException();
        }

        public List<PermissionController> getPermissionControllers() {
            throw new UnsupportedOperationException();
        }

        public void addPermissionController(PermissionController controller) {
            throw new UnsupportedOperationException();
        }

        public boolean removePermissionController(PermissionController controller) {
            throw new UnsupportedOperationException();
        }

        public ObjectListener[] getListeners() {
            // Even though addListener quietly accepts listeners, reading them back or firing an
            // event throws.
            throw new UnsupportedOperationException();
        }

        public void fireEvent(ObjectEvent event) {
            throw new UnsupportedOperationException();
        }

        public ClcObjectLockOwner getOwner() {
            throw new UnsupportedOperationException();
        }

        public boolean requestLock(ClcObjectLockOwner owner) {
            // Locking is not possible, so requestLock, unlock and getOwner throw instead of
            // returning false or null.
            throw new UnsupportedOperationException();
        }

        public boolean unlock() {
            throw new UnsupportedOperationException();
        }

        public boolean shouldUndo() {
            throw new UnsupportedOperationException();
        }

        public ClcObjectListener[] getClcObjectListeners() {
            throw new UnsupportedOperationException();
        }

        public void synchronizeSaveCount(ClcObjectHolder holderData) {
            throw new UnsupportedOperationException();
        }

        public void insertAttributeInfo(AttributeInfo info) {
            throw new UnsupportedOperationException();
        }

        public AttributeInfo getAttributeInfo(String key) {
            throw new UnsupportedOperationException();
        }

        public void removeAttributeInfo(String key, boolean causesUndoBlock) {
            throw new UnsupportedOperationException();
        }

        public AttributeInfo[] getAttributeInfo() {
            throw new UnsupportedOperationException();
        }

        public boolean hasCustomAttributes() {
            throw new UnsupportedOperationException();
        }

        public boolean sameContentsAs(Object obj) {
            throw new UnsupportedOperationException();
        }

        public String getId() {
            throw new UnsupportedOperationException();
        }

        public String getLocalId() {
            throw new UnsupportedOperationException();
        }

        public ClcObject getContainerObject() {
            throw new UnsupportedOperationException();
        }

        public void addListener(PersistenceListener listener) {
            // This overload takes a PersistenceListener and throws, while the ObjectListener
            // overload above does nothing. Which of the two runs depends on the static type of the
            // argument.
            throw new UnsupportedOperationException();
        }

        public void removeListener(PersistenceListener listener) {
            throw new UnsupportedOperationException();
        }

        public PersistenceContainer getParent() {
            // The tracklet has no place in a persistence tree, so parent, model, holder and
            // contained-object lookups all throw.
            throw new UnsupportedOperationException();
        }

        public PersistenceModel getPersistenceModel() {
            throw new UnsupportedOperationException();
        }

        public ClcObject getObject() {
            throw new UnsupportedOperationException();
        }

        public Class<?> getType() {
            throw new UnsupportedOperationException();
        }

        public void setParent(PersistenceContainer newParent) {
            throw new UnsupportedOperationException();
        }

        public Icon getIcon() {
            throw new UnsupportedOperationException();
        }

        public ClcObjectHolder getObjectHolder() {
            throw new UnsupportedOperationException();
        }

        public void setObjectHolder(ClcObjectHolder definition) {
            throw new UnsupportedOperationException();
        }

        public List<ClcObject> getContainedObjects() {
            throw new UnsupportedOperationException();
        }

        public ClcObject getContainedObjectById(String objectId) {
            throw new UnsupportedOperationException();
        }

        public void setContainerObject(ClcObject containerObject) {
            throw new UnsupportedOperationException();
        }
        public void reestablishContainerObject(ClcObject containerObject) {
            // Like setContainerObject, this throws, so a tracklet can never be attached to a
            // container object.
            throw new UnsupportedOperationException();
        }
    }
