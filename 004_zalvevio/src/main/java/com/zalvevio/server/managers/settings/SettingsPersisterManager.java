/*
 * Holds one process-wide document persister for persisted settings, built on first request and
 * storing its documents as files under the server's configuration directory.
 * getSharedLocalInstance is the only way in, so createPersister runs at most once.
 */
package com.zalvevio.server.managers.settings;

import com.zalvevio.api.clientserver.tools.persistence.DocumentPersister;
import com.zalvevio.api.clientserver.tools.persistence.DocumentPersisterFile;
import com.zalvevio.api.clientserver.tools.persistence.StreamSerializerJSR57;
import com.zalvevio.client.thin.model.settings.SettingPersisted;
import com.zalvevio.server.configuration.ServerConfigurationHelper;

import java.io.File;

/**
 * this class will instantiate the DocumentPersister when needed and it should
 * be singleton.
 */
public class SettingsPersisterManager {

	private static DocumentPersister<SettingPersisted> sharedInstance = null;

	/**
	 * It creates the persister in the conf dir
	 */
	private static DocumentPersister<SettingPersisted> createPersister() {
		File confDir = new File(ServerConfigurationHelper.getCLCServerHomeConfFilePath());
		StreamSerializerJSR57<SettingPersisted> serializer = new StreamSerializerJSR57<SettingPersisted>();

		DocumentPersister<SettingPersisted> persister = new DocumentPersisterFile<SettingPersisted>(serializer,
				confDir, "SETS", "SET-", ".xml");

		return persister;
	}

	/**
	 * Synchronized so that two threads making the first call together cannot each build a
	 * persister; the configuration path is read only on that first call, so later changes to it
	 * are not seen.
	 */
	public synchronized static DocumentPersister<SettingPersisted> getSharedLocalInstance() {
		if (sharedInstance == null) {
			sharedInstance = createPersister();
		}
		return sharedInstance;
	}

}
