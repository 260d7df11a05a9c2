/*
 * Declares a single migration call that takes an ExtAppMigrationRequest and a DirectControllable
 * and returns ExtAppMigrationResults, with failures signalled through ServiceException. It does
 * not extend DirectServerCommand, so implementers need not be server commands.
 */
package com.zalvevio.api.clc.commands.direct.model.externalapp;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.client.thin.model.direct.extapp.ExtAppMigrationRequest;
import com.zalvevio.client.thin.model.direct.extapp.ExtAppMigrationResults;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

/**
 * 
 * Defines the behaviour of a migrate external application solution
 * 
 *
 */
public interface ExternalApplicationMigrater
{
	ExtAppMigrationResults migrateExternalApplications(ExtAppMigrationRequest request, DirectControllable uniqueId) throws ServiceException;
}
