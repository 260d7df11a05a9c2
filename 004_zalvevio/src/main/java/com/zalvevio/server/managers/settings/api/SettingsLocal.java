/*
 * Serves settings from the local repository: createApi stacks a facade on a low-level manager that
 * reads and writes through the persister passed in, and the facade learns who is calling through a
 * context backed by the session.
 */
package com.zalvevio.server.managers.settings.api;

import com.zalvevio.api.clientserver.settings.context.SettingsContext;
import com.zalvevio.api.clientserver.settings.context.SettingsManager;
import com.zalvevio.api.clientserver.settings.context.SettingsManagerFacade;
import com.zalvevio.api.clientserver.tools.persistence.DocumentPersister;
import com.zalvevio.client.thin.model.settings.SettingPersisted;
import com.zalvevio.client.thin.model.settings.SettingsApi;
import com.zalvevio.server.model.CLCServerApplicationSession;

/**
 * Creates a SettingManager working on the local repository
 */
public class SettingsLocal extends Settings {

	/** A persister to load from/save to the repository */
	DocumentPersister<SettingPersisted> persister;

	public SettingsLocal(CLCServerApplicationSession user, DocumentPersister<SettingPersisted> persister) {
		super(user);
		this.persister = persister;
	}

	/** @see Settings#createApi() */
	@Override
	public SettingsApi createApi() {

		SettingsManager lowLevel = new SettingsManager(persister);

		// The anonymous context reads the session on every call instead of copying values, so a
		// later change to the session's admin flag is seen by the facade.
		SettingsManagerFacade expansionFacade = new SettingsManagerFacade(new SettingsContext() {

			@Override
			public boolean isAdmin() {
				return user.isAdmin();
			}

			@Override
			public String getUserId() {
				return user.getUsername();
			}
		}, lowLevel);
		return expansionFacade;
	}
}
