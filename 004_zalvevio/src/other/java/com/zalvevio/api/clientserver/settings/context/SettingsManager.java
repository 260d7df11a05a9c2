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

/**
 * Capsulation of business logic for the calls to {@link SettingsApi}<br/><br/>
 * <b>Key points:</b>
 * <ul>
 * <li>Only admins can write GLOBAL settings</li>
 * <li>Users can write LOCAL settings</li>
 * <li>Users can only override existing global settings that are created with SettingScope=GLOBAL_OVERRIDABLE</li>
 * <li>Any user can only override self-written settings, unless admin</li>
 * </ul>
 */
public class SettingsManager {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "SettingsManager");

	private DocumentPersister<SettingPersisted> persister;

	/**
	 * Used in place of the user id for every scope other than LOCAL, so GLOBAL and
	 * GLOBAL_OVERRIDABLE settings share a single key per namespace and key.
	 */
	private static final String SETTING_SCOPE_GLOBAL_ID = "com-zalvevio-api-settings-global";

	public SettingsManager(DocumentPersister<SettingPersisted> persister) {
		this.persister = persister;
	}

	/**
	 * Use {@link SettingScope#LOCAL} for user scope and {@link SettingScope#GLOBAL} for admin scope
	 * @throws ConcurrentUpdateException If setting has been modified since last read
	 * @throws NotAuthorizedException If 
	 * 
	 * <ul>
	 * <li>Trying to override an existing global setting that is not GLOBAL_OVERRIDABLE without admin role</li>
	 * <li>Trying to write a setting with a scope other than LOCAL without admin role</li>
	 * </ul>
	 */
	public SettingPersisted settingWrite(final Setting setting, final SettingScope scope, final SettingsContext authorizationContext) throws ConcurrentUpdateException, NotAuthorizedException, ServiceException {
		// Null or empty input fails with ServiceException before any authorization check.
		checkInput(setting, scope, authorizationContext);
		if(authorizationContext.isAdmin()) {
			// Don't check anything else if admin
			return write(setting, scope, authorizationContext);
		} else {
			if(SettingScope.LOCAL.equals(scope)) {
				// Will persist by user-id
				// However there can be a global setting already - so check for that
				final String persistKeyGlobal = createPersistKey(setting.getSettingKey(), SettingScope.GLOBAL, authorizationContext);
				final SettingPersisted readDocument;
				try {
					readDocument = persister.readDocument(persistKeyGlobal);
					// A user's LOCAL setting may shadow a global one only if the global one was
					// stored as GLOBAL_OVERRIDABLE.
					if(SettingScope.GLOBAL_OVERRIDABLE.equals(readDocument.getSettingScope())) {
						return write(setting, scope, authorizationContext);
					} else {
						// Throw not authorized for overriding an existing global setting that is not set with GLOBAL_OVERRIDABLE
						throw new NotAuthorizedException("Can not override existing global setting: " + setting.getSettingKey());
					}
				} catch (DocumentNotFoundException e) {
					// No global setting exists yet
					return write(setting, scope, authorizationContext);
				}
			} else {
				// Users can not write global settings
				throw new NotAuthorizedException("Unauthorized SettingScope for setting: " + setting.getSettingKey());
			}
		}
	}

	/**
	 * Requires a non-null setting, scope and context, a key and namespace that are non-null and
	 * non-empty, and a value whose string form is non-null.
	 */
	private void checkInput(Setting setting, SettingScope scope,
			SettingsContext authorizationContext) throws ServiceException {
		if(setting == null) {
			throw new ServiceException("Setting can not be null");
		}

		if(scope == null) {
			throw new ServiceException("SettingScope can not be null");
		}
		if(authorizationContext == null) {
			throw new ServiceException("SettingsContext can not be null");
		}
		// Check SettingsKey exists and is filled out
		if(setting.getSettingKey() == null 
				|| setting.getSettingKey().getKey() == null
				|| setting.getSettingKey().getKey().isEmpty()
				|| setting.getSettingKey().getNamespace() == null
				|| setting.getSettingKey().getNamespace().isEmpty()) {
			throw new ServiceException("SettingKey can not be empty");
		}
		// Check setting value is not missing
		if(setting.getSettingValue() == null || setting.getSettingValue().getStringValue() == null) {
			throw new ServiceException("SettingValue can not be null");
		}
	}

	/**
	 * Write is succeeded unless concurrent modification is detected (which is defined by the provided {@link Setting} already holding {@link ApiCacheId} of a {@link SettingPersisted} in the database that is different than the one held by {@link Setting} itself)
	 */
	private SettingPersisted write(final Setting setting, final SettingScope scope, SettingsContext authorizationContext) throws ConcurrentUpdateException, ServiceException {
		// No settingScope!
		final Setting setting1 = new Setting(setting.getSettingKey(), setting.getSettingValue(), setting.getCacheId());
		final String persistKey = createPersistKey(setting.getSettingKey(), scope, authorizationContext);
		final SettingPersisted persister1 = new SettingPersisted(setting1, scope);
		try {
			final SettingPersisted existing = persister.readDocument(persistKey);
			// Optimistic locking: the caller must present the stored cache id. A caller cache id
			// of null never equals it, so such a write is rejected. A first write to a key accepts
			// any cache id.
			if(!existing.getSetting().getCacheId().equals(setting.getCacheId())) {
				throw new ConcurrentUpdateException("Concurrent modification of setting: " + setting.getSettingKey());
			}
			// Write a new cacheId
			return updateCacheIdWrite(persistKey, persister1);
		} catch (DocumentNotFoundException e) {
			return updateCacheIdWrite(persistKey, persister1);
		}
	}

	private SettingPersisted updateCacheIdWrite(final String persistKey,
			final SettingPersisted persister1) throws ServiceException {
		// Each successful write gets a fresh cache id, so a copy read before this write can no
		// longer be written back.
		final String nextId = PersistenceUtil.getNextId();
		persister1.getSetting().setCacheId(new ApiCacheId(nextId));
		try {
			persister.writeDocument(persister1, persistKey);
			// Returns the document as re-read from the persister. Any write or read failure is
			// wrapped in ServiceException.
			return persister.readDocument(persistKey);
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * Example: user "u1", namespace "ns", key "k" gives "u1-ns-k" for LOCAL, and
	 * "com-zalvevio-api-settings-global-ns-k" for any other scope.
	 */
	private String createPersistKey(final SettingKey settingKey, SettingScope scope, SettingsContext authorizationContext) {
		// If scope is GLOBAL then no user ID should be used
		final String userOrGlobal;
		if(SettingScope.LOCAL.equals(scope)) {
			userOrGlobal = authorizationContext.getUserId();
		} else {
			userOrGlobal = SETTING_SCOPE_GLOBAL_ID;
		}
		return userOrGlobal + "-" + settingKey.getNamespace() + "-" + settingKey.getKey();
	}

	public SettingPersisted settingRead(final SettingKey settingKey, SettingsContext authorizationContext) throws ObjectNotFoundException, ServiceException {
		// Read user setting
		final String key = createPersistKey(settingKey, SettingScope.LOCAL, authorizationContext);
		final String keyGlobal = createPersistKey(settingKey, SettingScope.GLOBAL, authorizationContext);
		// The user's LOCAL copy takes precedence. Any exception while reading it, not only "not
		// found", falls back to the global copy.
		try {
			final SettingPersisted settingPersisted = persister.readDocument(key);
			return settingPersisted;
		} catch (Exception e1) {
			try {
				final SettingPersisted settingPersisted = persister.readDocument(keyGlobal);
				return settingPersisted;
			} catch (DocumentNotFoundException e) {
				throw new ObjectNotFoundException(e);
			}
		}
	}

	public SettingPersisted settingRemove(final SettingKey settingKey, SettingsContext authorizationContext) throws ServiceException {
		try {
			// The scope of the document found selects the key to delete. Because the read prefers
			// LOCAL, a user with a local copy removes that copy and not the global one.
			final SettingPersisted settingPersisted = settingRead(settingKey, authorizationContext);
			final SettingScope settingScope = settingPersisted.getSettingScope();
			final String key = createPersistKey(settingKey, settingScope, authorizationContext);
			// Allowed to delete global settings
			try {
				// Admins may delete whatever was found, global settings included.
				if(authorizationContext.isAdmin()) {
					persister.deleteDocument(key);
					return settingPersisted;
				}
			} catch (DocumentNotFoundException e) {
				throw e;
			}
			try {
				// Non-admins may delete only LOCAL settings, which are always under their own user
				// id.
				if(SettingScope.LOCAL.equals(settingScope)) {
					persister.deleteDocument(key);
					return settingPersisted;
				}
			} catch (DocumentNotFoundException e) {
				throw e;
			}
			// Otherwise unauthorized
			throw new NotAuthorizedException("Unauthorized settingsRemove for setting: " + settingPersisted.getSetting().getSettingKey());
		} catch (DocumentNotFoundException e) {
			throw new ObjectNotFoundException(e);
		}
	}

	public SettingsPersisted settingsList(SettingsContext authorizationContext) throws ServiceException {
		if(authorizationContext == null) {
			throw new ServiceException("SettingsContext can not be null");
		}
		// Each id is read separately. Ids whose document is gone by the time it is read are logged
		// and skipped.
		final Iterable<String> readDocumentIds = persister.readDocumentIds();
		final SettingsPersisted settingsPersisted = new SettingsPersisted();
		for(String settingId : readDocumentIds) {
			try {
				final SettingPersisted settingPersisted = persister.readDocument(settingId);
				if(isVisibleTo(settingId, settingPersisted, authorizationContext)) {
					settingsPersisted.getSettingsPersisted().add(settingPersisted);
				}
			} catch (DocumentNotFoundException e) {
				LOGGER.error("", e);
			}
		}
		return settingsPersisted;
	}

	private boolean isVisibleTo(final String settingId, final SettingPersisted settingPersisted, SettingsContext authorizationContext) {
		// Non-LOCAL settings are visible to everyone. A LOCAL setting is visible only when its
		// document id equals the key this user's own copy would have.
		if(!SettingScope.LOCAL.equals(settingPersisted.getSettingScope())) {
			return true;
		}
		final Setting setting = settingPersisted.getSetting();
		// A LOCAL setting without a key cannot be matched to a user, so it is hidden.
		if(setting == null || setting.getSettingKey() == null) {
			return false;
		}
		return createPersistKey(setting.getSettingKey(), SettingScope.LOCAL, authorizationContext).equals(settingId);
	}

}
