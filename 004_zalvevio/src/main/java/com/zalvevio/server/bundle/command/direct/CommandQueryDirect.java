/*
 * Answers command queries by passing each one to a CommandQueryApiImpl built over the local server
 * facade.
 */
package com.zalvevio.server.bundle.command.direct;

import com.zalvevio.api.clc.commands.direct.model.command.query.CLCServerApiProcessCommandQueryDirect;
import com.zalvevio.api.clientserver.command.query.CommandQueryApiImpl;
import com.zalvevio.client.thin.model.command.query.CommandQuery;
import com.zalvevio.client.thin.model.command.query.CommandQueryResult;
import com.zalvevio.client.thin.model.exceptions.MaintenanceModeException;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.model.command.direct.DirectResource;
import com.zalvevio.server.model.command.direct.DirectServerContext;
import com.zalvevio.server.model.command.direct.HasLogPreference;
import com.zalvevio.server.model.command.execution.AuditLogPreference;

public class CommandQueryDirect implements CLCServerApiProcessCommandQueryDirect{

    /**
     * Must be set before getServerCommandRefsLoadedQuery runs, because that method dereferences it
     * with no null check.
     */
    @DirectResource
    public DirectServerContext directContext;
    
    public double getVersion() {
        return 1d;
    }

    public String getClassKey() {
        return "com.zalvevio.server.bundle.command.direct.CommandQueryDirect";
    }

    @Override
    public String getName() {
        return "Command Query External API";
    }

    /**
     * Queries are kept out of the audit log.
     */
    @HasLogPreference(auditLogPreference = AuditLogPreference.AUDIT_LOG_NEVER)
    @Override
    public CommandQueryResult getServerCommandRefsLoadedQuery(CommandQuery query) throws NotAuthorizedException, ServiceException, MaintenanceModeException {
        // A new CommandQueryApiImpl is built for each call, so no state is kept between queries,
        // and its exceptions pass through unchanged.
        return new CommandQueryApiImpl(directContext.getLocalServerFacade()).getServerCommandRefsLoadedQuery(query);
    }
    
}
