package com.zalvevio.api.clc.commands.direct.model.notification;

import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.notification.service.ConfiguredChannelsStatus;
import com.zalvevio.client.thin.model.notification.service.NotificationChannelsInstalled;

/**
 * Both queries take no arguments and report failure only through ServiceException.
 */
public interface IServerNotificationManger extends DirectServerCommand{
  
  /**
   * 
   * List installed notification channels
   * 
   * @return NotificationChannelsInstalled
   * @throws ServiceException 
   */
  public NotificationChannelsInstalled listInstalledChannels() throws ServiceException;
  
  /**
   * 
   * Get configured notification channels status
   * 
   * @return ConfiguredChannelsStatus
   * @throws ServiceException 
   */
  public ConfiguredChannelsStatus getConfiguredChannelsStatus() throws ServiceException;
  
}
