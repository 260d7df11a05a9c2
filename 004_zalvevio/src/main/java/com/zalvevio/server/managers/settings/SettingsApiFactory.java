/*
 * Chooses how a session reaches settings: on an execution node it builds a remote settings object
 * aimed at the master node, otherwise a local one over the shared file persister, and returns that
 * object's API. Each call builds a fresh settings object, so nothing is cached between calls here.
 */
package com.zalvevio.server.managers.settings;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ServerState;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.settings.SettingsApi;
import com.zalvevio.server.managers.SlaveNodeManagerImpl;
import com.zalvevio.server.managers.settings.api.Settings;
import com.zalvevio.server.managers.settings.api.SettingsLocal;
import com.zalvevio.server.managers.settings.api.SettingsRemote;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.cluster.SlaveNodeManager;

/**
 * This class knows exactly when a session has to be created of type local or
 * remote
 */
public class SettingsApiFactory {

	public static SettingsApi createSettingsApi(CLCServerApplicationSession session) throws ServiceException {

		SlaveNodeManager slaveNodeManager = SlaveNodeManagerImpl.getInstance();

		Settings settings = null;

		// Only the EXECUTION_NODE state goes remote; every other state, including null, takes the
		// local branch because equals is called on the constant.
		if (ServerState.EXECUTION_NODE.equals(slaveNodeManager.getServerState())) {

			settings = new SettingsRemote(session, slaveNodeManager.getMasterNode());

		} else {

			settings = new SettingsLocal(session, SettingsPersisterManager.getSharedLocalInstance());

		}

		return settings.getSettingApi();
	}

}
