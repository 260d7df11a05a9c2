package com.zalvevio.api.server.facade.impl;

import com.zalvevio.api.server.facade.impl.login.LoginManagerImpl;
import com.zalvevio.api.server.facade.impl.service.ServicePortKeeper;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.server.soap.CLCServerApi;

public class ServerFacadeImpl extends AbstractServerFacade {

    private static ServerFacadeImpl serverFacade;

    private ServerFacadeImpl(LoginManagerImpl loginManagerImpl) {
        super(loginManagerImpl);
    }

    /**
     * If you need to login, please first get the facade and use the returned
     * facade to do the login task. E.g.
     * <code><pre>
     * CLCServerFacade serverFacade = ServerFacadeImpl.getFacade();
     * serverFacade.doLogin(HOST, PORT, USER, PASSWORD);
     * </code></pre>
     *
     * @return the shared facade instance
     */
    public static CLCServerFacade getFacade() {
        // Created on the first call and bound to the shared LoginManagerImpl. Later calls return
        // that same instance.
        if (serverFacade == null) {
            serverFacade = new ServerFacadeImpl(LoginManagerImpl.getManager());
        }
        return serverFacade;
    }

    @Override
    CLCServerApi getServerApi() {
        // Fetched from ServicePortKeeper on every call and never stored in this class.
        return ServicePortKeeper.getServicePort();
    }

}
