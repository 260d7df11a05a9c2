package com.zalvevio.server.bundle.command.master.automaticrecyclecleanup;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.recyclebincleanup.RecycleBinCleanupParameters;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.command.master.AbstractMasterCommand;
import com.zalvevio.server.command.master.MasterProxy;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.ServerServiceException;

import javax.servlet.ServletContext;

/**
 * Master command that starts the automated recycle bin clean-up.
 */
public class RecycleBinCleanupCommand extends AbstractMasterCommand
{
  /**
   * Static key for the command.
   */
  public static final String CLASSKEY = "com.zalvevio.server.bundle.command.master.automaticrecyclecleanup.RecycleBinCleanupCommand";


  /**
   * Create parameters for the command
   */
  @Override
  protected ServerCommandParameters createParameters()
  {
    return new RecycleBinCleanupParameters();
  }


  /**
   * Create an instance of the command
   */
  @Override
  public ServerCommand createInstance()
  {
    // Each instance gets the same application context; without init, getApplicationContext would
    // return null inside createExecuteable.
    RecycleBinCleanupCommand rbc = new RecycleBinCleanupCommand();
    rbc.init(getApplicationContext());
    return rbc;
  }

  /**
   * The version of this command
   */
  @Override
  public double getVersion()
  {
    return 0.1;
  }


  /**
   * The class key {@link #CLASSKEY}
   */
  @Override
  public String getClassKey()
  {
    return RecycleBinCleanupCommand.CLASSKEY;
  }


  /**
   * The name of the command
   */
  @Override
  public String getName()
  {
    return "Automated recycle bin clean-up";
  }


  /**
   * Create the {@link RecycleBinCleanupProcess}
   *
   * @throws ServerServiceException
   *           if the parameters are not {@link RecycleBinCleanupParameters}
   */
  @Override
  public ClcProcess createExecuteable(CLCServerProcessHolder serverProcessHolder,
      CLCServerApplicationSession session,
      ServletContext servletContext, ServerCommandParameters params,
      MasterProxy commandProxy) throws ServerServiceException
  {
    // Parameters of any other type fall through to the ServerServiceException thrown below.
    if (params instanceof RecycleBinCleanupParameters)
    {
      // The id and minimum age are copied into the process here, so later changes to the
      // parameters object do not affect a process that was already created.
      return new RecycleBinCleanupProcess(getApplicationContext(),
          getName(),
          ((RecycleBinCleanupParameters)params).getPersistenceModelId(),
          ((RecycleBinCleanupParameters)params)
              .getMinimumAgeInMilliseconds(),
          commandProxy,
          session);
    }
    throw new ServerServiceException("RecycleBinCleanup master process can only handle RecycleBinCleanupParameters, got "
        + params.getClass().getCanonicalName());
  }

}
