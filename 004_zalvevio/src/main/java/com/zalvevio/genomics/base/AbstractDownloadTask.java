/*
 * Base class for the steps of one reference-data download, sharing the request and the download
 * context. Subclasses provide start(), and a step hands off to the next one through enqueue(),
 * which attaches it to the same context. Steps are not suspendable by default, and resume() simply
 * reruns start().
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.genomics.base.referencedata.download.ReferenceDataItemDownloadRequest;

import java.util.Collection;

abstract class AbstractDownloadTask implements DownloadTask {

	protected final ReferenceDataItemDownloadRequest request;
	protected final DownloadContext context;

	
	public AbstractDownloadTask(ReferenceDataItemDownloadRequest request,
			DownloadContext context) {
		this.request = request;
		this.context = context;
	}

	protected Collection<DownloadListener> getTasks() {
		return context.getListeners();
	}

	/**
	 * The follow-up task shares this task's context, because it was built with it, and the context
	 * takes ownership of running it.
	 */
	protected void enqueue(AbstractDownloadTask task) {
		context.attach(task);
	}


	@Override
	public void resume() throws Exception {
		this.start();

	}

	@Override
	public boolean isSuspendable() {
		return false;
	}


	@Override
	public void abort() {
		throw new UnsupportedOperationException("Suspend is not supported, so did not expect to be cancelled while suspended");
	}	

	@Override
	public void retry() throws Exception {
		throw new UnsupportedOperationException("Suspend is not supported, so did not expect resume to be called");		
	}

}
