/*
 * Gives plugins a settings bean whose API is either handed in ready-made or fetched through the
 * settings factory on first use. The anonymous bean stores a fetched API in this object's field,
 * so beans created later by createPluginSettings reuse it.
 */
package com.zalvevio.server.managers.settings.plugin;

import com.zalvevio.api.clientserver.plugin.settings.PluginSettingsAbstract;
import com.zalvevio.api.clientserver.settings.bean.Settings;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.plugin.settings.PluginSettings;
import com.zalvevio.client.thin.model.settings.SettingsApi;
import com.zalvevio.server.managers.settings.SettingsApiFactory;
import com.zalvevio.server.model.CLCServerApplicationSession;

public class PluginSetting extends PluginSettingsAbstract {

	private SettingsApi settingsApi;

	private CLCServerApplicationSession session;

	public PluginSetting(SettingsApi settingsApi) {
		this.settingsApi = settingsApi;

	}

	public PluginSetting(CLCServerApplicationSession session) {
		this.session = session;
		this.settingsApi = null;

	}

	/** @see PluginSettingsAbstract#createPluginSettings() */
	@Override
	protected Settings<PluginSettings> createPluginSettings() {
		return new Settings<PluginSettings>(PluginSettings.class) {

			@Override
			protected SettingsApi createApi() throws ServiceException {
				try {

					// With the session constructor the field starts null, so the first call asks
					// the factory, which picks local or remote storage; with the API constructor
					// the session stays null and this branch is skipped.
					if (settingsApi == null) {
						settingsApi = SettingsApiFactory.createSettingsApi(session);
					}

				} catch (ServiceException e) {
					throw toServiceException(e);
				}
				return settingsApi;
			}

			private ServiceException toServiceException(ServiceException e) {
				return e;
			}

		};

	}

}
