package com.zalvevio.api.free.datatypes.lazyreference;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;

/**
 * A lazy reference that can determine if caching should be performed. Note that the {@link ConditionalLazyReference}
 * is written as a base class for such a lazy reference. The actual logic of determining disk caching or not is decided
 * by the subclass in {@link #handleLazily(Object)}.
 *
 * @param <T>
 *            The lazy object type
 */
public abstract class ConditionalLazyReference<T> extends LazyReference<T> {

    private static final long serialVersionUID = 1519801504969895486L;

    /**
     * Global switch: when true every instance acts as a plain LazyReference, and isLazy() reports
     * true whatever the field holds.
     */
    public static boolean disableConditionalLaziness = false;
    /**
     * In eager mode the id doubles as a state marker: NO_ID (0) means no object yet, and -1 means
     * an object is held in eagerReference.
     */
    private volatile boolean isLazy;

    private T eagerReference;

    /**
     * Constructs a new lazy reference
     *
     * @param parent
     *            a reference to the lazy reference user.
     * @param uniqueId
     *            The unique ID of the new <code>ConditionalLazyReference</code>
     */
    public ConditionalLazyReference(LazyReferenceUser parent, String uniqueId) {
        super(parent, uniqueId);
        // Starts eager unless laziness is disabled; the object itself is only created on the first
        // checkOut.
        isLazy = disableConditionalLaziness;
    }

    /**
     * Constructs a new lazy reference using deserialized values.
     *
     * @param parent
     *            a reference to the lazy reference user.
     * @param uniqueId
     *            The unique ID of the new <code>ConditionalLazyReference</code>
     * @param id
     *            The id of the new <code>ConditionalLazyReference</code>.
     * @param eager
     *            <code>true</code> if the object is eager, and <code>false</code> otherwise.
     * @param eagerValue
     *            The eager value if {@code eager} is {@code true}, otherwise null
     */
    public ConditionalLazyReference(LazyReferenceUser parent, String uniqueId, int id, boolean eager, T eagerValue) {
        super(parent, uniqueId);

        // An eager value cannot be honoured when every reference must be lazy, and a lazy
        // reference must not carry a value.
        if (disableConditionalLaziness && eager) {
            throw new IllegalStateException("Deserializing eager value while conditionally laziness is disabled");
        }
        if (!eager && eagerValue != null) {
            throw new IllegalArgumentException("Deserializing cond.lazy.ref in lazy mode with eager value set"); //$NON-NLS-1$
        }

        this.id = id;

        if (disableConditionalLaziness) {
            isLazy = true;
        } else {
            this.eagerReference = eagerValue;
            isLazy = !eager;
        }

    }

    public final boolean isLazy() {
        return disableConditionalLaziness || isLazy;
    }

    /**
     * Checkin object. Depending on the {@link #handleLazily(Object)} method, the object is either handed to the lazy
     * reference cache or kept as an eager in-memory reference.
     */
    @Override
    public synchronized void checkIn(T object) throws PersistenceExceptionUnchecked {
        if (disableConditionalLaziness) {
            super.checkIn(object);
            return;
        }
        boolean handleLazily;

        if (object instanceof LazyReferenceUser && !((LazyReferenceUser) object).getLazyChildren().isEmpty()) {
            // objects with lazy children are always handled lazily
            handleLazily = true;
        } else {
            handleLazily = handleLazily(object);
        }

        if (handleLazily) {
            // Switching from eager to lazy: -1 is only the eager marker, so it is reset to NO_ID
            // before the object goes to the cache.
            if (!isLazy && id == -1) {
                id = 0;
            }
            isLazy = true;
            eagerReference = null;
            super.checkIn(object);
        } else {
            // If no object existed yet, mark the eager value as present. Otherwise a copy
            // previously held lazily is discarded from the cache so only the eager reference
            // remains.
            if (id == 0) {
                id = -1;
            } else {
                if (isLazy) {
                    getCache().discardDirty(this);
                }
            }
            isLazy = false;
            eagerReference = object;

            if (object instanceof LazyReferenceUser) {
                ((LazyReferenceUser) object).setLazyReferenceParent(this);
            }
        }
    }

    @Override
    public final boolean isDirty() {
        if (!disableConditionalLaziness && !isLazy) {
            // An eager reference counts as dirty once an object has been created or checked in.
            return id != 0;
        } else {
            return super.isDirty();
        }
    }

    /**
     * Returns the object that this lazy reference handles. An eager object is returned directly; otherwise the object
     * is fetched through the lazy reference cache.
     *
     * @return The object that this lazy reference handles
     */
    @Override
    public final synchronized T checkOut() throws PersistenceExceptionUnchecked {
        // Eager mode: create the object on first access
        if (!disableConditionalLaziness && !isLazy) {
            // First access creates the object; setting -1 keeps it from being recreated and makes
            // isDirty report true.
            if (id == 0) {
                eagerReference = createObject();
                id = -1;
            }
            if (eagerReference instanceof LazyReferenceUser) {
                ((LazyReferenceUser) eagerReference).setLazyReferenceParent(this);
            }
            return eagerReference;
        } else {
            return super.checkOut();
        }
    }

    /**
     * Determines whether to store to disk or keep in memory
     */
    protected abstract boolean handleLazily(T object);

}
