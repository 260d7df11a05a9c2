/*
 * Declares the direct-command operations for a connector's automatic import: resetting its import
 * history, reading, writing or deleting its schedule attributes as chosen by a
 * ScheduleAttributesOperation, and running an import into a resource path under a
 * DirectControllable.
 */
package com.zalvevio.api.clc.commands.direct.model.connector;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

public interface IConnectorAutoImportApi extends DirectServerCommand
{
	public void connectorAutoImportHistoryReset(String connectorID) throws ServiceException;
	
	public ImportScheduleAttributes connectorAutoImportScheduleAttributes(
			ImportScheduleAttributes source,
			ScheduleAttributesOperation operation) throws ServiceException;
	
	public ConnectorImportResults connectorAutoImport(
			 ClcUrlParameter resourcePath,
			 String connectorID,
			 DirectControllable controller
			);
}
