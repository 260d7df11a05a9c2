/*
 * Adapts the thin SettingsApi to typed beans. Outgoing bean values are serialized to
 * SerializedBeanXML by a BeanSerializer. Replies are deserialized and checked against beanType
 * before being wrapped in a SettingBean. Serialization problems, which are checked
 * BeanSerializationExceptions, surface to callers as ServiceException. API exceptions such as
 * ObjectNotFoundException pass through unchanged.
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

/**
 * Implementation of {@link SettingsApiBean} by client-side adaptation of the thin client API
 */
public class SettingBeanFacade<BeanType> implements SettingsApiBean<BeanType> {

	protected SettingsApi settingsApi;
	private BeanSerializer beanSerializer;
	protected Class<BeanType> beanType;

	/**
	 * If a custom {@link ClassLoader} or {@link ExceptionListener} is needed call full constructor
	 * @param beanType Type of beans this facade handles
	 */
	public SettingBeanFacade(Class<BeanType> beanType, SettingsApi settingsApi, ClassLoader classLoader, ExceptionListener exceptionListener) {
		this.beanType = beanType;
		this.settingsApi = settingsApi;
		this.beanSerializer = new BeanSerializer(classLoader, exceptionListener);
	}

	/**
	 * Simplest construction method if a default {@link ClassLoader} and {@link ExceptionListener} implementation
	 * suffices
	 */
	public SettingBeanFacade(Class<BeanType> beanType, SettingsApi settingsApi) {
		// Uses the calling thread's context class loader and passes a null exception listener to
		// the serializer.
		this(beanType, settingsApi, Thread.currentThread().getContextClassLoader(), null);
	}

	@Override
	public SettingBean<BeanType> settingWrite(SettingBean<BeanType> setting)
			throws ConcurrentUpdateException, NotAuthorizedException,
			ServiceException {
		try {
			// Serializing first means a value that cannot be serialized fails before settingsApi
			// is called at all.
			final Setting settingWrap = createFrom(setting);
			final SettingPersisted cacheObjectPersisted = settingsApi.settingWrite(settingWrap, setting.getSettingScope());
			// The returned bean is built from the API's reply, so it holds the cache id and scope
			// the API reported rather than those that were passed in.
			return createFrom(cacheObjectPersisted);
		} catch (BeanSerializationException e) {
			throw new ServiceException(e);
		}
	}

	protected Setting createFrom(SettingBean<?> setting) throws BeanSerializationException {
		final SerializedBeanXML xml = beanSerializer.createFrom(SerializedBeanXML.class, setting.getSettingValue());
		// The cache id from the incoming bean is carried into the Setting, so the API can compare
		// it with the stored one.
		return new Setting(setting.getSettingKey(), xml, setting.getCacheId());
	}

	protected SettingBean<BeanType> createFrom(SettingPersisted cacheObjectPersisted) throws BeanSerializationException {
		final Setting settingWrap = cacheObjectPersisted.getSetting();
		final Object deSerialized = beanSerializer.createFrom(settingWrap.getSettingValue());
		try {
			// Rejects a value of the wrong type with both class names in the message. For example,
			// a stored String read through a facade built for Integer fails here.
			if(!this.beanType.isInstance(deSerialized)) {
				throw new BeanSerializationException("Returned value was of type '" + deSerialized.getClass().getName() + "' but expected '" + beanType.getName() + "'");
			}
		} catch (BeanSerializationException e) {
			throw e;
		} 
		// The cast cannot fail, because the instance check above has passed.
		return new SettingBean<BeanType>(settingWrap.getSettingKey(), beanType.cast(deSerialized), cacheObjectPersisted.getSettingScope(), settingWrap.getCacheId());
	}

	@Override
	public SettingBean<BeanType> settingRead(SettingKey key)
			throws ObjectNotFoundException, ServiceException {
		// Only serialization errors are wrapped; API exceptions from the read propagate as thrown.
		final SettingPersisted cacheObjectPersisted = settingsApi.settingRead(key);
		try {
			return createFrom(cacheObjectPersisted);
		} catch (BeanSerializationException e) {
			throw new ServiceException(e);
		}
	}

	@Override
	public SettingBean<BeanType> settingRemove(SettingKey key)
			throws ObjectNotFoundException, NotAuthorizedException,
			ServiceException {
		final SettingPersisted cacheObjectPersisted = settingsApi.settingRemove(key);
		try {
			return createFrom(cacheObjectPersisted);
		} catch (BeanSerializationException e) {
			throw new ServiceException(e);
		}
	}

	@Override
	public List<SettingBean<BeanType>> settingsList(String namespace)
			throws ServiceException {
		final List<SettingBean<BeanType>> settingsList = new ArrayList<SettingBean<BeanType>>();
		// Fetches every setting the API lists and filters by namespace here, one entry at a time.
		final List<SettingPersisted> list = settingsApi.settingsList().getSettingsPersisted();
		for(SettingPersisted cacheObjectPersisted : list) {
			try {
				final String ns = cacheObjectPersisted.getSetting().getSettingKey().getNamespace();
				try {
					// The namespace must match exactly and case-sensitively. A null argument
					// matches nothing, so the result is an empty list.
					if(ns.equals(namespace)) {
						settingsList.add(createFrom(cacheObjectPersisted));
					}
				} catch (BeanSerializationException e) {
					throw e;
				} 
			} catch(BeanSerializationException e) {
				// Ignore exception
			}
		}
		return settingsList;
	}

}
