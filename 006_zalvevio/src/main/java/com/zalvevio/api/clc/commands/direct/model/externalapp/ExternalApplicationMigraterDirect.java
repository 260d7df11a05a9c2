/*
 * Joins the DirectServerCommand contract with ExternalApplicationMigrater, so that one
 * implementation acts both as a server command and as a migrater. It also adds a call that imports
 * or exports external applications. Both methods take a DirectControllable as their last argument
 * and throw ServiceException on failure.
 */
package com.zalvevio.api.clc.commands.direct.model.externalapp;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.client.thin.model.direct.cloud.ImportExportExternalApplicationsRequest;
import com.zalvevio.client.thin.model.direct.cloud.ImportExportExternalApplicationsResult;
import com.zalvevio.client.thin.model.direct.extapp.ExtAppMigrationRequest;
import com.zalvevio.client.thin.model.direct.extapp.ExtAppMigrationResults;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

public interface ExternalApplicationMigraterDirect extends DirectServerCommand, ExternalApplicationMigrater
{
	/**
	 * Redeclared with the same signature as in ExternalApplicationMigrater; this adds no new
	 * contract but keeps the method listed alongside the import/export call.
	 */
	@Override
	ExtAppMigrationResults migrateExternalApplications(ExtAppMigrationRequest request, DirectControllable uniqueId) throws ServiceException;
	
	/**
	 * Unlike the migration call, this returns an ImportExportExternalApplicationsResult, and it is
	 * not part of ExternalApplicationMigrater.
	 */
	ImportExportExternalApplicationsResult importExportExternalApplications(ImportExportExternalApplicationsRequest importExportRequest, DirectControllable uniqueId) throws ServiceException;
}
