/*
 * Gives file-backed local access to settings. createApi makes sure the settings folder exists and
 * builds a file persister over that folder with fixed naming arguments. It wraps the persister in
 * a SettingsManager behind a SettingsManagerFacade bound to the settings context.
 * Settings.getFacade calls createApi only while no facade is cached.
 */
package com.zalvevio.api.clientserver.settings.bean;

import com.zalvevio.api.clientserver.settings.context.SettingsContext;
import com.zalvevio.api.clientserver.settings.context.SettingsManager;
import com.zalvevio.api.clientserver.settings.context.SettingsManagerFacade;
import com.zalvevio.api.clientserver.tools.persistence.DocumentPersisterFile;
import com.zalvevio.api.clientserver.tools.persistence.StreamSerializerJSR57;
import com.zalvevio.client.thin.model.settings.SettingPersisted;
import com.zalvevio.client.thin.model.settings.SettingsApi;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SettingsLocal<T> extends Settings<T> {

	final File settingsFolder;
	private SettingsContext settingsContext;

	public SettingsLocal(Class<T> beanType, File settingsFolder, SettingsContext settingsContext) {
		super(beanType);
		this.settingsFolder = settingsFolder;
		this.settingsContext = settingsContext;
	}

	@Override
	protected SettingsApi createApi() {
		// mkdirs returns false both when the folder already exists and when it could not be
		// created, so a creation failure is not reported here. Only a newly created folder is
		// logged.
		if (this.settingsFolder.mkdirs()) {
			Logger.getAnonymousLogger().log(Level.INFO, "Created Settings Folder");
		}
		StreamSerializerJSR57<SettingPersisted> ss = new StreamSerializerJSR57<SettingPersisted>();
		DocumentPersisterFile<SettingPersisted> persister = new DocumentPersisterFile<SettingPersisted>(ss,
				settingsFolder, "CLC-settings", "CLC", ".xml");

		SettingsApi settingsApi = new SettingsManagerFacade(settingsContext, new SettingsManager(persister));
		return settingsApi;
	}
}
