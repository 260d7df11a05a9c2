/*
 * Stores settings as documents through a persister under keys built from scope, namespace and key,
 * and enforces who may write, read, remove and list them. Local settings sit under the caller's
 * user id and every other scope under one shared global prefix, so a read tries the caller's copy
 * first and then the global one. A write compares the stored cache id with the caller's to reject
 * stale updates, stamps a new id, writes, and returns the document as read back. Admins may write
 * or remove in any scope; others may write only local settings, and only when no global setting
 * exists or it is GLOBAL_OVERRIDABLE.
 */
package com.zalvevio.api.clientserver.settings.context;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.clientserver.tools.persistence.DocumentNotFoundException;
import com.zalvevio.api.clientserver.tools.persistence.DocumentPersister;
import com.zalvevio.client.thin.model.ApiCacheId;
import com.zalvevio.client.thin.model.exceptions.ConcurrentUpdateException;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ObjectNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.settings.Setting;
import com.zalvevio.client.thin.model.settings.SettingKey;
import com.zalvevio.client.thin.model.settings.SettingPersisted;
import com.zalvevio.client.thin.model.settings.SettingScope;
import com.zalvevio.client.thin.model.settings.SettingsPersisted;

import org.slf4j.Logger;

public class SettingsManager {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, SettingsManager.class.getSimpleName());

	/**
	 * Every public method reads and writes through this persister, addressing documents by the
	 * strings createPersistKey builds.
	 */
	private DocumentPersister<SettingPersisted> persister;

	/**
	 * Scope for global setting id
	 */

	private static final String SETTING_SCOPE_GLOBAL_ID = "com-zalvevio-api-settings-global";

	public SettingsManager(DocumentPersister<SettingPersisted> persister) {
		this.persister = persister;
	}

	public SettingPersisted settingWrite(Setting setting, SettingScope scope, SettingsContext sc)
			throws ConcurrentUpdateException, NotAuthorizedException, ServiceException {
		// Validation runs before the admin branch, so admins too must supply a full key and a
		// value with a string.
		checkInput(setting, scope, sc);
		// check special case of admin...then write and return.
		if (sc.isAdmin()) {
			return write(setting, scope, sc);
		}
		// Only override existing if not admin AND scope is local
		if (SettingScope.LOCAL.equals(scope)) {
			// Before proceeding check if global overridable exist.
			// Admin and defaults are handled..
			String globalKey = createPersistKey(setting.getSettingKey(), SettingScope.GLOBAL, sc);
			SettingPersisted global;
			try {
				// Any scope other than LOCAL maps to the same global key, so this single read
				// finds a GLOBAL or a GLOBAL_OVERRIDABLE setting.
				global = persister.readDocument(globalKey);
				// throw exception if not scope is global overridable
				if (!(SettingScope.GLOBAL_OVERRIDABLE.equals(global.getSettingScope()))) {
					throw new NotAuthorizedException("Can not override existing global setting: "
							+ setting.getSettingKey());
				}
				return write(setting, scope, sc);
			} catch (DocumentNotFoundException e) {
				// Then by definition we can write local.
				return write(setting, scope, sc);
			}
		}
		// Reached by a non-admin asking for any scope other than LOCAL.
		throw new NotAuthorizedException("Unauthorized SettingScope for setting: " + setting.getSettingKey());
	}

	private void checkInput(Setting setting, SettingScope scope, SettingsContext sc) throws ServiceException {
		if (setting == null) {
			throw new ServiceException("Setting can not be null");
		}
		if (scope == null) {
			throw new ServiceException("SettingScope can not be null");
		}
		if (sc == null) {
			throw new ServiceException("SettingsContext can not be null");
		}
		// Namespace and key must be non-empty because both become parts of the persist key.
		if ((setting.getSettingKey() == null) || (setting.getSettingKey().getKey() == null)
				|| setting.getSettingKey().getKey().isEmpty() || (setting.getSettingKey().getNamespace() == null)
				|| setting.getSettingKey().getNamespace().isEmpty()) {
			throw new ServiceException("SettingKey can not be empty");
		}
		if ((setting.getSettingValue() == null) || (setting.getSettingValue().getStringValue() == null)) {
			throw new ServiceException("SettingValue can not be null");
		}
	}

	private SettingPersisted write(Setting setting, SettingScope scope, SettingsContext sc)
			throws ConcurrentUpdateException, ServiceException {
		// create snapshot
		Setting s = new Setting(setting.getSettingKey(), setting.getSettingValue(), setting.getCacheId());
		String persistKey = createPersistKey(setting.getSettingKey(), scope, sc);
		SettingPersisted sp = new SettingPersisted(s, scope);
		try {
			final SettingPersisted sp2 = persister.readDocument(persistKey);
			// The caller must send the cache id of the stored version: with id 7 stored, a caller
			// holding 7 succeeds and gets a new id, and a second caller still holding 7 is then
			// rejected.
			if (!sp2.getSetting().getCacheId().equals(setting.getCacheId())) {
				throw new ConcurrentUpdateException("Concurrent modification of setting: "
						+ setting.getSettingKey());
			}
			// At this point we know the update is ok!
			return updateCacheIdWrite(persistKey, sp);
		} catch (DocumentNotFoundException e) {
			// No stored setting yet, so this is a first write.
			return updateCacheIdWrite(persistKey, sp);
		}
	}

	private SettingPersisted updateCacheIdWrite(String persistKey, SettingPersisted settingPersisted)
			throws ServiceException {
		// update the cache id before writing..
		settingPersisted.getSetting().setCacheId(new ApiCacheId(PersistenceUtil.getNextId()));
		try {
			persister.writeDocument(settingPersisted, persistKey);
			// The result is the document read back after the write; any failure of either step
			// surfaces as a ServiceException.
			final SettingPersisted r = persister.readDocument(persistKey);
			return r;
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * With namespace "ui", key "theme" and user "u1", LOCAL gives "u1-ui-theme" and any other
	 * scope gives "com-zalvevio-api-settings-global-ui-theme".
	 */
	private String createPersistKey(SettingKey settingKey, SettingScope scope, SettingsContext sc) {
		String scopeId;
		if (SettingScope.LOCAL.equals(scope)) {
			scopeId = sc.getUserId();
		} else {
			scopeId = SETTING_SCOPE_GLOBAL_ID;
		}
		final String persistKey = settingKey.getNamespace() + "-" + settingKey.getKey();
		return scopeId + "-" + persistKey;
	}

	public SettingPersisted settingRead(SettingKey key, SettingsContext sc) throws ObjectNotFoundException,
			ServiceException {
		final String lKey = createPersistKey(key, SettingScope.LOCAL, sc);
		final String gKey = createPersistKey(key, SettingScope.GLOBAL, sc);
		try {
			// Any exception from the local read, not only a missing document, leads to the global
			// lookup.
			return persister.readDocument(lKey);
		} catch (Exception e) {
			// happens if no local setting exists; fall back to the global one.
			try {
				return persister.readDocument(gKey);
			} catch (DocumentNotFoundException e1) {
				// if both fail then obj not found..
				throw new ObjectNotFoundException(e1);
			}
		}
	}

	public SettingPersisted settingRemove(SettingKey key, SettingsContext sc) throws ServiceException {
		try {
			// Because settingRead prefers the local copy, a caller holding both a local and a
			// global setting removes the local one.
			final SettingPersisted sp = settingRead(key, sc);
			final SettingScope s = sp.getSettingScope();
			// dispatch on the scope of the stored setting
			final String persistKey = createPersistKey(key, s, sc);
			if (sc.isAdmin()) {
				persister.deleteDocument(persistKey);
				return sp;
			}
			if (SettingScope.LOCAL.equals(s)) {
				persister.deleteDocument(persistKey);
				return sp;
			}
			throw new NotAuthorizedException("Unauthorized settingsRemove for setting: "
					+ sp.getSetting().getSettingKey());
		} catch (DocumentNotFoundException e) {
			// Only the delete can raise this here, since settingRead already turns missing
			// documents into ObjectNotFoundException.
			throw new ObjectNotFoundException(e);
		}
	}

	public SettingsPersisted settingsList(SettingsContext sc) throws ServiceException {
		final SettingsPersisted result = new SettingsPersisted();
		// One read per stored document id; each visible document is added to the result.
		for (final String k : persister.readDocumentIds()) {
			try {
				final SettingPersisted s = persister.readDocument(k);
				if (isVisible(k, s, sc)) {
					result.getSettingsPersisted().add(s);
				}
			} catch (DocumentNotFoundException e) {
				// log and skip the missing document
				LOGGER.error("", e);
			}
		}
		return result;
	}

	private boolean isVisible(String persistKey, SettingPersisted sp, SettingsContext sc) {
		// Admins see everything, and settings in any scope other than LOCAL are visible to every
		// caller.
		if (sc.isAdmin() || !SettingScope.LOCAL.equals(sp.getSettingScope())) {
			return true;
		}
		// A local setting is shown only when its document id equals the caller's own local key,
		// which hides other users' local settings.
		return (sp.getSetting() != null) && (sp.getSetting().getSettingKey() != null)
				&& persistKey.equals(createPersistKey(sp.getSetting().getSettingKey(), SettingScope.LOCAL, sc));
	}

}
