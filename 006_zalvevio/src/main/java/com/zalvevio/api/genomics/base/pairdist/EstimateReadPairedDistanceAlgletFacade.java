/*
 * Describes a pair-distance estimation step. A static factory loads the implementation by
 * reflection. Two input channels take a read FASTA description and temporary index files, one
 * output channel yields the pair-distance result, and calculate runs the step with parameters, a
 * temporary-object manager and an activity provider.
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

public interface EstimateReadPairedDistanceAlgletFacade {

    /**
     * Unlike the multiplex computer provider, this uses the current thread's context class loader
     * and calls a three-argument constructor. Reflective failures are logged and turned into a
     * null return rather than an exception, so callers must check for null.
     */
    static EstimateReadPairedDistanceAlgletFacade createInstance(ApplicationContext context, ReadMapperCommandLine cmd, ReadMappingAlgoExecutableVariant variant) {
        try {
            return (EstimateReadPairedDistanceAlgletFacade) Class.forName( "com.zalvevio.genomics.base.algo.pairdist.EstimateReadPairedDistanceAlgletFacadeImpl", true, Thread.currentThread().getContextClassLoader() ).getDeclaredConstructor(ApplicationContext.class, ReadMapperCommandLine.class, ReadMappingAlgoExecutableVariant.class).newInstance(context, cmd, variant);
        } catch (ReflectiveOperationException e) {
            ClcLogger.Core.error("Problem instantiating 'com.zalvevio.genomics.base.algo.pairdist.EstimateReadPairedDistanceAlgletFacadeImpl'", e);
            return null;
        }
    }
    
    public InputChannel<FastaReadFileDescription> getReadFastaInputChannel();
    
    public InputChannel<FileUtil.TemporaryFileManager> getIndexFileInputChannel();
    
    public OutputChannel<PairDistResult> getPairDistanceOutputChannel();

    public void calculate(AlgoParameters parameters, TemporaryObjectManager temporaryObjectManager, ActivityProvider activityProvider) throws AlgoException, InterruptedException;
}
