/*
 * Implements the plugin settings API on top of a generic settings store that each subclass
 * supplies through createPluginSettings, created on first use and cached in ps. A write runs any
 * registered transient validator, encrypts hidden values in place, wraps the settings in a
 * SettingBean keyed by plugin id, and turns the stored bean back into settings with hidden values
 * decrypted. Reads and removals fall back to registered transient defaults when the store reports
 * the entry as not found. Listing merges stored entries with any defaults that have no stored
 * entry.
 */
package com.zalvevio.api.clientserver.plugin.settings;

import com.zalvevio.api.base.util.EncryptionUtils;
import com.zalvevio.api.clientserver.settings.bean.Settings;
import com.zalvevio.api.clientserver.settings.bean.model.SettingBean;
import com.zalvevio.api.clientserver.settings.bean.model.SettingsApiBeanAsync;
import com.zalvevio.client.thin.model.exceptions.ConcurrentUpdateException;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ObjectNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.plugin.settings.PluginSetting;
import com.zalvevio.client.thin.model.plugin.settings.PluginSettingHidden;
import com.zalvevio.client.thin.model.plugin.settings.PluginSettingValidationException;
import com.zalvevio.client.thin.model.plugin.settings.PluginSettings;
import com.zalvevio.client.thin.model.plugin.settings.PluginSettingsId;
import com.zalvevio.client.thin.model.plugin.settings.SettingKeyPlugin;
import com.zalvevio.client.thin.model.plugin.settings.api.SettingsApiPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class PluginSettingsAbstract implements SettingsApiPlugin {


    /**
     * Null until the first call to getSettingsApi.
     */
    Settings<PluginSettings> ps;
    
    @Override
    public PluginSettings settingWrite(PluginSettings settings)
            throws ConcurrentUpdateException, NotAuthorizedException,
            PluginSettingValidationException, ServiceException {
        // With no validator registered for this plugin id, the settings are written without any
        // check.
        PluginSettingsValidator validator = PluginSettingsTransientAnonymous.getTransientValidator(settings.getPluginId());
        try {
            if (validator != null) {
                validator.validate(settings);
            }
        } catch (PluginSettingValidationException e) {
            throw e;
        }
        // The caller's settings object is changed here: its hidden values are encrypted in place
        // before being stored.
        SettingBean<PluginSettings> settingBean = createFrom(settings);
        SettingsApiBeanAsync api = getSettingsApi().getFacade();
        settingBean =  api.settingWrite(settingBean);
        // The result has the bean's cache id and decrypted hidden values.
        return createFrom(settingBean);
    }
    
    /**
     * The key comes only from the plugin id; cache id and scope are copied from the settings so
     * the store can use them.
     */
    private  SettingBean<PluginSettings> createFrom(PluginSettings settings) {
        preWriteTransform(settings);
        SettingBean<PluginSettings> result = new SettingBean<>();
        SettingKeyPlugin key = new SettingKeyPlugin(settings.getPluginId());
        result.setSettingKey(key);
        result.setCacheId(settings.getCacheId());
        result.setSettingScope(settings.getSettingScope());
        result.setSettingValue(settings);
        return result;
    }
    
    /**
     * Only hidden settings are touched, and values that already test as encrypted are skipped. For
     * example, writing the same settings object twice leaves its hidden values encrypted after the
     * first call, so the second call does not encrypt them again.
     */
    private void preWriteTransform(PluginSettings settings) {
        for (PluginSetting pluginSetting : (List<PluginSetting>) settings.getPluginSettings()) {
            if (pluginSetting instanceof PluginSettingHidden) {
                String value = pluginSetting.getValue();
                try {
                    if (EncryptionUtils.isEncrypted(value)) {
                        continue;
                    }
                } catch (Exception e) {
                    throw e;
                }
                value = EncryptionUtils.encrypt(value);
                pluginSetting.setValue(value);
            }
        }
    }

    /**
     * Values that do not test as encrypted are left as they are.
     */
    private  void postReadTransform(PluginSettings settings) {
        for (PluginSetting pluginSetting : (List<PluginSetting>) settings.getPluginSettings()) {
            if (pluginSetting instanceof PluginSettingHidden) {
                String value = pluginSetting.getValue();
                try {
                    if (EncryptionUtils.isEncrypted(value)) {
                        value = EncryptionUtils.decrypt(value);
                        pluginSetting.setValue(value);
                    }
                } catch (Exception e) {
                    throw e;
                }
            }
        }
    }
        
    /**
     * The bean's value object is reused and changed: its cache id is overwritten from the bean and
     * its hidden values are decrypted.
     */
    private PluginSettings createFrom(SettingBean<PluginSettings> settingBean) {
        PluginSettings result = settingBean.getSettingValue();
        result.setCacheId(settingBean.getCacheId());
        postReadTransform(result);
        return result;
    }


    /**
     * Builds the store on the first call and reuses it afterwards.
     */
    private Settings<PluginSettings> getSettingsApi() throws ServiceException {
        if (ps == null) {
            ps = createPluginSettings();
        }
        return ps; 
    }

    @Override
    public PluginSettings settingRead(PluginSettingsId id) throws ObjectNotFoundException, ServiceException {
        SettingsApiBeanAsync api = getSettingsApi().getFacade();
        SettingKeyPlugin key = new SettingKeyPlugin(id);
        try {
            SettingBean<PluginSettings> settingBean = api.settingRead(key);
            return createFrom(settingBean);
        } catch (ObjectNotFoundException e) {
            PluginSettings result = PluginSettingsTransientAnonymous.getTransientDefault(id);
            if (result != null) {
                return result;
            }
            throw e;
        } 
    }

    @Override
    public PluginSettings settingRemove(PluginSettingsId id)
            throws ObjectNotFoundException, NotAuthorizedException,
            ServiceException {
        SettingsApiBeanAsync api = getSettingsApi().getFacade();
        // The default is deregistered before the store is asked and stays deregistered whatever
        // the store does. A stored entry wins if there is one; otherwise the removed default is
        // returned; if neither exists, the not-found exception is rethrown.
        PluginSettings result = PluginSettingsTransientAnonymous.deRegisterTransientDefault(id);
        SettingKeyPlugin key = new SettingKeyPlugin(id);
        try {
            SettingBean<PluginSettings> settingBean = api.settingRemove(key);
            return createFrom(settingBean);
        } catch (ObjectNotFoundException e) {
            if (result != null) {
                return result;
            }
            throw e;
        } 
    }

    @Override
    public List<PluginSettings> settingsList() throws NotAuthorizedException,
            ServiceException {
        // Ids with a stored entry are struck from this copy so each plugin appears once, with the
        // stored entry preferred. Example: defaults for A and B and stored entries for B and C
        // give B and C from the store, then A's default.
        Set<PluginSettingsId> keySet = PluginSettingsTransientAnonymous.getTransientDefaultKeys();
        List<PluginSettings> result = new ArrayList<>();
        
        // A key with no id, used here only for its namespace.
        SettingKeyPlugin key = new SettingKeyPlugin();
        List<SettingBean<PluginSettings>> list = getSettingsApi().getFacade().settingsList(key.getNamespace());
        for (SettingBean<PluginSettings> settingBean : list) {
            PluginSettings item = createFrom(settingBean);
            PluginSettingsId id = item.getPluginId();
            if (keySet.contains(id)) {
                keySet.remove(id);
            }
            result.add(item);
        }
        for (PluginSettingsId id : keySet) {
            PluginSettings item = PluginSettingsTransientAnonymous.getTransientDefault(id);
            result.add(item);
        }
        return result;
    }
    
    /**
     * Called by getSettingsApi only while ps is null.
     */
    protected abstract Settings<PluginSettings> createPluginSettings(); 

}
