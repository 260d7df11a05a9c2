/*
 * Master command that rebuilds the index of one persistence model, named by a string parameter.
 * Its reference is built once in the constructor and offers the single parameter
 * "persistenceModelId" with an empty default. createExecuteable reads that id, resolves the model
 * and returns an inner process that, when run, opens an authenticator session with the caller's
 * credentials, runs the index rebuild and then ends the authenticator session. An authentication
 * failure is handed to the process holder and stops the process before any rebuild starts.
 */
package com.zalvevio.server.command;

import com.zalvevio.api.base.persistence.RebuildIndexProcess;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.ObjectNotFoundException;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.ServerServiceException;
import com.zalvevio.server.model.command.MasterCommand;
import com.zalvevio.server.services.ModelService;
import com.zalvevio.server.tools.EmptyIcon;

import java.util.HashMap;

import javax.servlet.ServletContext;

public class RebuildIndexCommand implements MasterCommand
{
  /**
   * Built once per instance; getReference returns this same object on every call.
   */
  private ServerCommandReference reference;
  public static final String PERSISTENCE_MODEL_PARAM_KEY = "persistenceModelId";
  private String name = "Rebuild Index";
  private String classKey = "rebuild_index";

  public RebuildIndexCommand()
  {
    super();
    // The name and classKey field initializers run before this body, so both values are already
    // set here.
    reference = new ServerCommandReference();
    reference.setId(classKey);
    reference.setName(name);
    reference.setVersion(getVersion());
    HashMap<String, String> params = new HashMap<String, String>();
    // Advertises the one parameter key with an empty default; createExecuteable reads the value
    // stored under this key.
    params.put(RebuildIndexCommand.PERSISTENCE_MODEL_PARAM_KEY, "");
    ServerCommandParameters scp = new ServerCommandParameters();
    scp.setParameters(params);
    reference.setCommandParameters(scp);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zalvevio.server.api.command.ServerCommand#init(com.zalvevio.api.base.session
   * .ApplicationContext)
   */
  public void init(ApplicationContext context)
  {
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zalvevio.server.api.command.ServerCommand#createInstance()
   */
  public ServerCommand createInstance()
  {
    // Returns a new command with its own reference; init stores nothing, so there is nothing to
    // carry over.
    return new RebuildIndexCommand();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zalvevio.server.api.command.ServerCommand#getReference()
   */
  public ServerCommandReference getReference()
  {
    return reference;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zalvevio.server.api.command.ServerCommand#getVersion()
   */
  public double getVersion()
  {
    return 1.0;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zalvevio.server.api.command.ServerCommand#getClassKey()
   */
  public String getClassKey()
  {
    return classKey;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zalvevio.server.api.command.ServerCommand#getName()
   */
  public String getName()
  {
    return name;
  }

  public ClcProcess createExecuteable(CLCServerProcessHolder serverProcessHolder,
      CLCServerApplicationSession session, ServletContext servletContext,
      ServerCommandParameters params)
      throws ServerServiceException
  {
    // A missing key gives a null id, which is passed on unchanged to the model lookup.
    String persistenceModelKey = (String)params.getParameters().get(
        RebuildIndexCommand.PERSISTENCE_MODEL_PARAM_KEY);
    return createRebuildProcess(serverProcessHolder, persistenceModelKey, session);
  }

  private RebuildIndexProcess createRebuildProcess(CLCServerProcessHolder serverProcessHolder,
      String persistenceModelKey, CLCServerApplicationSession session) throws ServerServiceException
  {
    PersistenceModel pm = PersistenceModelManager.getInstance().getPersistenceModel(
        persistenceModelKey);
    try
    {
      // An unknown id becomes a ServerServiceException wrapping an ObjectNotFoundException that
      // names the id; the catch rethrows it unchanged.
      if (pm == null)
      {
        throw new ServerServiceException(new ObjectNotFoundException(
            "Persistence Model with id \"" + persistenceModelKey + "\" not found."));
      }
    }
    catch (ServerServiceException se)
    {
      throw passThroughException(se);
    }
    // The process uses the shared application context from ModelService, since this command keeps
    // no context of its own.
    ApplicationContext ac = ModelService.getInstance().getSharedApplicationContext();
    // session and serverProcessHolder are assigned on the next lines, after construction; run uses
    // both, so they must be set before the process is started.
    RebuildIndexProcess rebuildIndexProc = new CommandRebuildIndex(ac, pm, new ProgressMeasurer());

    ((CommandRebuildIndex)rebuildIndexProc).session = session;
    ((CommandRebuildIndex)rebuildIndexProc).serverProcessHolder = serverProcessHolder;
    return rebuildIndexProc;
  }

  private class CommandRebuildIndex extends RebuildIndexProcess
  {
    /**
     * Kept separately so run can open and close the authenticator session on the same model given
     * to the rebuild.
     */
    public PersistenceModel commandPersistenceModel;

    public CLCServerApplicationSession session;

    public CLCServerProcessHolder serverProcessHolder;

    public CommandRebuildIndex(ApplicationContext context, PersistenceModel pm,
        Activity progressMeasurer)
    {
      super(context, pm, progressMeasurer);
      this.commandPersistenceModel = pm;
      this.setIcon(new EmptyIcon());
    }

    @Override
    public void run()
    {

      try
      {
        // Authentication comes first; if it fails, no rebuild work has begun.
        beginAuthenticatorSession(commandPersistenceModel, session);
      }
      catch (AuthenticationFailureException e)
      {
        e.printStackTrace();
        progressMeasurer.setCurrentActivity("Authentication failure");
        serverProcessHolder.addException(e);
        // Stops the process and returns without ending the authenticator session, as none was
        // opened.
        super.doStop();
        return;
      }
      try
      {

        super.run();
      }
      finally
      {
        // Ends the authenticator session even when the rebuild throws.
        endAuthenticatorSession(commandPersistenceModel);
      }

    }
  }

  public void cleanup()
  {

  }

  /**
   * Only a PersistenceModel can carry an authenticator; a null structure, another type, or a model
   * without an authenticator needs no session end.
   */
  private void endAuthenticatorSession(PersistenceStructure p)
  {
    if (p instanceof PersistenceModel)
    {
      Authenticator auth = ((PersistenceModel)p).getAuthenticator();
      if (auth != null)
      {
        auth.endSession();
      }
    }
  }

  private void beginAuthenticatorSession(PersistenceStructure p, CLCServerApplicationSession session)
      throws AuthenticationFailureException
  {
    try
    {
      // A null structure, one that is not a model, or a model without an authenticator skips
      // authentication and returns normally.
      if (p != null && p instanceof PersistenceModel)
      {
        Authenticator auth = ((PersistenceModel)p).getAuthenticator();
        try
        {
          if (auth != null)
          {
            // Signs in with the user name and password of the server session that asked for the
            // command.
            auth.beginSession(session.getUsername(), new String(session.getPassword()));
          }
        }
        catch (AuthenticationFailureException e)
        {
          throw passThroughException(e);
        }
      }
    }
    catch (AuthenticationFailureException e)
    {
      throw passThroughException(e);
    }
  }

  /**
   * Returns its argument unchanged and does nothing else, so callers can write it after throw and
   * keep the exception's exact type.
   */
  private static <E extends Exception> E passThroughException(E e)
  {
    return e;
  }

}
