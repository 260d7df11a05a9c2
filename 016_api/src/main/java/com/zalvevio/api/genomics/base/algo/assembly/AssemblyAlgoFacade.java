/*
 * Gives access to one shared de novo assembly factory, whose implementation is loaded by name
 * through the thread's context class loader while this class initialises. Callers can assemble
 * directly with deNovoAssemble, which returns the assembly cluster paired with a sequence list.
 * They can also obtain an assembly Algo, optionally passing AssemblyExecutables that locate
 * external programs and check whether they are available.
 */
package com.zalvevio.api.genomics.base.algo.assembly;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;

import java.io.File;

public abstract class AssemblyAlgoFacade {

  private final static AssemblyAlgoFacade INSTANCE = createInstance();

  /**
   * Public read-length bounds, 15 and 55, for the short-read assembler; neither value is read
   * inside this class.
   */
  public static final int MIN_READ_LENGTH_FOR_SHORT_READ_ASSEMBLER = 15;

  public static final int MAX_READ_LENGTH_FOR_SHORT_READ_ASSEMBLER = 55;

  private static AssemblyAlgoFacade createInstance() {
    String name = "com.zalvevio.genomics.base.algo.assembly.AssemblyAlgoFacadeImpl";
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    try {
      return (AssemblyAlgoFacade) Class.forName(name, true, classLoader).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      ClcLogger.Core.error("Problem instantiating '" + name + "'", e);
      // A failed lookup is logged and leaves the shared instance null for as long as the class is
      // loaded.
      return null;
    }
  }

  public abstract Pair<AssemblySequenceCluster, SequenceList> deNovoAssemble(ApplicationContext context, AlgoParameters parms, SequenceList contigs, Activity activity)
          throws AlgoException, InterruptedException;

  public static AssemblyAlgoFacade getInstance() {
    return INSTANCE;
  }

  public abstract Algo createDeNovoAssemblyAlgo(ApplicationContext context);

  public abstract Algo createDeNovoAssemblyAlgo(ApplicationContext context, AssemblyExecutables executables);

  /**
   * Supplies executable files by name and an availability check, so the assembly Algo can be built
   * without fixed program locations.
   */
  public interface AssemblyExecutables {

    File getExecutable(ApplicationContext context, String name);

    boolean isAvailable(ApplicationContext context, String mappingMethodName, OutputHandler handler, Algo algo);

  }
}
