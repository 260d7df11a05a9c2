/*
 * Declares the pair-distance estimator as channels plus a calculate step: read FASTA descriptions
 * and index files come in, and a PairDistResult goes out. The implementation is loaded by class
 * name through the thread's context class loader, so this interface compiles without it.
 */
package com.zalvevio.api.genomics.base.pairdist;

import com.zalvevio.api.base.algorithm.ActivityProvider;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCommandLine;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoExecutableVariant;

import java.lang.reflect.Constructor;

public interface EstimateReadPairedDistanceAlgletFacade {

    static EstimateReadPairedDistanceAlgletFacade createInstance(ApplicationContext ctx,
                                                                 ReadMapperCommandLine readMapperCommandLine,
                                                                 ReadMappingAlgoExecutableVariant variant) {
        try {
            // Passing true to Class.forName initializes the class; the implementation must have a
            // constructor taking exactly these three types in this order.
            Class<?> impl = Class.forName("com.zalvevio.genomics.base.algo.pairdist.EstimateReadPairedDistanceAlgletFacadeImpl", true, Thread.currentThread().getContextClassLoader());
            Constructor<?> constructor = impl.getDeclaredConstructor(ApplicationContext.class, ReadMapperCommandLine.class, ReadMappingAlgoExecutableVariant.class);
            return (EstimateReadPairedDistanceAlgletFacade)constructor.newInstance(ctx, readMapperCommandLine, variant);
        } catch (ReflectiveOperationException e) {
            ClcLogger.Core.error("Problem instantiating 'com.zalvevio.genomics.base.algo.pairdist.EstimateReadPairedDistanceAlgletFacadeImpl'", e);
            return null;
        }
    }

    InputChannel<FastaReadFileDescription> getReadFastaInputChannel();

    InputChannel<FileUtil.TemporaryFileManager> getIndexFileInputChannel();

    OutputChannel<PairDistResult> getPairDistanceOutputChannel();

    void calculate(AlgoParameters parameters, TemporaryObjectManager temporaryObjectManager, ActivityProvider activityProvider) throws AlgoException, InterruptedException;
}
