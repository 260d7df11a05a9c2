package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.framework.ProgramInfo;

import java.io.File;

public final class DefaultLocationManager extends BaseLocationManager
{
  
  private final String installRoot;
  private final String parentDirectory;

  public DefaultLocationManager(String installDirectory)
  {
    installRoot = installDirectory;
    parentDirectory = new File(installDirectory).getParent();
    ensureDirectory(getPersistenceSettingsLocation());
    ensureDirectory(getWorkflowLocation());
    ensureDirectory(getLogLocation());
    ensureDirectory(getRegistrationLocation());
  }

  @Override
  public String getStaticSettingsLocation()
  {
    String retval = installRoot + File.separator + "settings";
    ensureDirectory(retval);
    return retval;
  }

  @Override
  public String getViewSettingsLocation()
  {
    return getStaticSettingsLocation() + File.separator + "views";
  }

  @Override
  public String getPreferenceSettingsLocation()
  {
    return getStaticSettingsLocation() + File.separator + "preferences";
  }

  @Override
  public String getDynamicPluginLocation()
  {
    String retval = installRoot + File.separator + "dynamic_plugins";
    ensureDirectory(retval);
    return retval;
  }
    
  @Override
  public final String getWorkflowLocation()
  {
    return installRoot + File.separatorChar + "workflows" + File.separatorChar + ProgramInfo.getProductId() + File.separator + ProgramInfo.getVersion();
  }

  @Override
  public String getWorkbenchDataRoot()
  {
    return parentDirectory;
  }

  @Override
  public String getPluginLocation()
  {
    String retval = getWorkbenchDataRoot() + File.separator + "plugins";
    ensureDirectory(retval);
    return retval;
  }
}
