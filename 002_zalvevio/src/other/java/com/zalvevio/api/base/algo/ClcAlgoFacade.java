package com.zalvevio.api.base.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

/**
 * A facade for accessing internal functionality from the CLC core.
 * This is a singleton - call getInstance() to access.
 */
public abstract class ClcAlgoFacade
{
  private static ClcAlgoFacade createInstance()
  {
    // Loaded by name through reflection, so moving or renaming the implementation class fails here
    // at runtime, not at compile time.
    String className = "com.zalvevio.base.algo.ClcAlgoFacadeImpl";
    try
    {
      return (ClcAlgoFacade)Class.forName(className).newInstance();
    }
    catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
      ClcLogger.Core.error("Problem instantiating: '"+className+"'", ex);
      // On failure the error is logged and getInstance() returns null for as long as this class
      // stays loaded.
      return null;
    }
  }


  private static final ClcAlgoFacade INSTANCE = createInstance();
  /**
   * @return The singleton ClcAlgoFacade instance
   */
  public static ClcAlgoFacade getInstance()
  {
    return INSTANCE;
  }

  /**
   * @param appContext The ApplicationContext that the algorithm should operate in
   * @return The algorithm that imports a file into a track
   */
  public abstract Algo getImportTrackAlgo(ApplicationContext appContext);
}
