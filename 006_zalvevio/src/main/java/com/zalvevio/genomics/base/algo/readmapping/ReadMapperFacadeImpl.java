/*
 * Maps reads and turns the mapper's cas output into a match track. mapReads runs the mapper and
 * builds a match consumer index for the reference genome, plus a read consumer and a statistics
 * consumer. A match manager then replays the cas file through a handler that feeds them. Reads,
 * the cas file, the consumers and the references are released through the temporary object manager
 * at set points along the way.
 */
package com.zalvevio.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.assembly.cell.TrackMatchConsumerIndex;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchManager;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMapperFacade;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoExecutableVariant;
import com.zalvevio.api.genomics.base.algo.readmapping.Reads;
import com.zalvevio.api.genomics.base.algo.readmapping.References;
import com.zalvevio.genomics.base.algo.assembly.cell.DisposingReadConsumerIndex;
import com.zalvevio.genomics.base.algo.assembly.cell.ReadMappingStatsConsumer;

import java.io.IOException;

public class ReadMapperFacadeImpl implements ReadMapperFacade {

	private ReadMapper mapper;
	private ReadMappingParameters params;
	
	/**
	 * The same parameters go to the mapper and are also kept here for the consumer index settings.
	 */
	public ReadMapperFacadeImpl(ReadMappingParameters params, ApplicationContext context, TemporaryObjectManager tom, ReadMappingAlgoExecutableVariant executableVariant) {
		mapper = new ReadMapper(params, context, tom, executableVariant);
		this.params = params;
	}

	@Override
	public MatchTrack mapReads(Reads reads,
			References references, TemporaryObjectManager tom)
			throws AlgoException, InterruptedException, IOException,
			PersistenceException {
		// Progress is not reported, because the mapper runs with the null activity.
		FileUtil.TemporaryFileManager casFile = mapper.mapReads(references, reads, NullActivity.INSTANCE);
		
		// dispose reads
		tom.disposeCleanupables(reads);
		
		MatchConsumerReferenceStrategy matchConsumerStrategy = new MatchConsumerReferenceStrategy();
		CasMatchResult.MatchConsumerIndex matchConsumerIndex = matchConsumerStrategy.createTrackMatchConsumer(references.getGenome(), params.getAlgoParameters());
		MatchConsumerIndexWrapper matchConsumer = new MatchConsumerIndexWrapper(matchConsumerIndex);
		
		//TODO: The stats consumer should not be here!
		ReadMappingStatsConsumer statsConsumer = new ReadMappingStatsConsumer(references.getGenome());
		
		com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult.ReadConsumerIndex readConsumer = new DisposingReadConsumerIndex();
		
		//TODO: The references temfile should really be disposed
		tom.registerCleanupables(new Cleanupable[]{matchConsumer, readConsumer});
		
		MatchCasBuilder.MatchHandler matchHandler = MatchHandlerImpl.getMatchHandler(matchConsumer,readConsumer, statsConsumer);

		if (casFile != null) {
			MatchManager matchManager = new MatchManager(matchHandler, reads.asReadsProvider());
			// The count returned by the reader is passed on to the track as its mapped-read count.
			long mappedReadCount = matchManager.readCasFile(casFile.file, NullActivity.INSTANCE);
			
			//Dispose the cas file
			tom.disposeCleanupables(casFile);
			
			// TODO: Change the naming of the track !!!
			MatchTrack track = ((TrackMatchConsumerIndex)matchConsumer.getMatchConsumerIndex()).createTrack(references, "match",mappedReadCount, NullActivity.INSTANCE);
			
			
			//This does not really seem right but will be like this for now the consumer cannot properly disposed 
			tom.disposeCleanupables(references, matchConsumer, readConsumer);
			return track;
		} else {
			// Builds a track named empty over the reference genome, with one tracklet per
			// chromosome. Each tracklet is finished from that chromosome's reference symbols
			// without adding any matches.
			TrackFactory factory = FactoryManager.getInstance().getTrackFactory();
			MatchTrackBuilder matchTrackBuilder = factory.createMatchTrackBuilder(
					"empty", references.getGenome());
			for (Chromosome chromosome : references.getGenome()) {
				MatchTracklet tracklet = factory.createMatchTrackletBuilder(chromosome).finish(
						(SymbolSource) references.getMappingOf(chromosome));
				matchTrackBuilder.add(tracklet);
			}
			return matchTrackBuilder.finish();
		}
	}

	

}
