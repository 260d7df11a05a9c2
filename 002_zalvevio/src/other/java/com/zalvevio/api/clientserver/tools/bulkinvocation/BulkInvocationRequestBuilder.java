/*
 * Binds a bulk-invocation builder to one CLCServerFacade: doInvoke builds the request through the
 * base class, sends it in a single bulkServerApiInvocation call and passes the result to the base
 * class's invokeCallbacks.
 */
package com.zalvevio.api.clientserver.tools.bulkinvocation;

import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.client.thin.model.bulk.BulkInvocationRequest;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

public class BulkInvocationRequestBuilder extends
		AbstractBulkInvocationRequestBuilder<CLCServerFacade> {

	private CLCServerFacade facade;
	
	protected BulkInvocationRequestBuilder(CLCServerFacade facade) {
		super(CLCServerFacade.class);
		this.facade = facade;
	}
	
	/**
	 * Factory method, needed because the constructor is protected.
	 */
	public static BulkInvocationRequestBuilder build(CLCServerFacade facade) {
		return new BulkInvocationRequestBuilder(facade);
	}

	public void doInvoke() throws ServiceException {
		final BulkInvocationRequest request = buildRequest();
		invokeCallbacks(facade.bulkServerApiInvocation(request));
	}

}
