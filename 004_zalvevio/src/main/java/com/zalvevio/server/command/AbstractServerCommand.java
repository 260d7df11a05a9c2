/*
 * Base for server commands that keeps the application context given to init and describes the
 * command as a ServerCommandReference built from subclass hooks. Subclasses give the class key,
 * name and version, and may override createParameters and createOutputObject to supply typed
 * objects; the defaults return plain instances. getApplicationContext returns null until init has
 * been called.
 */
package com.zalvevio.server.command;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.server.api.command.ServerCommand;

public abstract class AbstractServerCommand implements ServerCommand
{
  private ApplicationContext applicationContext;

  public void init(ApplicationContext ac)
  {
    this.applicationContext = ac;
  }

  /**
   * Builds a new reference on each call, calling the hooks again each time.
   */
  public ServerCommandReference getReference()
  {
    ServerCommandReference scr = new ServerCommandReference();
    scr.setCommandOutputType(createOutputObject());
    scr.setCommandParameters(createParameters());
    scr.setId(getClassKey());
    scr.setName(getName());
    scr.setVersion(getVersion());
    return scr;
  }

  protected ApplicationContext getApplicationContext()
  {
    return applicationContext;
  }

  protected ServerCommandParameters createParameters()
  {
    return new ServerCommandParameters();
  }

  protected ServerCommandOutput createOutputObject()
  {
    return new ServerCommandOutput();
  }

}
