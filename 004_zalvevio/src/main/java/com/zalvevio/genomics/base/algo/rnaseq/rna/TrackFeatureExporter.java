/*
 * Passes every feature of the gene track, chromosome by chromosome in genome order, to an
 * RnaReference batch. Each chromosome's features are sorted by start and then end before they are
 * sent. After each chromosome the batch is cleared and the chromosome counter advances. Progress
 * is reported against the total feature count across the track, and a stop check runs every 256
 * features.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class TrackFeatureExporter
{

    private final Genome genome;
    private final FeatureTrack track;
    /**
     * Kept in a field, so the count carries over between calls to exportFeatures rather than
     * restarting at zero.
     */
    private int processedCount = 0;

    TrackFeatureExporter(ReadMappingReferences algo)
    {
        genome = algo.getGenome();
        track = algo.getGeneTrack();
    }

    void exportFeatures(Activity activity, RnaReference batch) throws AlgoException, InterruptedException
    {
        // The total is used only as the divisor for progress fractions.
        int totalFeatures = countFeatures(track);

        int currentChromosome = 0;
        for (Chromosome chromosome : genome)
        {
            FeatureTracklet featureTracklet = track.getTracklet(chromosome);
            // An unknown count falls back to 1000, used only as the initial list capacity for
            // sorting.
            int featureCount = (featureTracklet.getFeatureCountIfKnown() == null) ? 1000 : featureTracklet.getFeatureCountIfKnown();
            Iterator<Feature> features = TrackFeatureExporter.sortedIterator(featureCount, featureTracklet.asFeatureIterable().getFeatureIterator());
            // Receives the zero-based index of the chromosome about to be exported.
            batch.setBatchSize(currentChromosome);
            while (features.hasNext())
            {
                Feature feature = features.next();
                batch.addFeature(feature);

                processedCount++;
                // The mask is zero on every 256th feature: 256, 512 and so on.
                if ((processedCount & 255) == 0)
                {
                    activity.checkStop();
                    activity.setProgress(processedCount / (double) totalFeatures);
                }
            }
            // Features are cleared after each chromosome, so the batch never mixes chromosomes.
            batch.clearFeatures();
            currentChromosome++;
        }
    }

    private int countFeatures(FeatureTrack track)
    {
        int result = 0;
        for (Chromosome chromosome : track.getGenome())
        {
            result += track.getTracklet(chromosome).getFeatureCountIfKnown();
        }
        return result;
    }

    public static Iterator<Feature> sortedIterator(int size, Iterator<Feature> features)
    {
        return new SortedFeatureIterator(size,
                                         features);
    }

    /**
     * Reads all input features into memory when constructed, then serves them in sorted order.
     */
    private static class SortedFeatureIterator implements Iterator<Feature>
    {

        List<Feature> features;
        Iterator<Feature> iterator;

        public SortedFeatureIterator(int size, Iterator<Feature> features)
        {
            this.features = new ArrayList<Feature>(size);
            while (features.hasNext())
            {
                this.features.add(features.next());
            }
            // Sorts by first position and then by last position, ascending: features at 100–200,
            // 100–150 and 50–300 come out as 50–300, 100–150, 100–200.
            Collections.sort(this.features,
                             new Comparator<Feature>()
            {
                @Override
                public int compare(Feature o1, Feature o2)
                {
                    Region region1 = o1.getRegion();
                    Region region2 = o2.getRegion();
                    int result = region1.getFirstPos().getMin() - region2.getFirstPos().getMin();
                    if (result == 0)
                    {
                        result = region1.getLastPos().getMax() - region2.getLastPos().getMax();
                    }
                    return result;
                }
            });
            this.iterator = this.features.iterator();
        }

        @Override
        public boolean hasNext()
        {
            return iterator.hasNext();
        }

        @Override
        public Feature next()
        {
            return iterator.next();
        }
    }
}
