/*
 * Supplies the facade through which a master command queues its children. getLocalServerFacade is
 * replaced so that the API is a CLCServerApiLocalMaster carrying the process holder, execution
 * environment and sharing preferences given here. That API is paired with the inherited login
 * stub.
 */
package com.zalvevio.server.services.local;

import com.zalvevio.api.server.facade.impl.ServerFacade;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.client.thin.model.command.SharingPreferences;
import com.zalvevio.client.thin.model.executionenvironment.ServerExecutionEnvironment;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;

import javax.servlet.ServletContext;

public class LocalServerFacadeMaster extends LocalServerFacade
{
  private ServerExecutionEnvironment executionEnvironment;
  /**
   * Kept separate from the superclass's lazily built facade; this one is created on the first call
   * to getLocalServerFacade and reused afterwards.
   */
  private CLCServerFacade facade2;
  private SharingPreferences sharingPreferences;
  private CLCServerProcessHolder processHolder;

  public LocalServerFacadeMaster(CLCServerApplicationSession session, ServletContext servletContext, CLCServerProcessHolder processHolder, ServerExecutionEnvironment executionEnvironment, SharingPreferences sharingPreferences)
  {
    super(session, servletContext);
    this.executionEnvironment = executionEnvironment;
    this.sharingPreferences = sharingPreferences;
    this.processHolder = processHolder;
  }

  @Override
  public CLCServerFacade getLocalServerFacade()
  {
    if (facade2 == null) {
      CLCServerApiLocalMaster api = new CLCServerApiLocalMaster(getUserContext(), getServletContext(), processHolder, executionEnvironment, sharingPreferences);
      facade2 = new ServerFacade(getLoginManager(), api);
    }
    return facade2;
  }
}
