/*
 * Wraps the in-context server API so that four read calls hand back clones made by BeanCloner
 * instead of the objects the superclass returns: all loaded command references, one loaded command
 * reference, a configuration module and the installed workflow list. Every clone is built with the
 * BaseImplementationProvider class loader, so the caller gets instances of that loader's classes.
 * All other calls, and both constructors, pass straight through to CLCServerInContext.
 */
package com.zalvevio.server.services.local;

import com.zalvevio.api.clientserver.services.serialization.BeanCloner;
import com.zalvevio.baseimplementation.BaseImplementationProvider;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.workflow.InstalledWorkflows;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.PluginManagementException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.exceptions.SessionInvalidatedByAdminException;
import com.zalvevio.server.model.CLCServerApplicationSession;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

// Used to clone the returned objects
public class CLCServerApiLocal extends CLCServerInContext
{

  /**
   * Without a caller's request, the superclass supplies a new LocalServletRequest as the current
   * request.
   */
  public CLCServerApiLocal(CLCServerApplicationSession userContext, ServletContext servletContext)
  {
    super(userContext, servletContext);
  }

  public CLCServerApiLocal(CLCServerApplicationSession userContext, ServletContext servletContext, HttpServletRequest request)
  {
    super(userContext, servletContext, request);
  }

  @Override
  public ServerCommandReference[] getServerCommandRefsLoaded(String sessionId) throws ServiceException, NotAuthorizedException
  {
    ServerCommandReference[] commands = super.getServerCommandRefsLoaded(sessionId);
    // The whole array is cloned in one call, so each element comes back through the same class
    // loader as in the single-reference variant below.
    return BeanCloner.beanClone(commands, BaseImplementationProvider.getClassLoader());
  }

  @Override
  public ServerCommandReference getServerCommandRefLoaded(String sessionId, String ref) throws NotAuthorizedException, ServiceException
  {
    ServerCommandReference command = super.getServerCommandRefLoaded(sessionId, ref);
    return BeanCloner.beanClone(command, BaseImplementationProvider.getClassLoader());
  }

  @Override
  public ServerConfiguration getServerConfiguration(String sessionId, ServerConfigurationModule module) throws ServiceException
  {
    ServerConfiguration configuration = super.getServerConfiguration(sessionId, module);
    // The module's configuration is cloned only after the superclass has fetched it for the
    // session, so the same class-loader rule holds as for command references.
    return BeanCloner.beanClone(configuration, BaseImplementationProvider.getClassLoader());
  }

  @Override
  public InstalledWorkflows workflowManagerList(String sessionId) throws NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, PluginManagementException
  {
    InstalledWorkflows installedWorkflows = super.workflowManagerList(sessionId);
    return BeanCloner.beanClone(installedWorkflows, BaseImplementationProvider.getClassLoader());
  }
}
