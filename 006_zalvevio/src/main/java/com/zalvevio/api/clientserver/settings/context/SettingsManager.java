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

import java.util.List;

import org.slf4j.Logger;

/**
 * Loads and saves settings from a DocumentPersister.
 *
 * Settings can be either local or global.
 *
 * Each write or delete operation requires a user's SettingsContext (user id).
 *
 * If you are not in Admin role:
 * - create SettingScope.LOCAL setting with your user id - you will remain owner of the setting
 * - override SettingScope.GLOBAL_OVERRIDABLE setting with your user id - you will remain owner of the new local setting
 * - update SettingScope.LOCAL setting if you have created it first
 * - remove SettingScope.LOCAL setting that you have created yourself
 *
 * If you are in Admin role:
 * - update every setting
 * - delete every setting
 */
public class SettingsManager {
    /**
     * Shared by all instances; only used to log documents that vanish while settings are being
     * listed.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, SettingsManager.class.getSimpleName());

    private DocumentPersister<SettingPersisted> persister;
    private static final String SETTING_SCOPE_GLOBAL_ID = "com-zalvevio-api-settings-global";

    public SettingsManager(DocumentPersister<SettingPersisted> persister) {
        this.persister = persister;
    }

    /**
     * Write a new setting. Fails if setting exists with incorrect cacheId.
     *
     * @param settingScope The scope of this setting (Local or Global).
     */
    public SettingPersisted settingWrite(Setting setting, SettingScope settingScope, SettingsContext settingsContext) throws ConcurrentUpdateException, NotAuthorizedException, ServiceException {
        // Validation runs before any persistence access, so malformed input never reads or writes
        // a document.
        checkInput(setting, settingScope, settingsContext);
        if(settingsContext.isAdmin()) {
            return write(setting, settingScope, settingsContext);

        } else if(SettingScope.LOCAL.equals(settingScope)) {
            // Any non-LOCAL scope maps to the shared global prefix, so this one read finds a
            // global setting whether it was stored as GLOBAL or GLOBAL_OVERRIDABLE.
            String pKey = createPersistKey(setting.getSettingKey(), SettingScope.GLOBAL, settingsContext);

            try {
                SettingPersisted global = persister.readDocument(pKey);

                if(SettingScope.GLOBAL_OVERRIDABLE.equals(global.getSettingScope())) {
                    // Override global key with a local setting in given user scope
                    return write(setting, settingScope, settingsContext);

                } else {
                    throw new NotAuthorizedException("Can not override existing global setting: " + setting.getSettingKey());
                }

            } catch (DocumentNotFoundException ex) {
                return write(setting, settingScope, settingsContext);
            }

        } else {
            // Non-admins may only write LOCAL scope; global scopes are reserved for admins.
            throw new NotAuthorizedException("Unauthorized SettingScope for setting: " + setting.getSettingKey());
        }
    }

    /**
     * Checks run in this order and the first failure wins. An empty key or namespace is rejected,
     * but an empty string value is accepted.
     */
    private void checkInput(Setting setting, SettingScope settingScope, SettingsContext settingsContext) throws ServiceException {
        if(setting == null) {
            throw new ServiceException("Setting can not be null");

        } else if(settingScope == null) {
            throw new ServiceException("SettingScope can not be null");

        } else if(settingsContext == null) {
            throw new ServiceException("SettingsContext can not be null");

        } else if(setting.getSettingKey() == null || setting.getSettingKey().getKey() == null || setting.getSettingKey().getKey().isEmpty()
                || setting.getSettingKey().getNamespace() == null || setting.getSettingKey().getNamespace().isEmpty()) {
            throw new ServiceException("SettingKey can not be empty");

        } else if(setting.getSettingValue() == null || setting.getSettingValue().getStringValue() == null) {
            throw new ServiceException("SettingValue can not be null");
        }
    }

    /**
     * Does actual write after authorization checks
     * @throws ConcurrentUpdateException
     */
    private SettingPersisted write(Setting setting, SettingScope settingScope, SettingsContext settingsContext) throws ConcurrentUpdateException, ServiceException {
        // The new cacheId is later set on this copy, so the caller's Setting keeps the cacheId it
        // passed in.
        Setting settingClone = new Setting(setting.getSettingKey(), setting.getSettingValue(), setting.getCacheId());
        String key = createPersistKey(setting.getSettingKey(), settingScope, settingsContext);
        SettingPersisted newValue = new SettingPersisted(settingClone, settingScope);
        try {
            SettingPersisted prevValue = persister.readDocument(key);
            // Optimistic concurrency: the caller must send the cacheId it last read. When no
            // document exists yet, any cacheId is accepted.
            if(!prevValue.getSetting().getCacheId().equals(setting.getCacheId())) {
                throw new ConcurrentUpdateException("Concurrent modification of setting: " + setting.getSettingKey());
            }
            return updateCacheIdWrite(key, newValue);

        } catch (DocumentNotFoundException e) {
            return updateCacheIdWrite(key, newValue);
        }
    }

