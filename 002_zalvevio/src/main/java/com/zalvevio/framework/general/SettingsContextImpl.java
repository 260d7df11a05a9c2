/*
 * Settings context that reports every caller as an administrator. The user id is taken from the
 * manager's user context on each call.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.clientserver.settings.context.SettingsContext;

class SettingsContextImpl implements SettingsContext
{
  final WorkbenchManagerImpl manager;
  SettingsContextImpl(WorkbenchManagerImpl manager)
  {
    this.manager = manager;
  }

  public boolean isAdmin()
  {
    return true;
  }

  public String getUserId()
  {
    return manager.getUserContext().getUsername();
  }
}
