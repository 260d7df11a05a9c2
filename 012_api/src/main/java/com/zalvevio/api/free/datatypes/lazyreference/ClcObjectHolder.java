/*
 * Wraps a ClcObject with its metadata: name, description, type, subtype, save count, versions and
 * attributes. It reaches the object through a RootLazyReference, so a holder can exist without the
 * object being loaded. The object itself is fetched from UsageCache under the global id, which is
 * derived from the container object and the local id, so every change to either goes through the
 * cache's write lock to move cached entries to the new id. Type resolution caches classes in a
 * static map shared by all holders and falls back to UnknownClcFileObject when versions are newer
 * than known or no class can be found. Changing the container moves usage counts and re-roots the
 * lazy reference cache, and metadata and dirty changes are pushed to the listeners of the
 * enclosing PersistenceModel.
 */
package com.zalvevio.api.free.datatypes.lazyreference;

import com.zalvevio.api.base.icon.IconFetcher;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.IconUtils;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.persistence.model.Identified;
import com.zalvevio.api.base.persistence.model.LocallyIdentified;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceListener;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.AttributeInfo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectContainer;
import com.zalvevio.api.free.datatypes.ClcObjectTools;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.datatypes.project.UnknownClcFileObject;
import com.zalvevio.data.ResolverFactory;
import com.zalvevio.data.ResolverIF;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.slf4j.Logger;

/**
 *         <p> The type defaults to UnknownClcFileObject when we cannot directly resolve the type. Icons found for a
 *         specific type can be obtained from the IconFetcher</p>
 *
 */
