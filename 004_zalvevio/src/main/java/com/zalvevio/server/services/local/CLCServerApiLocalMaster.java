/*
 * Serves as the server API for child commands submitted by a running master command. Each queued
 * command is given the master's execution environment and sharing preferences, then recorded as a
 * child of the process in processHolder. The holder's output must be a MasterCommandOutput;
 * otherwise queueing fails with a ServiceException before anything is submitted. Read calls keep
 * the cloning behaviour inherited from CLCServerApiLocal.
 */
package com.zalvevio.server.services.local;

import com.zalvevio.api.clientserver.services.serialization.BeanCloner;
import com.zalvevio.baseimplementation.BaseImplementationProvider;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.SharingPreferences;
import com.zalvevio.client.thin.model.command.master.MasterCommandOutput;
import com.zalvevio.client.thin.model.exceptions.CommandInstantiationException;
import com.zalvevio.client.thin.model.exceptions.MaintenanceModeException;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.executionenvironment.ServerExecutionEnvironment;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class CLCServerApiLocalMaster extends CLCServerApiLocal
{
  /**
   * Holds the master command's process; each child command id returned by queueExecute is added to
   * it.
   */
  private CLCServerProcessHolder processHolder;
  private ServerExecutionEnvironment executionEnvironment;
  private SharingPreferences sharingPreferences;

  public CLCServerApiLocalMaster(CLCServerApplicationSession session, ServletContext servletContext, CLCServerProcessHolder processHolder, ServerExecutionEnvironment executionEnvironment, SharingPreferences sharingPreferences)
  {
    super(session, servletContext);
    this.executionEnvironment = executionEnvironment;
    this.sharingPreferences = sharingPreferences;
    this.processHolder = processHolder;
  }


  public CLCServerApiLocalMaster(CLCServerApplicationSession session, ServletContext servletContext, CLCServerProcessHolder processHolder, ServerExecutionEnvironment executionEnvironment, SharingPreferences sharingPreferences, HttpServletRequest request)
  {
    super(session, servletContext, request);
    this.executionEnvironment = executionEnvironment;
    this.sharingPreferences = sharingPreferences;
    this.processHolder = processHolder;
  }

  @Override
  public String queueExecute(String sessionId, ServerCommandReference ref) throws CommandInstantiationException, NotAuthorizedException, ServiceException, MaintenanceModeException
  {
    String cmdRef;
    if (processHolder.getProcessOutput() instanceof MasterCommandOutput) {
      ServerCommandParameters parameters = ref.getCommandParameters();
      // The environment and preferences are cloned on every call before being set on the child's
      // parameters, replacing whatever ref carried.
      parameters.setExecutionEnvironment(BeanCloner.beanClone(executionEnvironment, BaseImplementationProvider.getClassLoader()));
      parameters.setSharingPreferences(BeanCloner.beanClone(sharingPreferences, BaseImplementationProvider.getClassLoader()));
      cmdRef = super.queueExecute(sessionId, ref);

      // The id is recorded only after queueing returns; if super.queueExecute throws, no child is
      // added to the holder.
      processHolder.addChildProcessId(cmdRef);
    }
    else {
      // Reached when the held output is not a MasterCommandOutput, which includes the case where
      // it is null.
      throw new ServiceException("The ServerCommandOutput from a Master command must implement HasChildProcesses");
    }

    return cmdRef;
  }
}
