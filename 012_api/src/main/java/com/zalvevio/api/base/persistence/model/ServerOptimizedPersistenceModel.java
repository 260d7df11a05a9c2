/*
 * Declares lazy fetches of serialized byte arrays by reference id, either for one object or for a
 * neighborhood map keyed by integer; failures surface as unchecked persistence exceptions.
 */
package com.zalvevio.api.base.persistence.model;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.client.thin.model.persistence.TransportObjectByteArray;

import java.util.Map;

public interface ServerOptimizedPersistenceModel {

    TransportObjectByteArray fetchLazyObjectByteArray(String lazyReferenceId, int estimatedSize)
            throws PersistenceExceptionUnchecked;

    /**
     * The total-size limit is a long, while the per-object size estimate is an int.
     */
    Map<Integer, TransportObjectByteArray> fetchLazyByteArrayNeighborhood(
            String lazyReferenceId, int estimatedSize, long maxTotalSize)
            throws PersistenceExceptionUnchecked;


}