    private SettingPersisted updateCacheIdWrite(String key, SettingPersisted newValue) throws ServiceException {
        // Every successful write gets a fresh cacheId. The document is re-read so the caller
        // receives that id for its next write.
        newValue.getSetting().setCacheId(new ApiCacheId(PersistenceUtil.getNextId()));
        try {
            persister.writeDocument(newValue, key);

            return persister.readDocument(key);

        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Build a key for local or global setting.
     * @return A key that separates users for local settings.
     */
    private String createPersistKey(SettingKey settingKey, SettingScope settingScope, SettingsContext settingsContext) {
        // Example: namespace "ui", key "theme", user "u1" gives "u1-ui-theme" for LOCAL and
        // "com-zalvevio-api-settings-global-ui-theme" for every other scope.
        String scopeKey = SettingScope.LOCAL.equals(settingScope) ? settingsContext.getUserId() : SETTING_SCOPE_GLOBAL_ID;
        String settingStringKey = settingKey.getNamespace() + "-" + settingKey.getKey();
        return scopeKey + "-" + settingStringKey;
    }

    /**
     * Returns local setting for this user, or a global setting.
     *
     * @throws ObjectNotFoundException
     * @throws ServiceException
     */
    public SettingPersisted settingRead(SettingKey settingKey, SettingsContext settingsContext) throws ObjectNotFoundException, ServiceException {
        String pKeyLocal = createPersistKey(settingKey, SettingScope.LOCAL, settingsContext);

        String pKeyGlobal = createPersistKey(settingKey, SettingScope.GLOBAL, settingsContext);

        // A local setting shadows the global one. Any failure reading the local document, not only
        // not-found, falls back to the global key.
        try {
            SettingPersisted local = persister.readDocument(pKeyLocal);
            return local;

        } catch (Exception le) {
            try {
                SettingPersisted global = persister.readDocument(pKeyGlobal);
                return global;

            } catch (DocumentNotFoundException e) {
                throw new ObjectNotFoundException(e);
            }
        }
    }

    /**
     * Remove a setting.
     * If setting is local, only the owner user can remove it.
     * If setting is global, only admin can remove it.
     *
     * @throws ObjectNotFoundException
     * @throws ServiceException
     */
    public SettingPersisted settingRemove(SettingKey settingKey, SettingsContext settingsContext) throws ServiceException {
        try {
            // settingRead prefers the local document. A user who has both removes the local
            // override, and the global setting becomes visible again.
            SettingPersisted setting = settingRead(settingKey, settingsContext);

            SettingScope settingScope = setting.getSettingScope();

            // The key is rebuilt from the stored scope. For an admin, a LOCAL result maps to the
            // admin's own user id, never to another user's key.
            String pKey = createPersistKey(settingKey, settingScope, settingsContext);

            if(settingsContext.isAdmin()) {
                persister.deleteDocument(pKey);

            } else if(SettingScope.LOCAL.equals(settingScope)) {
                persister.deleteDocument(pKey);

            } else {
                throw new NotAuthorizedException("Unauthorized settingsRemove for setting: " + setting.getSetting().getSettingKey());
            }
            return setting;

        } catch (DocumentNotFoundException e) {
            throw new ObjectNotFoundException(e);
        }
    }

    /**
     * Returns all global settings and the local settings of this user.
     * In Admin role all local settings are returned.
     *
     * @throws ServiceException
     */
    public SettingsPersisted settingsList(SettingsContext settingsContext) throws ServiceException {
        SettingsPersisted result = new SettingsPersisted();

        // Every document of every user is read; non-admin filtering happens afterwards in
        // isListable.
        List<String> docIds = persister.readDocumentIds();

        for (String docId : docIds) {
            try {
                SettingPersisted doc = persister.readDocument(docId);
                if (isListable(doc, docId, settingsContext)) {
                    result.getSettingsPersisted().add(doc);
                }

            } catch (DocumentNotFoundException e) {
                LOGGER.error("", e);
            }
        }
        return result;
    }

    /**
     * Ownership of a local setting is derived from its id. It is listed only if the id equals this
     * user's local key for the stored SettingKey.
     */
    private boolean isListable(SettingPersisted doc, String docId, SettingsContext settingsContext) {
        if (settingsContext.isAdmin() || !SettingScope.LOCAL.equals(doc.getSettingScope())) {
            return true;
        }
        return doc.getSetting() != null && doc.getSetting().getSettingKey() != null
                && docId.equals(createPersistKey(doc.getSetting().getSettingKey(), SettingScope.LOCAL, settingsContext));
    }
}
