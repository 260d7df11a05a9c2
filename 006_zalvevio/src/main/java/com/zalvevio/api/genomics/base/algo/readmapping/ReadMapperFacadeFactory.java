/*
 * Builds read-mapping objects by loading implementation classes by name through the current
 * thread's context class loader and calling a public constructor reflectively, so this package
 * needs no compile-time link to them. The four-argument createReadMapperFacade is the core path,
 * and the three-argument form passes DEFAULT_READ_MAPPING_ALGO_EXECUTABLE_VARIANT to it. Both
 * factory methods log any reflective failure and return null, so callers must check the result
 * before use.
 */
package com.zalvevio.api.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algo.AlgoFacade;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.util.exec.CommandLineCall;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCommandLine;
import com.zalvevio.api.genomics.base.algo.assembly.cell.TrackMatchConsumerIndex;

import java.io.File;

import org.slf4j.Logger;

/**
 * Utility class with methods to instantiate ReadMapperFacade and TrackMatchConsumerIndex.
 */
public class ReadMapperFacadeFactory
{
	/**
	 * Messages are logged under the AlgoFacade logger category rather than under this class.
	 */
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core,AlgoFacade.class);
	/**
	 * Resolved only at run time, so it must name a class with a public constructor taking
	 * ReadMappingParameters, ApplicationContext, TemporaryObjectManager and
	 * ReadMappingAlgoExecutableVariant, in exactly that order.
	 */
	private static final String CLASS = "com.zalvevio.genomics.base.algo.readmapping.ReadMapperFacadeImpl";
	/**
	 * Resolved the same way; the named class needs a public constructor taking a single Genome.
	 */
	private static final String TM_CONSUMER_CLASS = "com.zalvevio.genomics.base.algo.assembly.cell.TrackMatchConsumerIndexImpl";
	
	public static ReadMapperFacade createReadMapperFacade(ReadMappingParameters ip, ApplicationContext context, TemporaryObjectManager tom)
    {
        // Delegates with the default variant, so the result and its null-on-failure rule are the
        // same as for the four-argument form.
        return createReadMapperFacade(ip, context, tom, DEFAULT_READ_MAPPING_ALGO_EXECUTABLE_VARIANT);
    }
	
	public static ReadMapperFacade createReadMapperFacade(ReadMappingParameters ip, ApplicationContext context, TemporaryObjectManager tom,
		ReadMappingAlgoExecutableVariant readMappingAlgoExecutableVariant)
    {
        try
        {
			// forName with initialize set to true runs the class's static initialisers before the
			// constructor is looked up; a constructor that throws surfaces as
			// InvocationTargetException, a ReflectiveOperationException, so it also ends in null
			// below.
			return (ReadMapperFacade) Class.forName(ReadMapperFacadeFactory.CLASS, true, Thread.currentThread().getContextClassLoader())
                    .getConstructor(ReadMappingParameters.class, ApplicationContext.class, TemporaryObjectManager.class, ReadMappingAlgoExecutableVariant.class)
			                                .newInstance(ip,context, tom, readMappingAlgoExecutableVariant);
        } catch (ReflectiveOperationException e)
        {
			LOGGER.error("Problem instantiating '" + ReadMapperFacadeFactory.CLASS + "'", e);
			return null;
		}
	}

    /**
     * Default variant: locates its executable through CommandLineCall and adds no extra
     * command-line options.
     */
    public static final ReadMappingAlgoExecutableVariant DEFAULT_READ_MAPPING_ALGO_EXECUTABLE_VARIANT =
            new ReadMappingAlgoExecutableVariant()
            {

                @Override
                public File getExecutable(ApplicationContext appContext)
                {
                    return CommandLineCall.getExecutableFile(appContext, "clc_mapper_ilo");
                }

                @Override
                public boolean isAvailable(ApplicationContext appContext)
                {
                    // Looks the executable up again on each call and reports only whether the file
                    // exists.
                    return getExecutable(appContext).exists();
                }

                @Override
                public long estimateReferenceIndexFileSize(long genomeLength)
                {
                    // Linear estimate computed in double and truncated toward zero by the cast: a
                    // genome of 1,000,000 bases gives 1000 + 960,000 = 961,000.
                    return (long) (1000 + ((double) genomeLength * 0.96));
                }

                @Override
                public String getReferenceIndexID()
                {
                    return "affine_read_mapper";
                }

                @Override
                public void setCustomCommandLineParameters(ReadMapperCommandLine commandLine, AlgoParameters ip)
                {
                    // do nothing here
                }

                @Override
                public ReadMapperCommandLine createReadMapperCommandLine()
                {
                    return new ReadMapperCommandLine(ReadMapperCommandLine.PlatformHints.SUPPORTED);
                }
            };

	/**
	 * Instantiates a {@link com.zalvevio.api.genomics.base.algo.assembly.cell.TrackMatchConsumerIndex}, relying on introspection to find the implementation class. 
	 *  
	 * @param genome The genome to work with.
	 * @return The instantiated index, or null if instantiation failed.
	 */
	public static TrackMatchConsumerIndex createTrackMatchConsumerIndex(Genome genome)
	{
		try
		{
			// Same loading path as the facade; a class that loads but does not implement
			// TrackMatchConsumerIndex makes this cast throw ClassCastException, which the catch
			// below does not handle.
			return (TrackMatchConsumerIndex) Class.forName(ReadMapperFacadeFactory.TM_CONSUMER_CLASS, true, Thread.currentThread().getContextClassLoader())
					.getConstructor(Genome.class)
					.newInstance(genome);
		} catch (ReflectiveOperationException e)
		{
			LOGGER.error("Problem instantiating '" + ReadMapperFacadeFactory.TM_CONSUMER_CLASS + "'", e);
			return null;
		}
	}
}
