/*
 * Listens for SUBSYSTEM_SAFE_FILES configuration changes on behalf of a SafeFileManager. On a
 * change it first passes the old and new directories to SafeFileManager.access$000, then asks
 * hasOverlapWithFileLocations about the new directories. If overlap is reported, it throws a
 * ServiceException whose message joins the collected locations, which rejects the change. Failed
 * changes get no handling here.
 */
package com.zalvevio.server.managers;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.SafeFileDirectories;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.configuration.ServerConfigurationChangeListener;
import com.zalvevio.server.model.CLCServerApplicationSession;

import java.util.ArrayList;
import java.util.List;

class SafeFileManager$1
  implements ServerConfigurationChangeListener
{
  /**
   * Owning manager that performs the update and the overlap check.
   */
  final SafeFileManager this$0;
  
  SafeFileManager$1(SafeFileManager smanager)
  {
    super();
    this$0 = smanager;
  }
  
  @Override
  public void serverConfigurationChange(ServerConfiguration oldServerConfiguration, ServerConfiguration newServerConfiguration, CLCServerApplicationSession session)
    throws ServiceException
  {
    // Called before the overlap check, so it runs even when the check then throws.
    SafeFileManager.access$000(this$0, (SafeFileDirectories)oldServerConfiguration, (SafeFileDirectories)newServerConfiguration);
    List foundFileLocations = new ArrayList();
    ArrayList runtimeLocations = new ArrayList();
    boolean hasOverlap = this$0.hasOverlapWithFileLocations((SafeFileDirectories)newServerConfiguration, foundFileLocations, runtimeLocations);
    if (hasOverlap)
    {
      // The locations are joined with single spaces, e.g. locations A and B give the message "A
      // B".
      String message = StringTools.concatenateWithSeparator(" ", foundFileLocations.iterator());
      throw new ServiceException(message);
    }
  }
  
  @Override
  public ServerConfigurationModule getCallBackModuleOfInterest()
  {
    return ServerConfigurationModule.SUBSYSTEM_SAFE_FILES;
  }
  
  @Override
  public void serverConfigurationChangeFailed(ServerConfiguration oldConfiguration, ServerConfiguration changedConfiguration, CLCServerApplicationSession session) {}
}
