/*
 * Soft reference to a cached value that records, at creation, the lazy reference's identifier, the
 * id of its main object and an estimated size, so all three stay available after the collector
 * clears the referent and queues this reference.
 */
package com.zalvevio.api.free.datatypes.lazyreference.cache;

import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.free.datatypes.lazyreference.EstimateSize;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.api.free.datatypes.lazyreference.cache.lazycachekey.LazyReferenceIdentifier;
import com.zalvevio.api.free.datatypes.lazyreference.cache.lazycachekey.LazyReferenceIdentifierFactory;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

public final class LazyCacheSoftReference extends SoftReference<Object> implements SizeEstimateable{

    private final LazyReferenceIdentifier lazyReferenceIdentifier;
    private final String rootId;
    /**
     * Computed once from the value, so getEstimatedSizeInBytes still answers after the referent is
     * gone.
     */
    private final int estimatedSize;

    LazyCacheSoftReference(LazyReference<?> lazyRef, Object o, ReferenceQueue<Object> queue) {
        super(o, queue);
        lazyReferenceIdentifier = LazyReferenceIdentifierFactory.createIdentifier(lazyRef);
        rootId = lazyRef.getMainObject().getId();
        estimatedSize = EstimateSize.of(o);
    }

    @Override
    public int getEstimatedSizeInBytes() {
        return estimatedSize;
    }

    /**
     * Compares by main-object id, not identity; a lazy reference with no main object never
     * matches.
     */
    boolean hasSameMain(LazyReference<?> lr) {
        PersistenceElement mainObject = lr.getMainObject();

        if(mainObject == null){
            return false;
        }
        return mainObject.getId().equals(rootId);
    }

    public LazyReferenceIdentifier getLazyReferenceIdentifier() {
        return lazyReferenceIdentifier;
    }
  
}
