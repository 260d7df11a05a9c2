/*
 * Records the outcome of one reference data download into a result that every download of a batch
 * shares. On success or failure it removes its entity from the shared pending list, which the
 * manager polls to learn when the batch is done. It then adds a downloaded entry under a lock on
 * the shared result. Stop requests go to the wrapped controllable, and progress and status
 * callbacks are ignored.
 */
package com.zalvevio.referencedata.clientserver;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.commands.direct.model.referencedata.model.DownloadReferenceResult;
import com.zalvevio.api.clc.commands.direct.model.referencedata.model.ReferenceDataDownLoadEntity;
import com.zalvevio.api.clc.commands.direct.model.referencedata.model.ReferenceDataDownLoadedEntity;
import com.zalvevio.api.clientserver.services.serialization.ExceptionSerializer;
import com.zalvevio.api.server.command.direct.DirectControllableFuture;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.exceptions.ThinException;

import java.util.ArrayList;
import java.util.List;

class ReferenceDownloadFuture extends DirectControllableFuture<ClcUrlParameter> {

    final DirectControllable controllable;
    final ExceptionSerializer serializer;
    /**
     * Shared with the manager's polling loop and the other futures of the batch; removing the
     * entity from it is what lets that loop finish.
     */
    final List pending;
    final ReferenceDataDownLoadEntity entity;
    final DownloadReferenceResult downloadReferenceResult;
    final WorkflowReferenceDataManagerImpl manager;

    ReferenceDownloadFuture(WorkflowReferenceDataManagerImpl impl, DirectControllable controllable, ExceptionSerializer serializer, List pending, ReferenceDataDownLoadEntity rdE, DownloadReferenceResult downloadReferenceResult) {
        this.manager = impl;
        this.controllable = controllable;
        this.serializer = serializer;
        this.pending = pending;
        this.entity = rdE;
        this.downloadReferenceResult = downloadReferenceResult;
    }

    @Override
    public void onProgress(Integer arg) {
    }

    @Override
    public void onStatusDescription(String description) {
    }

    @Override
    public Boolean getShouldStop() {
        return controllable.getShouldStop();
    }

    @Override
    public void onFailure(Throwable thrwbl) {

        // The failure becomes a serializable exception and is stored with an empty parameter, so
        // the entry records which entity failed and why.
        ThinException te = serializer.createSerializableException(thrwbl);
        pending.remove(entity);
        // Futures of one batch may report from different threads, so additions to the shared list
        // are serialized on the result object.
        synchronized (downloadReferenceResult) {
            downloadReferenceResult.getReferenceDataDownLoaded().add(new ReferenceDataDownLoadedEntity(entity, new ClcUrlParameter(), CreateList.of(te)));
        }


    }

    @Override
    public void onSuccess(ClcUrlParameter parameter) {

        pending.remove(entity);
        synchronized (downloadReferenceResult) {
            downloadReferenceResult.getReferenceDataDownLoaded().add(new ReferenceDataDownLoadedEntity(entity, parameter, new ArrayList()));

            // Increment download size
            long addedDownloadSize = entity.getSourceOnlineReferenceDataFile().getSize();
            // Running total: a stored 1000 bytes plus a 500-byte file gives 1500. Read and write
            // share one lock, so concurrent successes cannot lose an increment.
            long combinedDownloadSize = downloadReferenceResult.getDownloadSize() + addedDownloadSize;
            downloadReferenceResult.setDownloadSize(combinedDownloadSize);
            // The readable description is rebuilt from the new total each time, so it always
            // matches the stored byte count.
            downloadReferenceResult.setDownloadSizeDescription(StringTools.humanReadableSizeFromBytes(combinedDownloadSize));
        }

    }

}
