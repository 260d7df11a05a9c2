/*
 * Adapts a SettingsApi that stores settings as serialized XML into one that reads and writes typed
 * beans. Outgoing beans become a Setting by serializing their value with a BeanSerializer; each
 * SettingPersisted coming back is deserialized, checked against the bean type and wrapped as a
 * SettingBean with its key, scope and cache id. Serialization errors are rethrown as
 * ServiceException.
 */
package com.zalvevio.api.clientserver.settings.bean.impl;

import com.zalvevio.api.clientserver.services.serialization.BeanSerializationException;
import com.zalvevio.api.clientserver.services.serialization.BeanSerializer;
import com.zalvevio.api.clientserver.settings.bean.model.SettingBean;
import com.zalvevio.api.clientserver.settings.bean.model.SettingsApiBean;
import com.zalvevio.client.thin.model.exceptions.ConcurrentUpdateException;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ObjectNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.serialization.SerializedBeanXML;
import com.zalvevio.client.thin.model.settings.Setting;
import com.zalvevio.client.thin.model.settings.SettingKey;
import com.zalvevio.client.thin.model.settings.SettingPersisted;
import com.zalvevio.client.thin.model.settings.SettingsApi;

import java.beans.ExceptionListener;
import java.util.ArrayList;
import java.util.List;

public class SettingBeanFacade<BeanType> implements SettingsApiBean<BeanType> {
    protected SettingsApi settingsApi;
    protected Class<BeanType> beanType;
    private BeanSerializer beanSerializer;

    public SettingBeanFacade(Class<BeanType> object, SettingsApi readableProperties, ClassLoader classLoader, ExceptionListener exceptionListener) {
        this.beanType = object;
        this.settingsApi = readableProperties;
        this.beanSerializer = new BeanSerializer(classLoader, exceptionListener);
    }

    /**
     * Deserializes with the current thread's context class loader and gives the serializer a null
     * exception listener.
     */
    public SettingBeanFacade(Class<BeanType> object, SettingsApi readableProperties) {
        this(object, readableProperties, Thread.currentThread().getContextClassLoader(), null);
    }

    /**
     * Serializes the bean, writes it in the bean's scope, then converts what the API returns back
     * into a bean, so the caller gets the value the API returned rather than the passed bean.
     */
    @Override
    public SettingBean<BeanType> settingWrite(SettingBean<BeanType> bean) throws ConcurrentUpdateException, NotAuthorizedException, ServiceException {
        try {
            Setting setting = createFrom(bean);
            return createFrom(this.settingsApi.settingWrite(setting, bean.getSettingScope()));
        } catch (BeanSerializationException ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Carries key and cache id over unchanged; the scope is not part of Setting and is passed
     * separately to settingWrite.
     */
    protected Setting createFrom(SettingBean<?> info) throws BeanSerializationException {
        SerializedBeanXML toSerializedBeanXml = this.beanSerializer.createFrom(SerializedBeanXML.class, info.getSettingValue());
        return new Setting(info.getSettingKey(), toSerializedBeanXml, info.getCacheId());
    }

    protected SettingBean<BeanType> createFrom(SettingPersisted settingPersisted) throws BeanSerializationException {
        Setting setting = settingPersisted.getSetting();
        Object createFrom = this.beanSerializer.createFrom(setting.getSettingValue());
        try {
            // Rejects a value of the wrong type, for example a stored String read through a facade
            // for Integer, before the cast, so the error is a BeanSerializationException rather
            // than a ClassCastException.
            if (!this.beanType.isInstance(createFrom)) {
                throw new BeanSerializationException("Returned value was of type '" + createFrom.getClass().getName() + "' but expected '" + this.beanType.getName() + "'");
            }
        } catch (BeanSerializationException ex) {
            throw ex;
        }
        BeanType settingValue = this.beanType.cast(createFrom);
        SettingBean<BeanType> settingBean = new SettingBean<BeanType>(setting.getSettingKey(), settingValue, settingPersisted.getSettingScope(), setting.getCacheId());
        return settingBean;
    }

    @Override
    public SettingBean<BeanType> settingRead(SettingKey settingKey) throws ObjectNotFoundException, ServiceException {
        // The API is called outside the try, so its own ObjectNotFoundException or
        // ServiceException reaches the caller unchanged; only deserialization errors become
        // ServiceException.
        SettingPersisted settingsIf = this.settingsApi.settingRead(settingKey);
        try {
            return createFrom(settingsIf);
        } catch (BeanSerializationException ex) {

            throw new ServiceException(ex);
        }

    }

    @Override
    public SettingBean<BeanType> settingRemove(SettingKey settingKey) throws ObjectNotFoundException, NotAuthorizedException,
            ServiceException {
        // The removed setting returned by the API is converted just like a read result.
        SettingPersisted settingsIf = this.settingsApi.settingRemove(settingKey);
        try {
            return (SettingBean<BeanType>) createFrom(settingsIf);
        } catch (BeanSerializationException ex) {
            throw new ServiceException(ex);
        }
    }

    @Override
    public List<SettingBean<BeanType>> settingsList(String settingNamespace) throws ServiceException {
        // Loads every stored setting from the API and filters here by exact namespace match, so
        // the work grows with all settings, not with the size of the namespace asked for.
        List<SettingBean<BeanType>> loaded = new ArrayList<SettingBean<BeanType>>();
        List<SettingPersisted> settingsPersisted = this.settingsApi.settingsList().getSettingsPersisted();
        for (SettingPersisted settingPersisted : settingsPersisted) {

            try {
                String namespace = settingPersisted.getSetting().getSettingKey().getNamespace();
                try {
                    if (namespace.equals(settingNamespace)) {
                        loaded.add(createFrom(settingPersisted));
                    }
                } catch (BeanSerializationException ex) {
                    throw ex;
                }
            } catch (BeanSerializationException ex) {
                // settings that cannot be deserialized are skipped
            }

        }
        return loaded;
    }

}
