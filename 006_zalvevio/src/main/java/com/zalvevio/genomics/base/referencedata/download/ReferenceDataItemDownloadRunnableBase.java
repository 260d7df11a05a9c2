/*
 * Base for the stages of one item download. It holds the request and shared context and routes
 * stage chaining and callback lookup through that context. Its defaults describe a stage without
 * suspend support: retry just runs execute again and suspend reports false. Resume and
 * cancel-while-suspended throw, since a caller that saw suspend refused should never make them.
 */
package com.zalvevio.genomics.base.referencedata.download;

import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadRequest;

import java.util.Collection;

abstract class ReferenceDataItemDownloadRunnableBase implements ReferenceDataDownloadRunnable {

    protected final ReferenceDataItemDownloadRequest request; //TODO: Should not be protected?
    protected final ReferenceDataItemDownloadContext context; //TODO: Should not be protected?

    public ReferenceDataItemDownloadRunnableBase(ReferenceDataItemDownloadRequest request, ReferenceDataItemDownloadContext context) {
        this.request = request;
        this.context = context;
    }
    protected Collection<BiomedicalReferenceDataItemDownloadCallback> getCallbacks() {
        return context.getCallbacks();
    }
    /**
     * The context decides how the next stage is run; the download stage uses this to start its
     * import stage once the file is fetched.
     */
    protected void startNextRunnable(ReferenceDataItemDownloadRunnableBase runnable) {
        context.startItemDownloadRunnable(runnable);
    }

    @Override
    public void retry() throws Exception {
        execute();
    }

    @Override
    public boolean suspend() {
        return false;
    }

    @Override
    public void cancelWhileSuspended() {
        throw new UnsupportedOperationException("Suspend is not supported, so did not expect to be cancelled while suspended");
    }

    @Override
    public void resume() throws Exception {
        throw new UnsupportedOperationException("Suspend is not supported, so did not expect resume to be called");
    }
}
