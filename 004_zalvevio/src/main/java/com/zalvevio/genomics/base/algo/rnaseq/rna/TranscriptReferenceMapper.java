/*
 * Builds a synthetic transcript genome for read mapping. Each mRNA feature that the
 * gene-transcript index keeps becomes its own chromosome, and its sequence is read lazily through
 * a RegionSymbolSource over the feature's ordered region on the original chromosome. When the
 * rpkmWithoutTranscripts option is set, transcripts the index creates are added the same way.
 * buildReferences must run first: it writes the FASTA through FilteredReferences, which uses this
 * object as its chromosome-to-sequence mapper, and it creates the caching manager. cleanup,
 * reference files, command-line arguments and index creation are all delegated to that manager.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCommandLine;
import com.zalvevio.api.genomics.base.algo.readmapping.FilteredReferences;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoExecutableVariant;
import com.zalvevio.api.genomics.base.algo.readmapping.indexcache.FilteredReferencesCachingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class TranscriptReferenceMapper implements Cleanupable, Mapper<Chromosome, SymbolSource>
{

    /**
     * Insertion-ordered map from each synthetic chromosome to a factory that builds its sequence
     * view on demand.
     */
    private final Map<Chromosome, Source<SymbolSource>> mappingsByChromosome = new LinkedHashMap<Chromosome, Source<SymbolSource>>();
    private final Genome genome;
    private final FeatureTrack track;
    private final ReadMappingReferences algorithm;
    private final ReadMappingAlgoExecutableVariant mappingVariant;
    private final RnaSeqInterpreter interpreter;
    /**
     * Assigned only in buildReferences; the delegating methods below rely on it being set.
     */
    private FilteredReferencesCachingManager cachingManager;

    TranscriptReferenceMapper(ReadMappingReferences algorithm,
                              RnaSeqInterpreter interpreter,
                              ReadMappingAlgoExecutableVariant mappingVariant)
    {
        this.genome = algorithm.getGenome();
        this.track = algorithm.getMRnaTrack();
        this.algorithm = algorithm;
        this.mappingVariant = mappingVariant;
        this.interpreter = interpreter;
    }

    /**
     * Builds transcript references and writes their FASTA files
     *
     * @return the number of symbols in the formed genome
     */
    long buildReferences(Activity activity, GeneTranscriptIndex index) throws AlgoException, InterruptedException
    {
        // Counts every feature and transcript seen, including features the index rejects, so
        // synthetic chromosome names start at "1" and may skip numbers.
        int currentIndex = 0;

        Set<Chromosome> chromosomes = new LinkedHashSet<Chromosome>();

        for (int chromosomeId = 0; chromosomeId < genome.size(); chromosomeId++)
        {
            final Chromosome chromosome = this.genome.chromosome(chromosomeId);
            final SymbolSource mappingOf = algorithm.getMappingOf(chromosome);
            FeatureTracklet mrnaTracklet = track.getTracklet(chromosome);
            Iterator<Feature> features = mrnaTracklet.asFeatureIterable().getFeatureIterator();
            // startChromosome and endChromosome bracket the feature and transcript steps for each
            // chromosome in the index.
            index.startChromosome(chromosomeId);
            while (features.hasNext())
            {
                ++currentIndex;
                // The region is ordered before the index sees the feature, so the index and the
                // sequence view both use the ordered form.
                Feature f = copyWithOrderedRegion(features.next());
                // Features the index does not accept get no chromosome, although they still used
                // up a number.
                if (!index.removeFeature(f))
                {
                    continue;
                }
                final Region region = f.getRegion();
                // The synthetic chromosome's length is the total size of the feature's region.
                Chromosome newChr = new Chromosome(String.valueOf(currentIndex), region.getSize());
                mappingsByChromosome.put(newChr, new Source<SymbolSource>()
                {

                    @Override
                    public SymbolSource get()
                    {
                        // A new view is made on every call; it reads the original chromosome's
                        // sequence through the region.
                        return new RegionSymbolSource(mappingOf, region);
                    }
                });
                chromosomes.add(newChr);
            }
            // Here the return value of removeFeature is ignored, so every created transcript gets
            // a chromosome.
            if (interpreter.rpkmWithoutTranscripts.get())
            {
                for (Feature f : index.createTranscripts(chromosomeId))
                {
                    ++currentIndex;
                    index.removeFeature(f);
                    final Region region = f.getRegion();
                    Chromosome newChr = new Chromosome(String.valueOf(currentIndex), region.getSize());
                    mappingsByChromosome.put(newChr, new Source<SymbolSource>()
                    {

                        @Override
                        public SymbolSource get()
                        {
                            return new RegionSymbolSource(mappingOf, region);
                        }
                    });
                    chromosomes.add(newChr);
                }
            }
            index.endChromosome();
        }

        // The LinkedHashSet keeps the synthetic chromosomes in the order they were created.
        Genome transcriptGenome = new Genome("transcriptGenome", chromosomes);

        FilteredReferences references = new FilteredReferences(transcriptGenome,
                                                               this,
                                                               false,
                                                               mappingVariant);
        // FASTA output calls getMappingOf for each synthetic chromosome; the caching manager is
        // built from those references afterwards.
        references.dumpFasta(activity);
        this.cachingManager = new FilteredReferencesCachingManager(Collections.singletonList(references),
                                                                   interpreter);
        return references.getLength();
    }

    private static Feature copyWithOrderedRegion(Feature f)
    {
        final Region region = orderRegion(f.getRegion());
        // The ordered region is set on the object from createObject rather than on f itself.
        Feature feature = f.createObject();
        feature.setRegion(region);
        return feature;
    }

    /* Splits the intervals of the region where it steps back on the chromosome.
     * Each part is ordered without overlaps, and the part before the step
     * comes first. */
    static Region orderRegion(Region region)
    {
        // Example: intervals 900–950, 970–990, 5–20. The last one ends at 20, before the previous
        // start of 970, so it goes to the second list. The result is 900–950, 970–990, 5–20, with
        // each part ordered and merged by RegionTools.
        List<Interval> firstList = CreateList.of();
        List<Interval> secondList = CreateList.of();
        boolean isBefore = false;
        // Starts at 0, so the first interval can only count as a step back if it ends below 0;
        // after the first step back, every later interval goes to the second list.
        int lastRegionPos = 0;
        for (Iterator<Interval> intervals = region.iterator(); intervals.hasNext();)
        {
            Interval interval = intervals.next();
            if (interval.getLastPos().getMax() < lastRegionPos)
            {
                isBefore = true;
            }
            lastRegionPos = interval.getFirstPos().getMin();
            if (isBefore)
            {
                secondList.add(interval);
            }
            else
            {
                firstList.add(interval);
            }
        }

        Region firstRegion = RegionTools.getOrderedRegionWithoutOverlaps(new Region(firstList));

        List<Interval> allInOrder = new ArrayList<Interval>(firstList.size() + secondList.size());
        for (Iterator<Interval> intervals = firstRegion.iterator(); intervals.hasNext();)
        {
            Interval interval = intervals.next();
            allInOrder.add(interval);
        }
        if (isBefore)
        {
            Region secondRegion = RegionTools.getOrderedRegionWithoutOverlaps(new Region(secondList));
            for (Iterator<Interval> intervals = secondRegion.iterator(); intervals.hasNext();)
            {
                Interval interval = intervals.next();
                allInOrder.add(interval);
            }
        }

        return new Region(allInOrder);
    }

    @Override
    public void cleanup()
    {
        // Depends on buildReferences having set the caching manager.
        cachingManager.cleanup();
    }

    List<FileUtil.TemporaryFileManager> getReferenceFiles()
    {
        return cachingManager.getReferenceFiles();
    }

    public void appendTo(ReadMapperCommandLine commandLine)
    {
        cachingManager.appendTo(commandLine);
    }

    void createIndex(ApplicationContext applicationContext,
                     Activity activity,
                     OutputHandler outputHandler,
                     Algo algoContext) throws InterruptedException, AlgoException
    {
        cachingManager.createIndex(applicationContext,
                                   activity,
                                   outputHandler,
                                   algoContext);
    }

    @Override
    public SymbolSource getMappingOf(Chromosome e)
    {
        // Only chromosomes created by buildReferences have entries here.
        return mappingsByChromosome.get(e).get();
    }

}
