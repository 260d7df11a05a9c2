/*
 * Collects read matches per chromosome of a genome and turns them into a cluster-based read
 * mapping object. The constructor registers one consumer creator per chromosome, in genome
 * iteration order, with a match consumer manager, and mappers fetch proxies by reference index
 * through getMatchConsumer. buildMappingObject flushes those proxies into real consumers and pairs
 * each one with its chromosome's sequence in that same order. It then lets the strategy add each
 * result to one shared assembly target. The manager is released at the end of buildMappingObject,
 * so every match must be delivered before that call, and getMatchConsumer has no manager to use
 * afterwards.
 */
package com.zalvevio.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ClusterBasedReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumerManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuilder;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.assembly.io.DefaultAssemblySequenceClusterTarget;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;
import com.zalvevio.datatypes.bioinformatics.sequencecluster.ComposableMatchConsumer;
import com.zalvevio.datatypes.bioinformatics.sequencecluster.MatchConsumerManagers;

import java.util.ArrayList;
import java.util.List;

public class GenomeMatchConsumerIndex implements CasMatchResult.MatchConsumerIndex
{
   private final Genome genome;

   /**
    * Decides how each chromosome's cluster builder becomes a result, and whether the assembly
    * target is built in de novo mode.
    */
   private final AssemblyResultStrategy strategy;

   /**
    * Built in the constructor and set to null by cleanup or buildMappingObject; null means the
    * collected matches have been released.
    */
   private MatchConsumerManager consumerManager;

   public GenomeMatchConsumerIndex(Genome g) throws InterruptedException
   {
      // Defaults to a reference assembly strategy that produces sequence results.
      this(g, new ReferenceAssemblyStrategy(ReferenceAssemblyStrategy.ResultMode.SEQUENCE));
   }


   public GenomeMatchConsumerIndex(Genome genome, AssemblyResultStrategy strategy) throws
                                                                          InterruptedException
   {
      this.genome = genome;
      this.strategy = strategy;

      List<MatchConsumerManagers.MatchConsumerCreator> factories = new ArrayList<MatchConsumerManagers.MatchConsumerCreator>(
         genome.size());
      // Each creator captures its own chromosome, so the builder it makes gets that chromosome's
      // length and circular flag; list position follows genome iteration order, which
      // buildMappingObject relies on when pairing consumers with chromosomes.
      for (final Chromosome c : genome)
         factories.add(new MatchConsumerManagers.MatchConsumerCreator()
         {

            public ComposableMatchConsumer create(ReadGroupIndexer rgi)
            {
               return (ComposableMatchConsumer)FactoryManager.getInstance().getSequenceClusterFactory().createBuilder(c.getLength(), c.isCircular(), rgi);
            }
         });

      consumerManager = MatchConsumerManagers.createMatchConsumerManager(factories);
   }

   public MatchConsumer getMatchConsumer(int referenceIndex,
                                         MatchCasBuilder.ReadSource profile)
   {
      // The read source profile is ignored; every match for a reference goes to the proxy at that
      // index.
      return consumerManager.getMatchConsumerProxy(referenceIndex);
   }

   public int getReferenceLength(int referenceIndex)
   {
      return genome.chromosome(referenceIndex).getLength();
   }

   public String getReferenceName(int referenceIndex)
   {
      return genome.chromosome(referenceIndex).getName();
   }

   public void cleanup()
   {
      if (consumerManager != null)
         consumerManager.cleanup();
      consumerManager = null;
   }
      /**
       * Progress is split in one of two ways. With more than 100 chromosomes, half covers flushing
       * and half advances by the cumulative reads processed. Otherwise 0.1 covers flushing and
       * each chromosome gets 0.9 times its share of reads; for example, 250 of 1000 reads gives a
       * child activity of 0.225.
       */
      public ClusterBasedReadMappingObject buildMappingObject(final Mapper<Chromosome, SymbolSource>
                                                                 sequenceMapper,
                                                              final String name, final long totalReadCount,
                                                              final HistoryEntry entry,
                                                              final Activity mappingActivity) throws InterruptedException
   {
      SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();

      TemporaryObjectManager tmp = new TemporaryObjectManager();
      final DefaultAssemblySequenceClusterTarget target = new DefaultAssemblySequenceClusterTarget(tmp, strategy.isDeNovo());
      // The target is told the chromosome count before any result is added, and is closed with
      // end() once all are in.
      target.start(genome.size());

      if (100 < consumerManager.getConsumerCount())
      {
         Activity scaffoldingActivity = mappingActivity.getChildActivity(0.5);
         MatchConsumerManager.MatchConsumerIterator consumers = consumerManager.flushToRealConsumers(
            mappingActivity.getChildActivity(0.5));
         long processedReads = 0;
         // Consumers come back in creator order, which is genome iteration order, so next() yields
         // this chromosome's builder.
         for (Chromosome chromosome : genome)
         {
            Sequence s = createChromosomeSequence(sequenceMapper, sequenceFactory, chromosome, entry);
            SequenceClusterBuilder assemblyConsumer = (SequenceClusterBuilder) consumers.next();
            processedReads += assemblyConsumer.getReadCount();
            // Per-chromosome work gets a NullActivity; progress instead moves by read count below,
            // and checkStop is polled once per chromosome.
            strategy.buildResult(target, s, assemblyConsumer, entry, NullActivity.INSTANCE);
            mappingActivity.checkStop();
            scaffoldingActivity.setProgress(processedReads, totalReadCount);
         }
      }
      else
      {
         MatchConsumerManager.MatchConsumerIterator consumers = consumerManager.flushToRealConsumers(
            mappingActivity.getChildActivity(0.1));
         // Same pairing of chromosome and consumer by iteration order as above.
         for (Chromosome chromosome : genome)
         {
            Sequence s = createChromosomeSequence(sequenceMapper, sequenceFactory, chromosome, entry);
            SequenceClusterBuilder assemblyConsumer = (SequenceClusterBuilder) consumers.next();
            Activity childActivity = mappingActivity.getChildActivity(0.9 * assemblyConsumer.getReadCount() / totalReadCount);
            strategy.buildResult(target, s, assemblyConsumer, entry, childActivity);
         }
      }
      // Releasing the consumers here means a later cleanup() call finds a null manager and does
      // nothing.
      consumerManager.cleanup();
      consumerManager = null;
      target.end();
      ClusterBasedReadMappingObject mappingReference = target.getClusterSource();
      mappingReference.startNoUndoBlock();
      // The result is named after the given name, e.g. "Sample" becomes "Sample mapping".
      mappingReference.setName(name + " mapping");
      mappingReference.endNoUndoBlock();
      mappingActivity.setProgress(1.0);
      return mappingReference;
   }

   /**
    * Wraps a chromosome's mapped symbols in a new sequence whose history holds only a clone of the
    * given entry, and whose linear flag is the inverse of the chromosome's circular flag.
    */
   private Sequence createChromosomeSequence(Mapper<Chromosome, SymbolSource> sequenceMapper,
                                             SequenceFactory sequenceFactory,
                                             Chromosome chromosome,
                                             HistoryEntry entry)
   {
      Sequence s = sequenceFactory.createSequence(sequenceMapper.getMappingOf(chromosome));
      s.startNoUndoBlock();
      s.clearHistory();
      // Cloned so each chromosome sequence gets its own history entry object.
      s.addHistory(entry.clone());
      s.setLinear(!chromosome.isCircular());
      s.endNoUndoBlock();
      return s;
   }
}
