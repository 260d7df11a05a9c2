/*
 * Adapts a SettingsApi, which stores values as serialized XML, to typed beans. Each operation uses
 * one BeanSerializer to convert between SettingBean and Setting or SettingPersisted, calls the
 * API, and converts the persisted result back after checking it against the bean type.
 * Serialization failures surface as ServiceException, except in settingsList, which skips entries
 * it cannot convert. Subclasses reuse the protected converters and the settingsApi field.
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
import com.zalvevio.client.thin.model.settings.SettingsPersisted;

import java.beans.ExceptionListener;
import java.util.ArrayList;
import java.util.List;

public class SettingBeanFacade<BeanType> implements SettingsApiBean<BeanType> {
	protected SettingsApi settingsApi;
	private BeanSerializer beanSerializer;
	protected Class<BeanType> beanType;

	public SettingBeanFacade(final Class<BeanType> beanType, SettingsApi settingsApi,
			ClassLoader overridingClassLoader, ExceptionListener exceptionListener) {
		this.beanType = beanType;
		this.settingsApi = settingsApi;
		// The class loader and listener go only to the serializer. With the two-argument
		// constructor they are the thread's context class loader and null.
		this.beanSerializer = new BeanSerializer(overridingClassLoader, exceptionListener);
	}

	/**
	 * Creates a SettingsFacade with a {@link BeanSerializer} using the
	 * context ClassLoader of the current {@link Thread}.
	 * 
	 * @param beanType
	 *            The type of the Bean
	 */
	public SettingBeanFacade(final Class<BeanType> beanType, SettingsApi settingsApi) {
		this(beanType, settingsApi, Thread.currentThread().getContextClassLoader(), null);
	}

	@Override
	public SettingBean<BeanType> settingWrite(SettingBean<BeanType> settingBean) throws ConcurrentUpdateException,
			NotAuthorizedException, ServiceException {

		// The returned bean is built from the SettingPersisted the API returns, not from the bean
		// passed in.
		try {
			Setting setting;
			setting = createFrom(settingBean);
			SettingPersisted sp = settingsApi.settingWrite(setting, settingBean.getSettingScope());
			return createFrom(sp);
		} catch (BeanSerializationException e) {
			throw new ServiceException(e);
		}
	}

	protected Setting createFrom(SettingBean<?> settingBean) throws BeanSerializationException {
		// Serializes the bean's value into a SerializedBeanXML and carries the key and cache id
		// over unchanged. The scope is not part of the Setting, so callers pass it separately.
		SerializedBeanXML sb = beanSerializer.createFrom(SerializedBeanXML.class, settingBean.getSettingValue());

		Setting setting = new Setting(settingBean.getSettingKey(), sb, settingBean.getCacheId());
		return setting;
	}

	protected SettingBean<BeanType> createFrom(SettingPersisted sp) throws BeanSerializationException {
		Setting returnedSetting = sp.getSetting();
		Object returnedSettingObject = beanSerializer.createFrom(returnedSetting.getSettingValue());
		// Guards the cast below. A stored value of another type, for example a String under a key
		// expected to hold this bean type, fails with both class names instead of a
		// ClassCastException.
		if (!beanType.isInstance(returnedSettingObject)) {
			throw new BeanSerializationException("Returned value was of type '" + returnedSettingObject.getClass().getName() + "' but expected '"
					+ beanType.getName() + "'");
		}
		SettingBean<BeanType> spb = new SettingBean<BeanType>(returnedSetting.getSettingKey(), beanType
				.cast(returnedSettingObject), sp.getSettingScope(), returnedSetting.getCacheId());
		return spb;
	}

	@Override
	public SettingBean<BeanType> settingRead(SettingKey settingKey) throws ObjectNotFoundException, ServiceException {
		// API errors such as ObjectNotFoundException pass through unchanged; only conversion
		// errors are wrapped.
		SettingPersisted sp = settingsApi.settingRead(settingKey);
		try {
			return createFrom(sp);
		} catch (BeanSerializationException e) {
			throw new ServiceException(e);
		}
	}

	@Override
	public SettingBean<BeanType> settingRemove(SettingKey settingKey) throws ObjectNotFoundException,
			NotAuthorizedException, ServiceException {
		// Converts the SettingPersisted that the API returns for the removal, in the same way as a
		// read.
		SettingPersisted sp = settingsApi.settingRemove(settingKey);
		try {
			return createFrom(sp);
		} catch (BeanSerializationException e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * Retrieves all settings registered in the given {@link SettingKey} namespace and
	 * tries to unmarshal the serialized object into the predefined bean type.
	 */
	@Override
	public List<SettingBean<BeanType>> settingsList(String settingKeyNamespace) throws ServiceException {
		ArrayList<SettingBean<BeanType>> result = new ArrayList<SettingBean<BeanType>>();
		// Fetches every setting and filters by namespace here, deserializing only the entries that
		// match.
		SettingsPersisted sList = settingsApi.settingsList();

		for (SettingPersisted settingBean : sList.getSettingsPersisted()) {
			try {
				String namespace = settingBean.getSetting().getSettingKey().getNamespace();
				if (namespace.equals(settingKeyNamespace)) {
					// Example: there are three settings, two of them in the requested namespace,
					// and one of those two holds another type. The type check throws for that one,
					// and the result contains a single bean.
					result.add(createFrom(settingBean));
				}
			} catch (BeanSerializationException e) {
				// Do nothing setting was impossible to create - not valid for
				// current setting type.
			}
		}
		return result;
	}
}
