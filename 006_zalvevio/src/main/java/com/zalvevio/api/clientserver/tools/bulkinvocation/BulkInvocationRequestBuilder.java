/*
 * Concrete builder that records calls against the server facade interface and sends them to the
 * given facade in one bulk call.
 */
package com.zalvevio.api.clientserver.tools.bulkinvocation;

import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.client.thin.model.bulk.BulkInvocationRequest;
import com.zalvevio.client.thin.model.bulk.BulkInvocationResult;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

public class BulkInvocationRequestBuilder extends AbstractBulkInvocationRequestBuilder<CLCServerFacade>  {
    private CLCServerFacade facade;

    protected BulkInvocationRequestBuilder(CLCServerFacade facade) {
        super(CLCServerFacade.class);
        this.facade = facade;
    }

    public static BulkInvocationRequestBuilder build(final CLCServerFacade facade) {
        return new BulkInvocationRequestBuilder(facade);
    }

    /**
     * Sends everything recorded so far in one round trip and then completes the callbacks and
     * futures, so recall() and future get() work only after this returns.
     */
    public void doInvoke() throws ServiceException {
        BulkInvocationRequest bulkInvocationRequest = buildRequest();
        BulkInvocationResult result = facade.bulkServerApiInvocation(bulkInvocationRequest);
        invokeCallbacks(result);
    }
}
