package com.zalvevio.api.free.datatypes.lazyreference;

/**
 * This is for lazy references whose value is always set from the outside and
 * never created by the reference itself.
 *
 */
public class NoCreateLazyReference<T> extends LazyReference<T> {

    private static final long serialVersionUID = 1;


    public NoCreateLazyReference(final LazyReferenceUser user) {
        // Each reference built this way gets a fresh unique id.
        this(user, getNewUniqueId());
    }
    public NoCreateLazyReference(final LazyReferenceUser user, String uniqueId) {
        super(user, uniqueId);
    }

    public NoCreateLazyReference(final LazyReferenceUser user, String uniqueId, int id) {
        super(user, uniqueId);
        // The numeric id is set in addition to the unique id.
        setId(id);
    }

    @Override
    protected T createObject() {
        throw new UnsupportedOperationException("Did not expect this to be called - value should have been set from the outside");
    }

}
