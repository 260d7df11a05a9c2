/*
 * Collects read matches per chromosome and turns them into one match track for the whole genome.
 * The constructor registers one tracklet-builder creator per chromosome with a
 * MatchConsumerManager, in genome iteration order. During mapping, getMatchConsumer hands out the
 * manager's proxy for a reference index. createTrack then flushes the proxies into the real
 * tracklet builders, finishes them chromosome by chromosome into the track, and releases the
 * manager. It must therefore run once, after all matches are in. Reference names and lengths are
 * read from the genome by index.
 */
package com.zalvevio.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumerManager;
import com.zalvevio.api.genomics.base.algo.assembly.cell.TrackMatchConsumerIndex;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;
import com.zalvevio.datatypes.bioinformatics.sequencecluster.ComposableMatchConsumer;
import com.zalvevio.datatypes.bioinformatics.sequencecluster.MatchConsumerManagers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * Match consumer index that buffers the matches of each chromosome and builds a match track from them.
 */
public class ChromosomeTrackMatchConsumerIndex implements TrackMatchConsumerIndex {
   /**
    * Source of the chromosomes; a reference index is a chromosome's position in it.
    */
   private final Genome genome;
   /**
    * Set to null once cleanup or createTrack has released it; after that, getMatchConsumer can no
    * longer be used.
    */
   private MatchConsumerManager consumerManager;

   public ChromosomeTrackMatchConsumerIndex(Genome genome) throws InterruptedException {
      this.genome = genome;
      List<MatchConsumerManagers.MatchConsumerCreator> consumers = new ArrayList<MatchConsumerManagers.MatchConsumerCreator>(genome.size());
      Iterator it = genome.iterator();

      while(it.hasNext()) {
         final Chromosome chromosome = (Chromosome)it.next();
         // The chromosome is captured per iteration, so each creator builds a tracklet builder for
         // its own chromosome when the manager asks for one with a read-group indexer.
         MatchConsumerManagers.MatchConsumerCreator factory = new MatchConsumerManagers.MatchConsumerCreator() {
            @Override
            public ComposableMatchConsumer create(ReadGroupIndexer rgIndexer) {
               return (ComposableMatchConsumer) FactoryManager.getInstance().getTrackFactory().createMatchTrackletBuilder(chromosome, rgIndexer);
            }
         };
         consumers.add(factory);
      }

      // The list position of each creator is the reference index later passed to getMatchConsumer.
      this.consumerManager = MatchConsumerManagers.createMatchConsumerManager(consumers);
   }

   @Override
   public void cleanup() {
      try {
         // The null check lets cleanup run after createTrack, or run twice, without touching a
         // released manager.
         if (this.consumerManager != null) {
            this.consumerManager.cleanup();
            this.consumerManager = null;
         }

      } catch (PersistenceExceptionUnchecked ex) {
         throw ex;
      }
   }

   @Override
   public MatchConsumer getMatchConsumer(int referenceIndex, MatchCasBuilder.ReadSource source) {
      // The read source plays no part; all matches for a reference index go to the same proxy.
      return this.consumerManager.getMatchConsumerProxy(referenceIndex);
   }

   @Override
   public int getReferenceLength(int referenceIndex) {
      return this.genome.chromosome(referenceIndex).getLength();
   }

   @Override
   public String getReferenceName(int referenceIndex) {
      return this.genome.chromosome(referenceIndex).getName();
   }

   @Override
   public MatchTrack createTrack(Mapper<Chromosome, SymbolSource> symSrcGen, String trackName, long totalReads, Activity activity) throws AlgoException, InterruptedException {
      // Builders registered here are disposed in the finally block if any step fails; builders
      // that finished are deregistered first.
      TemporaryObjectManager objectManager = new TemporaryObjectManager();

      try {
         MatchTrackBuilder trackBuilder = FactoryManager.getInstance().getTrackFactory().createMatchTrackBuilder(trackName, this.genome);
         objectManager.registerCleanupable(trackBuilder);
         // With many consumers, progress follows the number of reads finished so far
         if(100 < this.consumerManager.getConsumerCount()) {
            // One child activity with weight 0.5 receives per-read progress below; a second child
            // with weight 0.5 is passed to the flush.
            Activity flushActivity = activity.getChildActivity(0.5D);
            MatchConsumerManager.MatchConsumerIterator clusterIt = this.consumerManager.flushToRealConsumers(activity.getChildActivity(0.5D));
            long pos = 0L;
            // Relies on the iterator returning tracklet builders in the same order as the genome's
            // chromosomes, because the creators were added in that order.
            for (Iterator it = this.genome.iterator(); it.hasNext();) {
               Chromosome chromosome = (Chromosome)it.next();
               MatchTrackletBuilder trackletBuilder = (MatchTrackletBuilder)clusterIt.next();
               objectManager.registerCleanupable(trackletBuilder);
               MatchTracklet tracklet = trackletBuilder.finish((SymbolSource)symSrcGen.getMappingOf(chromosome), NullActivity.INSTANCE);
               objectManager.deregisterCleanupable(trackletBuilder);
               trackBuilder.add(tracklet);
               activity.checkStop();
               // pos adds up read counts. Example: chromosomes with 3,000 and 2,000 reads out of
               // 10,000 bring progress to 0.3 and then 0.5.
               pos += (long)trackletBuilder.getReadCount();
               flushActivity.setProgress(pos, totalReads);
            }
         } else {
	         // Here the flush gets a 0.1 share, and each tracklet gets 0.9 scaled by its read
	         // count: 2,000 of 10,000 reads gives 0.9 * 2000 / 10000 = 0.18.
	         MatchConsumerManager.MatchConsumerIterator clusterIt = consumerManager.flushToRealConsumers(activity.getChildActivity(0.1D));
	         for(Iterator it = this.genome.iterator(); it.hasNext();) {
	            Chromosome chromosome = (Chromosome)it.next();
	            MatchTrackletBuilder trackletBuilder = (MatchTrackletBuilder)clusterIt.next();
	            objectManager.registerCleanupable(trackletBuilder);
	            MatchTracklet tracklet = trackletBuilder.finish((SymbolSource)symSrcGen.getMappingOf(chromosome), activity.getChildActivity(0.9D * trackletBuilder.getReadCount() / totalReads));
	            objectManager.deregisterCleanupable(trackletBuilder);
	            trackBuilder.add(tracklet);
	         }
         }

         // Releasing the manager only after every tracklet is added makes a later cleanup call a
         // no-op.
         this.consumerManager.cleanup();
         this.consumerManager = null;
         MatchTrack result = trackBuilder.finish();
         objectManager.deregisterCleanupable(trackBuilder);
         activity.setProgress(1.0D);
         return result;
      } catch (PersistenceExceptionUnchecked ex) {
         // Persistence failures reach callers as AlgoException.
         throw new AlgoException(ex);
      } finally {
         objectManager.disposeAll();
      }
   }
}
