/*
 * Pluggable hooks that open a model session for a user before persistence work and close it
 * afterwards; opening may fail with AuthenticationFailureException.
 */
package com.zalvevio.server.managers.direct;

import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.server.model.CLCServerApplicationSession;

public interface ModelSessionHandler
{
    void beginSession(PersistenceStructure entity, CLCServerApplicationSession clcServerApplicationSession)
            throws AuthenticationFailureException;

    void endSession(PersistenceStructure entity);
}
