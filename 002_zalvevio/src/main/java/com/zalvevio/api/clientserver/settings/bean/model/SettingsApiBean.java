package com.zalvevio.api.clientserver.settings.bean.model;

import com.zalvevio.client.thin.model.exceptions.ConcurrentUpdateException;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ObjectNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.settings.SettingKey;

import java.util.List;

/**
 * Blocking settings operations on SettingBean values of one value type. Read and remove report a
 * missing key through ObjectNotFoundException. Write and remove each return a SettingBean, and
 * remove returns the removed one. Write can also fail with ConcurrentUpdateException or
 * NotAuthorizedException.
 */
public interface SettingsApiBean<BeanType> {

	/**
	 * Write the specified setting.
	 * 
	 * @param settingBean
	 *            The setting to write.
	 * @throws ConcurrentUpdateException
	 * @throws NotAuthorizedException
	 * @throws ServiceException
	 */
	public SettingBean<BeanType> settingWrite(SettingBean<BeanType> settingBean) throws ConcurrentUpdateException,
	NotAuthorizedException, ServiceException;

	/**
	 * Get the specified setting.
	 * 
	 * @param key
	 *            Key of the setting to get.
	 * @throws ObjectNotFoundException
	 *             No such setting was found.
	 * @throws ServiceException
	 */
	public SettingBean<BeanType> settingRead(SettingKey key) throws ObjectNotFoundException, ServiceException;

	/**
	 * Remove a setting.
	 * 
	 * @param key
	 *            Key of the setting to remove.
	 * @return The removed setting.
	 * @throws ObjectNotFoundException
	 *             No such setting was found.
	 * @throws NotAuthorizedException
	 * @throws ServiceException
	 */
	public SettingBean<BeanType> settingRemove(SettingKey key) throws ObjectNotFoundException, NotAuthorizedException,
	ServiceException;

	/**
	 * Get a list of all settings.
	 * 
	 * @throws ServiceException
	 */
	public List<SettingBean<BeanType>> settingsList(String string) throws ServiceException;

}
