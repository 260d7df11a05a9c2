/*
 * Declares a single query operation that takes a CommandQuery and returns a CommandQueryResult. It
 * declares NotAuthorizedException and MaintenanceModeException besides ServiceException.
 */
package com.zalvevio.api.server.facade.model;

import com.zalvevio.client.thin.model.command.query.CommandQuery;
import com.zalvevio.client.thin.model.command.query.CommandQueryResult;
import com.zalvevio.client.thin.model.exceptions.MaintenanceModeException;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

public interface CLCServerFacadeProcessCommandQuery {
  CommandQueryResult getServerCommandRefsLoadedQuery(CommandQuery query)
      throws NotAuthorizedException, ServiceException, MaintenanceModeException;
}
