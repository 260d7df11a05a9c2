package com.zalvevio.api.free.datatypes.lazyreference;

import com.zalvevio.api.base.misc.IdGenerator2;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.model.PersistenceElement;

import java.io.Serializable;
import java.util.Objects;

/**
 * Encapsulates a reference to a lazy object.
 *
 * A LazyReference is always created together with a reference to the user of the LazyReference. The actual object is
 * acquired through {@link #checkOut()} and stored through {@link #checkIn(Object)}; both go through the
 * {@link LazyReferenceCache}.
 *
 * @param <T>
 *            The type of the object that this lazy reference holds
 *
 * @see com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser
 */
public abstract class LazyReference<T> implements Serializable {
    /**
     * An id of NO_ID means no object has been stored; checkOut then creates one instead of
     * fetching.
     */
    public static final int NO_ID = 0;

    private static final long serialVersionUID = 7007860160634268946L;

    private static final IdGenerator2 ID_GENERATOR = new IdGenerator2(9);

    public static String getNewUniqueId() {
        return ID_GENERATOR.getNextId();
    }

    /**
     * Not serialized, so it is null after deserialization until setUser or
     * setAsParentOnLazyChildren restores it.
     */
    private transient LazyReferenceUser user = null;

    /**
     * Package-private so subclasses in this package can set it directly; ConditionalLazyReference
     * also uses -1 here as a marker.
     */
    int id = NO_ID;

    String uniqueId;

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Only the unique id changes; the cache id is kept.
     */
    public void updateUniqueId() {
        uniqueId = LazyReference.getNewUniqueId();
    }

    /**
     * Creates a new LazyReference.
     *
     * @param user
     *            The lazy reference user.
     * @param uniqueId
     *            The unique ID of the new lazy reference
     */
    public LazyReference(LazyReferenceUser user, String uniqueId) {
        setUser(user);
        this.uniqueId = uniqueId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isDirty() {
        return getCache().isDirty(this);
    }

    /**
     * Create a new lazy object of type T.
     *
     * @return A newly created object
     */
    protected abstract T createObject();

    /**
     * Returns if this lazy reference has an id assigned
     *
     * @return <code>true</code> if the id is not {@link #NO_ID}
     */
    public boolean exists() {
        return id != NO_ID;
    }

    /**
     * Returns the object that this lazy reference handles. Without an id a new object is created and put into the
     * cache; otherwise the object is fetched from the cache.
     *
     * @return The object that this lazy reference handles
     */
    public synchronized T checkOut() throws PersistenceExceptionUnchecked {
        T object = null;
        if (id == NO_ID) {
            // No id yet: create a new object
            object = createObject();
            if (object instanceof LazyReferenceUser) {
                ((LazyReferenceUser) object).setLazyReferenceParent(this);
            }

            // The parent is set before the new object is registered with the cache.
            getCache().setLazyObject(this, object);
        } else {
            object = getCache().fetchLazyObject(this);

            // Set on every fetch, not only on creation, so the returned object always points back
            // to this reference.
            if (object instanceof LazyReferenceUser) {
                ((LazyReferenceUser) object).setLazyReferenceParent(this);
            }
        }
        return object;
    }

    /**
     * Stores the object in the lazy reference cache.
     *
     * @param object
     *            The object to store
     */
    public synchronized void checkIn(T object) throws PersistenceExceptionUnchecked {
        // A null object fails here before any parent link or cache state changes.
        Objects.requireNonNull(object);
        if (object instanceof LazyReferenceUser) {
            ((LazyReferenceUser) object).setLazyReferenceParent(this);
        }

        // Update or insert to cache
        getCache().setLazyObject(this, object);
    }

    /**
     * Takes care of context setting in special cases. For the general case, there is no context to be set.
     *
     * @param object
     */
    public synchronized void setContextOn(T object) {

    }

    /**
     * Marks the object as checked in; this simply checks the object in.
     *
     * @throws PersistenceExceptionUnchecked
     */
    public synchronized void setAsCheckedIn(T object) throws PersistenceExceptionUnchecked {
        checkIn(object);

    }

    public final void setUser(LazyReferenceUser user) {
        this.user = user;
    }

    /**
     * Returns the lazy reference parent of the user, if any
     */
    private final LazyReference<?> getLazyParent() {
        LazyReferenceUser user = getUser();
        if (user != null) {
            return user.getLazyReferenceParent();
        }
        return null;
    }

    protected final LazyReferenceUser getUser() {
        return user;
    }

    /**
     * Climbs the chain of lazy parents; returns null when there is no user or no parent above it.
     */
    public PersistenceElement getMainObject() {
        LazyReference<?> lp = getLazyParent();
        if (lp == null) {
            return null;
        }
        return lp.getMainObject();
    }

    /**
     * All references share the one global cache unless a subclass overrides this.
     */
    protected LazyReferenceCache getCache() {
        return LazyReferenceCache.INSTANCE;
    }

    /**
     * Removes an object held by this lazy reference from the cache. This method should be called when the lazy
     * reference is being removed from the user object.
     */
    public void discard() {
        getCache().discardDirty(this);
    }

    public void discardWithChildren() {
        getCache().discardDirtyWithChildren(this, null);
    }

    /**
     * Links both directions: the user points to this reference, and each of its child references
     * points to the user.
     */
    public final void setAsParentOnLazyChildren(LazyReferenceUser lru) {
        lru.setLazyReferenceParent(this);
        for (LazyReference<?> lr : lru.getLazyChildren()) {
            lr.setUser(lru);
        }
    }

    /**
     * Follows users and their lazy parents upward; the first user without a lazy parent is the
     * root. Without a user, getMainObject is used instead.
     */
    public Object getGcRoot(Object referencedObject) {
        Object topMostObject = null;
        LazyReferenceUser user = getUser();
        if (user == null) {
            topMostObject = getMainObject();
        } else {
            LazyReference<?> lp = user.getLazyReferenceParent();
            if (lp == null) {
                topMostObject = user;
            } else {
                topMostObject = lp.getGcRoot(getUser());
            }
        }
        return topMostObject;
    }

}
