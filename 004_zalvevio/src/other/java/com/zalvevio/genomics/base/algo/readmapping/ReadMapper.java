/*
 * Maps reads to references and returns the result as a match track. An executor runs the mapper
 * and may leave a mapping output file. That file is read into a consumer index, a read counter and
 * a stats collector, and the index then builds the track. When the mapper leaves no file, the
 * method builds an empty track with one tracklet for each chromosome. The caller's temporary
 * object manager frees the reads, the output file and the indexes as each one stops being needed.
 */
package com.zalvevio.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.assembly.cell.TrackMatchConsumerIndex;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchManager;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMapperFacade;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoExecutableVariant;
import com.zalvevio.api.genomics.base.algo.readmapping.Reads;
import com.zalvevio.api.genomics.base.algo.readmapping.References;
import com.zalvevio.genomics.base.algo.assembly.cell.CountingReadConsumerIndex;
import com.zalvevio.genomics.base.algo.assembly.cell.ReadMappingStatsCollector;

import java.io.IOException;

public class ReadMapper implements ReadMapperFacade {

    private ReadMappingExecutor mapper;
    private ReadMappingParameters parameters;

    public ReadMapper(ReadMappingParameters parameters, ApplicationContext context,
                      TemporaryObjectManager temporaryObjectManager, ReadMappingAlgoExecutableVariant executable) {
        // Executor and parameters are kept together so each mapReads call runs the mapper and
        // builds its index from the same settings.
        mapper = new ReadMappingExecutor(parameters, context, temporaryObjectManager, executable);
        this.parameters = parameters;
    }



    @Override
    public MatchTrack mapReads(Reads reads, References references,
                               TemporaryObjectManager manager)
            throws AlgoException, InterruptedException, IOException, PersistenceException {
        // A null result means no mapping output, which selects the empty-track branch below.
        FileUtil.TemporaryFileManager result = mapper.runMapper(references, reads, NullActivity.INSTANCE);

        manager.disposeCleanupables(reads);

        // The index comes from a factory and is then wrapped, so the handler feeds the wrapper
        // while the inner index stays reachable through getDelegate.
        CasMatchResult.MatchConsumerIndex delegat=new DefaultConsumerIndexFactory().createReadConsumerIndex(references.getGenome(), parameters.getAlgoParameters());
         DelegatingMatchConsumerIndex index = new DelegatingMatchConsumerIndex(delegat);
        ReadMappingStatsCollector statsCollector = new ReadMappingStatsCollector(references.getGenome());
        CountingReadConsumerIndex countingIndex=new CountingReadConsumerIndex();
        
        // Registering makes the manager responsible for these indexes on both branches; only the
        // branch with mapper output disposes them here.
        manager.registerCleanupables(index, countingIndex);
        MatchCasBuilder.MatchHandler handler= MatchHandlerFactory.createMatchHandler(index, countingIndex, statsCollector);
        
        if(result!=null) {
            MatchManager assemblyManager=new MatchManager(handler, reads.asReadsProvider());
            // The count returned is the number of reads mapped before trimming, and it is passed
            // on to createTrack.
            long totalNumberOfReadsMappedBeforeTrim=assemblyManager.readCasFile(result.file, NullActivity.INSTANCE);
            manager.disposeCleanupables(result);
            // This cast fails with ClassCastException unless the factory's index is a
            // TrackMatchConsumerIndex.
            TrackMatchConsumerIndex consumerIndex=(TrackMatchConsumerIndex) index.getDelegate();
            MatchTrack matchTrack=consumerIndex.createTrack(references, "match", totalNumberOfReadsMappedBeforeTrim, NullActivity.INSTANCE);
            // Disposed only after createTrack, since the track is built from the index's contents.
            manager.disposeCleanupables(references, index,  countingIndex);
            return matchTrack;
        }else {
            // No mapping output: build an empty match track with one tracklet per chromosome
            TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
            MatchTrackBuilder trackBuilder=trackFactory.createMatchTrackBuilder("empty", references.getGenome());
            // Each tracklet takes the mapping of its chromosome from the references, so the empty
            // track covers the whole genome.
            for(Chromosome chromosome:references.getGenome()) {
                Tracklet tracklet=trackFactory.createMatchTrackletBuilder(chromosome).finish(references.getMappingOf(chromosome));
                trackBuilder.add(tracklet);

            }

            // The empty branch leaves the references and indexes with the manager instead of
            // disposing them here.
            return trackBuilder.finish();


        }


    }

}
