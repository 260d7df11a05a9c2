package com.zalvevio.client.thin.model.settings;

public interface SettingsApi {

    com.zalvevio.client.thin.model.settings.SettingPersisted settingRead(com.zalvevio.client.thin.model.settings.SettingKey settingKey) throws com.zalvevio.client.thin.model.exceptions.ObjectNotFoundException, com.zalvevio.client.thin.model.exceptions.ServiceException;

    com.zalvevio.client.thin.model.settings.SettingPersisted settingRemove(com.zalvevio.client.thin.model.settings.SettingKey settingKey) throws com.zalvevio.client.thin.model.exceptions.ObjectNotFoundException, com.zalvevio.client.thin.model.exceptions.NotAuthorizedException, com.zalvevio.client.thin.model.exceptions.ServiceException;

    com.zalvevio.client.thin.model.settings.SettingPersisted settingWrite(com.zalvevio.client.thin.model.settings.Setting setting, com.zalvevio.client.thin.model.settings.SettingScope settingScope) throws com.zalvevio.client.thin.model.exceptions.ConcurrentUpdateException, com.zalvevio.client.thin.model.exceptions.NotAuthorizedException, com.zalvevio.client.thin.model.exceptions.ServiceException;

    com.zalvevio.client.thin.model.settings.SettingsPersisted settingsList() throws com.zalvevio.client.thin.model.exceptions.ServiceException;
}
