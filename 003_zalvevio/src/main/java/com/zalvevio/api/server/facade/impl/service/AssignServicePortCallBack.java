package com.zalvevio.api.server.facade.impl.service;

import com.zalvevio.api.server.facade.model.SecurityWarnings;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.soap.CLCServerApi;

/**
 * LoginProcess implements this to continue the login once a port exists or to report the failure.
 */
public interface AssignServicePortCallBack {

    /**
     * callback method to be used when servicePort is assigned successfully
     */
    void assignServicePortSucceeded(CLCServerApi servicePortParameter,SecurityWarnings securityWarnings);


    /**
     * callback method to be invoked when assignServicePort failed
     */
    void assignServicePortFailed(ServiceException ex);
}
