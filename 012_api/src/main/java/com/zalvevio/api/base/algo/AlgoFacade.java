/*
 * Provides one process-wide instance of an abstract factory whose methods each return an Algo for
 * a given ApplicationContext. The instance is built once, during static initialization, by loading
 * a fixed implementation class name reflectively and calling its no-argument constructor. If that
 * fails, the error is logged and the singleton stays null for as long as the class is loaded.
 */
package com.zalvevio.api.base.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

public abstract class AlgoFacade {
  /**
   * Declared before INSTANCE because static initializers run in textual order, and createInstance
   * logs through this logger when it fails.
   */
  private final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, AlgoFacade.class);
  
  private final static AlgoFacade INSTANCE = createInstance();
  
  private static AlgoFacade createInstance() {
    String implClassName = "com.zalvevio.base.algo.AlgoFacadeImpl";
    AlgoFacade impl = null;
    try {
      Class <?> implClass = Class.forName(implClassName);
      Constructor <?> ctor = implClass.getDeclaredConstructor();
      // Any Exception here is caught below and leaves impl null. Examples are the class being
      // absent, having no usable no-argument constructor, or not extending AlgoFacade.
      impl = (AlgoFacade) ctor.newInstance();
    }
    catch (Exception e) {
      LOGGER.error("Could not load '" + implClassName + "'", e);
    }
    return impl;
  }
  
  /**
   * Returns the implementation singleton of {@code AlgoFacade}; may be {@code null}.
   * @return the implementation singleton
   */
  public static AlgoFacade getInstance() {
    return INSTANCE;
  }
  
  public abstract Algo getAlignmentAlgo(ApplicationContext ctx);
  
  public abstract Algo getOpenReadingFramesAlgo(ApplicationContext ctx);
  
  public abstract Algo getTranslateToProteinAlgo(ApplicationContext ctx);
  
  public abstract Algo getSecondaryPeakCallingAlgo(ApplicationContext ctx);
  
  public abstract Algo getAssembleSequencesAlgo(ApplicationContext ctx);
  
  public abstract Algo getAssembleSequencesToReferenceAlgo(ApplicationContext ctx);
  
  public abstract Algo getConvertToDnaAlgo(ApplicationContext ctx);
  
  public abstract Algo getConvertToRnaAlgo(ApplicationContext ctx);
  
  public abstract Algo getReverseComplementAlgo(ApplicationContext ctx);
  
  public abstract Algo getExtractConsensusSequenceAlgo(ApplicationContext ctx);
  
  public abstract Algo getTreeConstructionAlgo(ApplicationContext ctx);
  
  public abstract Algo getPfamDomainSearchAlgo(ApplicationContext ctx);
  
  public abstract Algo getSequenceStatisticsAlgo(ApplicationContext ctx);
}
