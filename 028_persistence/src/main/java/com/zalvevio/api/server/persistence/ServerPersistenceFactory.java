package com.zalvevio.api.server.persistence;

import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.model.ServerPersistenceModel;
import com.zalvevio.api.server.facade.model.CLCServerFacade;

public class ServerPersistenceFactory
{
	/**
	 * Read/write for root
	 * @param pmId
	 * @param name
	 * @param count
	 * @param isActive
	 * @return the new persistence model
	 */
	public static ServerPersistenceModel createServerPersistenceModel(String pmId, String name, int count, boolean isActive)
	{
		// Grants both read and write on the root.
		return createServerPersistenceModel(pmId, name, count, isActive, true, true);
	}

	/**
	 * Root permissions are given explicitly here.
	 */
	public static ServerPersistenceModel createServerPersistenceModel(String pmId, String name, int count, boolean isActive, boolean canReadRoot, boolean canWriteRoot)
	{
		return new ServerPersistenceModelImpl(pmId, name, count, isActive, canReadRoot, canWriteRoot);
	}
	
	/**
	 * Uses the given facade
	 * @param pmId
	 * @param name
	 * @param facade
	 * @param count
	 * @param isActive
	 * @return the new persistence model
	 */
	public static ServerPersistenceModel createServerPersistenceModel(String pmId, String name, CLCServerFacade facade, int count, boolean isActive)
	{
		// Uses the given facade instead of the default one. No root permission flags are passed.
		return new ServerPersistenceModelImpl(pmId, name, facade, count, isActive);
	}
	
	
	public static Authenticator createServerAuthenticator()
	{
		// Each call builds a new manager bound to the default server facade, with its own empty
		// listener list.
		return new ServerUserGroupManager();
	}
}
