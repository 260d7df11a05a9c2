package com.zalvevio.api.clientserver.settings.bean.model;

import com.zalvevio.client.thin.model.settings.SettingKey;

/**
 * Adds callback forms of write, read and remove. These return nothing and deliver the bean or the
 * failure through the AsyncResult. The blocking methods are inherited as well.
 */
public interface SettingsApiBeanAsync<BeanType> extends SettingsApiBean<BeanType> {

	/**
	 * Write the specified setting.
	 * 
	 * @param settingBean
	 *            The setting to write.
	 * @param callback
	 */
	void settingWrite(SettingBean<BeanType> settingBean, AsyncResult<SettingBean<BeanType>> callback);

	/**
	 * Get the specified setting.
	 * 
	 * @param key
	 *            Key of the setting to get.
	 * @param callback
	 */
	void settingRead(SettingKey key, AsyncResult<SettingBean<BeanType>> callback);

	/**
	 * Remove a setting.
	 * 
	 * @param key
	 *            Key of the setting to remove.
	 * @param callback
	 *            Returns the setting that was removed.
	 */
	void settingRemove(SettingKey key, AsyncResult<SettingBean<BeanType>> callback);

}
