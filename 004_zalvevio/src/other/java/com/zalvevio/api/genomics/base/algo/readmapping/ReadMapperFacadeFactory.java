package com.zalvevio.api.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algo.AlgoFacade;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.util.exec.CommandLineCall;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCommandLine;

import java.io.File;
import java.lang.reflect.Constructor;

import org.slf4j.Logger;

/**
 * Factory for the read mapper facade.
 * The implementation is loaded reflectively by class name.
 */
public class ReadMapperFacadeFactory {

  /**
   * Messages are logged under the AlgoFacade category.
   */
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, AlgoFacade.class);

  /**
   * The implementation is loaded by this name and must implement ReadMapperFacade.
   */
  private static final String CLASS = "com.zalvevio.genomics.base.algo.readmapping.m";

  /**
   * Create a ReadMapper.
   *
   * This parameter implementation should correspond to that of the constructor
   * of the ReadMapper implementation.
   * @param parameters algo parameters
   * @param appContext application context
   * @param manager TemporaryObjectManager
   * @return read mapper if successful, otherwise null
   */
  public static ReadMapperFacade createReadMapperFacade(
      ReadMappingParameters parameters, ApplicationContext appContext, TemporaryObjectManager manager
  ) {
    // Uses the default executable variant defined below.
    return createReadMapperFacade(parameters, appContext, manager, ReadMapperFacadeFactory.DEFAULT_READ_MAPPING_ALGO_EXECUTABLE_VARIANT);
  }
  /**
   * Create a ReadMapper.
   *
   * This parameter implementation should correspond to that of the constructor
   * of the ReadMapper implementation.
   * @param parameters algo parameters
   * @param appContext application context
   * @param manager TemporaryObjectManager
   * @param executableVariant the mapper executable variant to use
   * @return read mapper if successful, otherwise null
   */
  public static ReadMapperFacade createReadMapperFacade(
      ReadMappingParameters parameters,
      ApplicationContext appContext,
      TemporaryObjectManager manager,
      ReadMappingAlgoExecutableVariant executableVariant
  ) {
    try {
      // Uses the context class loader and runs static initialisation of the loaded class.
      Class readMapperClass = Class.forName( CLASS, true, Thread.currentThread().getContextClassLoader());
      // The class needs a public constructor taking exactly these four types in this order.
      Constructor constructor = readMapperClass.getConstructor( ReadMappingParameters.class, ApplicationContext.class, TemporaryObjectManager.class, ReadMappingAlgoExecutableVariant.class);
      return (ReadMapperFacade) constructor.newInstance( parameters, appContext, manager, executableVariant);
    } catch ( ReflectiveOperationException e) {
      LOGGER.error( "Problem instantiating 'com.zalvevio.genomics.base.algo.readmapping.ReadMapperFacadeImpl'", e);
      return null;
    }
  }

  public static final ReadMappingAlgoExecutableVariant DEFAULT_READ_MAPPING_ALGO_EXECUTABLE_VARIANT = new ReadMappingAlgoExecutableVariant() {
    @Override
    public File getExecutable(ApplicationContext appContext) {
      return CommandLineCall.getExecutableFile(appContext, "clc_mapper_ilo");
    }

    @Override
    public boolean isAvailable(ApplicationContext appContext) {
      // The variant counts as available only when the executable file exists.
      return getExecutable(appContext).exists();
    }

    @Override
    public long estimateReferenceIndexFileSize(long totalSequenceLength) {
      // For example, 1,000,000 bases give 1000 + 960,000 = 961,000. The cast truncates any
      // fraction.
      return (long) (1000 + 0.96 * totalSequenceLength );
    }

    @Override
    public String getReferenceIndexID() {
      return "affine_read_mapper";
    }

    @Override
    public void setCustomCommandLineParameters(ReadMapperCommandLine mapperCommandLine, AlgoParameters algoParameters) {

    }

    @Override
    public ReadMapperCommandLine createReadMapperCommandLine() {
      return new ReadMapperCommandLine( ReadMapperCommandLine.PlatformHints.SUPPORTED);
    }
  };
}
