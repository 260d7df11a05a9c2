/*
 * Declares two factory methods: one builds a settings API plugin, the other a proxy for a given
 * direct server command type. Either may throw ServiceException.
 */
package com.zalvevio.api.clientserver.provider;

import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.plugin.settings.api.SettingsApiPlugin;

public interface SessionServiceProvider
{

	public SettingsApiPlugin createSettingsApiPlugin() throws ServiceException;

	public <T extends DirectServerCommand> T createDirectCommandProxyInstance(Class<T> commandClass) throws ServiceException;

}