public class ClcObjectHolder implements Serializable, LazyReferenceUser, PersistenceElement, LocallyIdentified {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, ClcObjectHolder.class.getSimpleName());

    private static final long serialVersionUID = 1069540505789566209L;
    private String name;
    private String id;
    private String description;
    /**
     * Root of this holder's lazy reference tree; it is the single element returned by
     * getLazyChildren and the handle passed to UsageCache when the object is fetched.
     */
    private RootLazyReference clcObject;
    /**
     * Transient, so it is null after deserialization and rebuilt on the next getLazyChildren call.
     */
    private transient List<LazyReference<?>> lazyChildren;
    private String type;
    private String subType;
    private transient long fileSize = -1;
    private transient boolean compressed;

    /**
     * Shared by every holder and keyed by class name; it caches successful lookups as well as the
     * UnknownClcFileObject fallback, so a failed lookup is not retried for that name.
     */
    private static Map<String, Class<?>> type2class = Collections.synchronizedMap(new HashMap< String, Class<?>>());

    /**
     * Serialized with the holder; getType compares it against LAST_KNOWN_VERSION to detect holders
     * written by a newer format.
     */
    private int objectVersion = 3;

    /** The currently effective object version. Holders with a higher object version are treated as
     * UnknownClcFileObject. */
    public static final int LAST_KNOWN_VERSION = 3;

    /**
     * Type version recorded when the holder was created or loaded; getType treats the type as
     * unknown when this exceeds the resolver's registered version.
     */
    private int typeVersion = 0;
    private volatile int saveCount;
    /**
     * Keyed by attribute class id; each value map is wrapped by AttributeInfo. Null until
     * getAttributeMap first creates it.
     */
    private HashMap<String, Map<String, Object>> attributeMap = null;

    /**
     * Part of the global id, so it is only changed through setContainerObject, which also updates
     * UsageCache.
     */
    private transient ClcObject containerObject = null;

    private void setContainerObject(ClcObject containerObject) {
        final String oldId = this.getId();
        // The old id is needed in the call to the cache below so
        // that entries kept under the old id are moved to the new one.
        UsageCache cache = UsageCache.getInstance();
        // The container swap and the id update happen under one write lock, so no cache reader can
        // see the new container with entries still under the old id.
        cache.acquireWriteLock();
        try {
            this.containerObject = containerObject;
            String newId = getId();
            cache.updateId(oldId, newId, this);
        } finally {
            cache.releaseWriteLock();
        }
    }

    /**
     * Used only while there is no container object; getParent otherwise returns the container's
     * parent.
     */
    private transient PersistenceContainer parent = null;
    private transient volatile boolean dirty = false;

    /**
     * A loaded object is wrapped directly: the id is mandatory, the save count is copied from the
     * object, the type is the object's runtime class name, and the type version comes from the
     * resolver, or 0 when there is no resolver or no registration.
     */
    public ClcObjectHolder(ClcObject clcObject, String id) throws PersistenceExceptionUnchecked {
        objectVersion = LAST_KNOWN_VERSION;
        if (id == null) {
            throw new IllegalArgumentException("ClcObjectHolder must be created with an id");
        }
        this.id = id;
        this.clcObject = new RootLazyReference(this, clcObject);
        // Lets the object's own lazy references use the new root reference as their parent.
        if (clcObject instanceof LazyReferenceUser) {
            this.clcObject.setAsParentOnLazyChildren((LazyReferenceUser) clcObject);
        }
        saveCount = clcObject.getSaveCount();
        type = clcObject.getClass().getName();
        ResolverIF resolver = ResolverFactory.getResolver();
        if (resolver == null) {
            typeVersion = 0;
        } else {
            Integer registeredTypeVersion = resolver.getTypeVersion(type);
            typeVersion = registeredTypeVersion == null ? 0 : registeredTypeVersion;
        }
    }

    /** This be used whenever the ClcObject is too expensive to be loaded directly into memory. Note that the usage
     * count will be 0 after this method is called.
     */
    public ClcObjectHolder(
            String id, String name,
            String description,
            String type,
            String subType,
            String rootUniqueId,
            int rootObjId,
            int saveCount) {
        // Delegates with type version 0, file size 0 and compressed false.
        this(id, name, description, type, subType, rootUniqueId, rootObjId, saveCount, 0, 0, false);
    }

    /**
     * Builds a holder without loading the object; the root reference only records rootUniqueId and
     * rootObjId for a later load.
     */
    public ClcObjectHolder(
            String id,
            String name,
            String description,
            String type, String subType,
            String rootUniqueId,
            int rootObjId,
            int saveCount,
            int typeVersion,
            long fileSize,
            boolean compressed) {
        objectVersion = LAST_KNOWN_VERSION;
        this.id = id;
        this.name = name;
        this.clcObject = new RootLazyReference(this, rootUniqueId, rootObjId);
        this.description = description;
        this.type = type;
        this.subType = subType;
        this.saveCount = saveCount;
        this.typeVersion = typeVersion;
        this.fileSize = fileSize;
        this.compressed = compressed;
    }

    /**
     * Like the two-argument constructor, but takes user-visible metadata from ref; the attribute
     * map instance is shared with ref, not copied.
     */
    public ClcObjectHolder(ClcObject clcObject, String id, ClcObjectHolder ref) throws PersistenceExceptionUnchecked {
        this(clcObject, id);
        this.subType = ref.subType;
        this.description = ref.description;
        this.name = ref.name;
        this.attributeMap = ref.attributeMap;
    }

    public void updateCache(ClcObject object) {
        clcObject.checkIn(object);
    }

    @Override
    public String getId() {
        // Global id from IdStrategy using the container and the local id; it differs from
        // getLocalId whenever a container is set.
        return IdStrategy.getId(containerObject, id);
    }

    @Override
    public String getLocalId() {
        return id;
    }

    public static String getLocalId(ClcObject container, Identified contained) {
        String containerId = container.getId();
        String containedId = contained.getId();
        return getLocalId(containerId, containedId);
    }

    /**
     * Strips the container id and one separator character from the contained id. Example:
     * container "a/b", contained "a/b/c" gives index 0, substring from 0+3+1=4, result "c".
     * indexOf matches anywhere, not only at the start; no match throws.
     */
    public static String getLocalId(String containerId, String containedId) {
        int index = containedId.indexOf(containerId);
        if (index == -1) {
            throw new IllegalArgumentException(String.format("%s is not a part of  %s", containerId, containedId));
        }
        return containedId.substring(index + containerId.length() + 1);
    }

    public void setId(final String newId) {
        // Captured before the change because the cache entries are still stored under the old
        // global id.
        final String oldGlobalId = this.getId();
        UsageCache cache = UsageCache.getInstance();
        cache.acquireWriteLock();
        try {
            id = newId;
            String newGlobalId = getId();
            cache.updateId(oldGlobalId, newGlobalId, this);
        } finally {
            cache.releaseWriteLock();
        }
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        // Only the first edit records the previous value, so after several edits
        // resetDescriptionToOriginal restores the description held before the first one.
        if (originalDescription == null) {
            originalDescription = this.description;
        }
        this.description = description;
        fireMetaData();
    }

    // Restores the description that was held before the first change recorded by setDescription.
    public void resetDescriptionToOriginal() {
    	if ( originalDescription != null ) this.description = originalDescription;
    }
    
    /**
     * Cleared by setDirty when the holder goes from dirty to clean while in use; until then it
     * keeps the pre-edit description.
     */
    private transient String originalDescription = null;

    public ClcObject getClcObject() throws PersistenceExceptionUnchecked {
        UsageCache usageCache = UsageCache.getInstance();
        // The cache returns the cached object for the global id or loads it through the root
        // reference; a null result is turned into an exception, so callers never receive null.
        ClcObject res = usageCache.getCached(getId(), clcObject);
        if (res == null) {
            throw new PersistenceExceptionUnchecked("checkOut() returned null. Id:" + id + ", type"
                    + type + ", container: " + getContainerObject());
        }
        return res;
    }

    @Override
    public List<LazyReference<?>> getLazyChildren() {
        if (lazyChildren == null) {
            // A singleton list of the root reference, so there is exactly one lazy child.
            lazyChildren = Collections.singletonList((LazyReference<?>) clcObject);
        }
        return lazyChildren;
    }

    @Override
    public LazyReference<?> getLazyReferenceParent() {
        return null;
    }

    @Override
    public void setLazyReferenceParent(LazyReference<?> lazyReferenceParent) {
        // The holder is the root of the lazy reference tree, so it has no parent;
        // getLazyReferenceParent returns null accordingly.
        throw new IllegalStateException("A ClcObjectHolder is at the root of the LazyReference hierarchy and should not have its parent set");
    }

    @Override
    public Icon getIcon() {
        // FileObject icons come from the loaded object on each call and are not cached per type.
        if (this.type.equals(FileObject.class.getName())) {
            try {
                return IconUtils.getIcon(getClcObject());
            } catch (PersistenceExceptionUnchecked ex) {
                return IconLoader.loadIcon("alert_or_warning.png");
            }
        }
        // Other types use the per type and subtype icon cache first. On a miss the object is
        // loaded and its icon stored for later calls; any failure yields the warning icon without
        // caching it.
        Icon res = IconFetcher.fetchIcon(this.type, this.subType);
        if (res == null) {
            try {
            	PersistenceElement obj = this.getClcObject();
            	if ( obj == null ) res = IconLoader.loadIcon("alert_or_warning.png");
            	else {
            		res = obj.getIcon();
            		IconFetcher.setIcon(this.type, this.subType, res);
            	}
            } catch (Exception e) {
            	res = IconLoader.loadIcon("alert_or_warning.png"); 
            }
        }
        return res;
    }

    @Override
    public String getName() {
        // The "No name" placeholder is never stored: setName maps it back to null.
        return this.name == null ? "No name" : this.name;
    }

    public int getSaveCount() {
        return saveCount;
    }

    public void incrementSaveCount() {
        saveCount++;
    }

    public void synchronizeSaveCount(ClcObject o) {
        // The identity check ensures the count is only taken from the object this holder holds.
        if (o.getObjectHolder() != this) {
            throw new IllegalArgumentException("Synchronizing save count only possible with held ClcObject");
        }
        saveCount = o.getSaveCount();
    }

    @Override
    public ClcObject getObject() {
        return getClcObject();
    }

    @Override
    public PersistenceContainer getParent() {
        final ClcObject containerObject = getContainerObject();
        if (containerObject != null) {
            return containerObject.getParent();
        }
        return parent;
    }

    @Override
    public void setParent(PersistenceContainer parent) {
        this.parent = parent;
    }

    /**
     * Get the PersistenceModel associated with this object There may be no
     * PersistenceModel if this object has not yet been added to a
     * PersistenceModel.
     *
     * @return The PersistenceModel in which this object resides or null if this
     * object has not been added to a PersistenceModel.
     */
    @Override
    public PersistenceModel getPersistenceModel() {
        PersistenceContainer locParent = getParent();
        // A holder whose parent is the model manager itself is at top level and belongs to no
        // model.
        if (locParent == PersistenceModelManager.getInstance()) {
            return null;
        }
        if (locParent != null) {
            return locParent.getPersistenceModel();
        }
        return null;
    }

    public void setName(String name) {
        this.name = "No name".equals(name) ? null : name;
        fireMetaData();
    }

    @Override
    public void removeListener(PersistenceListener listener) {
        final PersistenceModel pm = getPersistenceModel();
        if (pm != null) {
            pm.removeListener(this, listener);
        }
    }

    @Override
    public void addListener(PersistenceListener listener) {
        final PersistenceModel pm = getPersistenceModel();
        if (pm != null) {
            pm.addListener(this, listener);
        }
    }

    final void fireDirty() {
        // Without a model there is no listener registry, so nothing is notified.
        final PersistenceModel pm = getPersistenceModel();
        if (pm != null) {
            for (PersistenceListener listener : pm.getListeners(this)) {
                listener.dirtyChanged(dirty);
            }
        }
    }

    final void fireMetaData() {
        final PersistenceModel pm = getPersistenceModel();
        if (pm != null) {
            for (PersistenceListener listener : pm.getListeners(this)) {
                listener.metaDataChanged();
            }
        }
    }

    public void discardDirty() {
        this.clcObject.discardWithChildren();
    }

    public String getTypeString() {
        return type;
    }

    @Override
    public Class<?> getType() {
        // Resolution order: cached class, then a version override, then a class loader lookup,
        // then loading the object; the type version check runs last.
        Class<?> c = type2class.get(type);
        // Overrides even a cached class when the holder was written by a newer format.
        if (this.objectVersion > LAST_KNOWN_VERSION) {
            // Written by a newer object version than this one knows.
            c = UnknownClcFileObject.class;
        }
        if (c == null) {
            try {
                // The plugin class loader is preferred when present so that plugin types can be
                // found.
                if (ApplicationContext.PLUGIN_CLASS_LOADER != null) {
                    c = Class.forName(type, true, ApplicationContext.PLUGIN_CLASS_LOADER);
                } else {
                    c = Class.forName(type);
                }
            } catch (ClassNotFoundException e) {
                // Try other techniques in next step
            }
            if (c == null) {
                try {
                    c = getObject().getClass();
                    // The stored type name is replaced with the loaded object's actual class name,
                    // and the map entry below uses that name.
                    this.type = c.getName();
                } catch (Exception e) {
                    LOGGER.info("Could not determine the type of \"" + getName()
                            + "\". The user will have to work with UnknownClcFileObject instead. Reason: " + e.getMessage());
                    c = UnknownClcFileObject.class;
                }
            }
            type2class.put(type, c);
        }
        if (!UnknownClcFileObject.class.equals(c)) {
            //perform check if the object has been updated to an unknown version.
            ResolverIF resolver = ResolverFactory.getResolver();
            Integer registeredType = resolver.getTypeVersion(type);
            // Example: holder typeVersion 2, registered 1 gives UnknownClcFileObject; registered
            // null counts as 0. Otherwise the holder adopts the registered version.
            if (this.typeVersion > (registeredType == null ? 0 : registeredType)) {
                c = UnknownClcFileObject.class;
            } else {
                typeVersion = registeredType == null ? 0 : registeredType;
            }
        }
        return c;
    }

    public int getTypeVersion() {
        return typeVersion;
    }

    @Override
    public ClcObject getContainerObject() {
        return this.containerObject;
    }

    /**
     * Rejects a persisted top-level object as a child and a child already held by a different
     * container. It then moves usage counts, optionally rewrites lazy ids, swaps the container and
     * re-roots the lazy reference cache.
     */
    public void setContainerObject(ClcObject container, ClcObject object, boolean updateIds) {
        if (container != null && object.getParent() != null && object.getContainerObject() == null) {
            throw new IllegalStateException("Trying to add persisted objects as contained child");
        }
        if (container != null
                && object.getContainerObject() != null
                && !container.getId().equals(object.getContainerObject().getId())) {
            throw new IllegalStateException("Trying to add child that is already contained in another object.\n"
                    + " Child: " + getName() + " (" + object.getClass().getName() + "#" +
                    System.identityHashCode(object)
                    + ").\n Current container: " + object.getContainerObject().getName() + " ; " +
                    object.getContainerObject().getClass().getName() + "#" +
                    System.identityHashCode(object.getContainerObject()) + ".\n Attempted new container: " +
                    container.getName() + " ; " + container.getClass().getName() + "#" +
                    System.identityHashCode(container));
        }
        // Read before the container changes, because getUsage looks up the cache by the global id,
        // which the swap below changes.
        final int usages = getUsage();
        final ClcObject thisContainerObject = getContainerObject();
        if (thisContainerObject != null && thisContainerObject != container) {
            // Example: with 3 usages moving from container A to B, A is decreased 3 times and B
            // increased 3 times; nothing moves when the container is unchanged.
            for (int i = 0; i < usages; i++) {
                thisContainerObject.decreaseUsage();
            }
        }
        if (container != null && container != thisContainerObject) {
            for (int i = 0; i < usages; i++) {
                container.increaseUsage();
            }
        }
        // Computed before the swap so the cache can be moved from the old root to the new one.
        final ClcObject oldTopMost = ClcObjectTools.getTopMostContainerObject(object);
        if (updateIds) {
            if (container != null) {
                final ClcObject newTopMost = ClcObjectTools.getTopMostContainerObject(container);
                LazyReferenceCache.INSTANCE.updateAllLazyIds(this.clcObject, object, newTopMost);
            }
        }
        setContainerObject(container);
        ClcObject newTopMost = ClcObjectTools.getTopMostContainerObject(object);
        // Null-safe test for whether the container actually changed.
        if (!(container == null ? thisContainerObject == null : container.equals(thisContainerObject))) {
            // Becoming contained for the first time moves the gc root from the old top-most object
            // to the new one.
            if (container != null && thisContainerObject == null) {
                LazyReferenceCache.INSTANCE.changeGcRoot(oldTopMost, newTopMost);
            } else {
                // Detached or moved between containers: the new top-most object is made a root by
                // clearing its lazy parent, then the cache is re-rooted by its kind.
                if (newTopMost instanceof LazyReferenceUser) {
                    ((LazyReferenceUser) newTopMost).setLazyReferenceParent(null);
                }
                if (newTopMost instanceof ClcObjectContainer) {
                    LazyReferenceCache.INSTANCE.changeGcRootClcObjectContainer(oldTopMost, newTopMost, (ClcObjectContainer) newTopMost);
                } else if (newTopMost instanceof LazyReferenceUser) {
                    LazyReferenceCache.INSTANCE.changeGcRootLazyReferenceUser(oldTopMost, newTopMost, (LazyReferenceUser) newTopMost);
                }
            }
        }

        if (container == null) {
            // A detached object is checked back into the root reference; a contained one drops its
            // root reference's loaded state when it has a nonzero id.
            clcObject.checkIn(object);
        } else if (this.clcObject.getId() != 0) {
            this.clcObject.discard();
        }
    }

    /**
     * Only swaps the container and updates the cache ids; the checks, usage transfers and lazy
     * cache re-rooting are skipped.
     */
    public void setContainerObjectWhileDeserializing(ClcObject container) {
        setContainerObject(container);
    }

    public final void setDirty(boolean dirty) {
        // The original description is kept across clean-to-dirty and dirty-to-dirty changes and
        // dropped only when a used holder becomes clean.
        if ( originalDescription != null && this.dirty && !dirty && getUsage() > 0 ) { 
            originalDescription = null;
        }
        
        this.dirty = dirty;
        // Listeners are notified on every call, even when the value did not change.
        fireDirty();
    }

    @Override
    public final boolean isDirty() {
        return dirty;
    }

    final public void increaseUsage(ClcObject object) {
        object.increaseUsage();
    }

    final public void decreaseUsage(ClcObject object) {
        object.decreaseUsage();
    }

    @Override
    final public int getUsage() {
        // Zero when the object is not cached under the current global id.
        final ClcObject cached = UsageCache.getInstance().getCached(getId());
        if (cached == null) {
            return 0;
        }
        return cached.getUsage();
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    @Override
    public String toString() {
        return getName();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Transient fields are left at their defaults, so lazyChildren, parent, containerObject
        // and dirty must be rebuilt or set after reading.
        in.defaultReadObject();
    }

    public void setObjectVersion(int newVersion) {
        objectVersion = newVersion;
    }

    public int getObjectVersion() {
        return objectVersion;
    }

    public void setAttributeMap(HashMap<String, Map<String, Object>> map) {
        this.attributeMap = map;
    }

    public HashMap<String, Map<String, Object>> getAttributeMap() {
        // Created on first access, so callers can add entries to the returned map directly.
        if (this.attributeMap == null) {
            this.attributeMap = new HashMap<String, Map<String, Object>>();
        }
        return this.attributeMap;
    }

    public AttributeInfo[] getAttributeInfo() {
        Map<String, Map<String, Object>> attribMap = getAttributeMap();
        Collection<Map<String, Object>> vals = attribMap.values();
        // The array order follows the map's iteration order and is not sorted.
        AttributeInfo[] infos = new AttributeInfo[vals.size()];
        int i = 0;
        for (Map<String, Object> map : vals) {
            infos[i] = new AttributeInfo(map);
            i++;
        }
        return infos;
    }

    public AttributeInfo getAttributeInfo(String attributeClassId) {
        if (getAttributeMap().containsKey(attributeClassId)) {
            Map<String, Object> map = getAttributeMap().get(attributeClassId);
            return new AttributeInfo(map);
        }
        // Null when no attributes are stored for that class id.
        return null;
    }

    /** get File size of the held clcobject if available. A -1 value indicates that it hasn't been calculated yet. 
    */
    public long getFileSize() {
    	return fileSize; 
    }

    public void setFileSize(long fileSize) {
    	this.fileSize = fileSize;
    }


	/**
	 * Transient, so it is not written with the holder and only reflects what a constructor or
	 * setIsCompressed set in this session.
	 */
	public boolean isCompressed() {
		return compressed;
	}

	public void setIsCompressed(boolean compressed) {
		this.compressed = compressed;
	}
}
