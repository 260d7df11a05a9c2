/*
 * Lays out the workbench's directories beneath a given install directory, with the data root and
 * plugin folder placed beside it in the install directory's parent. The constructor creates the
 * persistence, workflow, log and registration folders up front through ensureLocationExists. The
 * static settings, dynamic plugin and plugin getters create their folder again on every call,
 * while the view and preference paths are only built and never created here.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.baseimplementation.location.AbstractLocationManager;

import java.io.File;

public final class DefaultLocationManager extends AbstractLocationManager
{
  
  private final String installRoot;
  private final String parentDirectory;

  public DefaultLocationManager(String installDirectory)
  {
    installRoot = installDirectory;
    parentDirectory = new File(installDirectory).getParent();
    ensureLocationExists(getPersistenceSettingsLocation());
    ensureLocationExists(getWorkflowLocation());
    ensureLocationExists(getLogLocation());
    ensureLocationExists(getRegistrationLocation());
  }

  @Override
  public String getStaticSettingsLocation()
  {
    String retval = installRoot + File.separator + "settings";
    ensureLocationExists(retval);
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
    ensureLocationExists(retval);
    return retval;
  }
    
  @Override
  public final String getWorkflowLocation()
  {
    // For install directory /opt/app this gives /opt/app/workflows/<product id>/<version>, so each
    // product and version keeps its own workflow folder.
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
    // Sits beside the install directory rather than inside it: for /opt/app the result is
    // /opt/plugins.
    String retval = getWorkbenchDataRoot() + File.separator + "plugins";
    ensureLocationExists(retval);
    return retval;
  }
}
