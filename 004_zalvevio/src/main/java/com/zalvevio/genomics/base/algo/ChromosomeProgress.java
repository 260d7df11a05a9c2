/*
 * Splits one progress Activity among chromosomes in proportion to their variant counts. The public
 * constructor computes a weight per chromosome from a VariantTrack, and forChromosome hands out a
 * child activity with that weight. subTask makes a child ChromosomeProgress for a slice of the
 * parent, and the child shares the same weight map. setStatus and complete are synchronized, so
 * worker threads and the caller can report through one instance.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;

import java.util.Map;
import java.util.stream.Collectors;

class ChromosomeProgress
{
    private Activity activity = null;
    /**
     * Fractions per chromosome that sum to 1; every subTask is given this same map reference
     * rather than a new one.
     */
    private Map<com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome, Double> weights = null;


    private ChromosomeProgress(Activity activity, Map<com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome, Double> weights)
    {
        this.activity = activity;
        this.weights = weights;
    }

    public ChromosomeProgress(Activity activity, VariantTrack track)
    {
        this(activity, chromosomeWeights(track));
    }

    public Activity forChromosome(Chromosome chrom)
    {
        return activity.getChildActivity(weights.get(chrom));
    }

    /**
     * The weight is idx/count, so subTask(1, 4) claims a quarter of the parent activity.
     */
    public ChromosomeProgress subTask(int idx, int count)
    {
        return subTask(idx / (double)count);
    }

    public ChromosomeProgress subTask(double w)
    {
        return new ChromosomeProgress(activity.getChildActivity(w), weights);
    }

    public Activity getActivity()
    {
        return activity;
    }

    public synchronized void setStatus(String status)
    {
        activity.setCurrentActivity(status);
    }

    protected synchronized void complete()
    {
        activity.setProgress(1.0);
    }

    /**
     * Each chromosome's weight is its share of the track's total variant count, clamped to [0, 1]
     * and then divided by the sum of all shares; counts of 30 and 10 give 0.75 and 0.25, which
     * already sum to 1.
     */
    private static Map<Chromosome, Double> chromosomeWeights(VariantTrack track)
    {
        Map<Chromosome, Integer> chromCounts = track.getGenome().getChromosomes().stream()
                .map(chrom -> Pair.of(chrom, track.getTracklet(chrom).getVariantCount()))
                .collect(Collectors.toMap(Pair::left, Pair::right));
        Long totalVariantCount = chromCounts.values().stream().mapToLong(x -> x).sum();
        Map<Chromosome, Double> lengthPercentage = chromCounts.entrySet().stream()
                .map(e -> Pair.of(e.getKey(), Math.min(Math.max(e.getValue() / (double)totalVariantCount, 0.0), 1.0)))
                .collect(Collectors.toMap(Pair::left, Pair::right));
        Double sum = lengthPercentage.values().stream().mapToDouble(x -> x).sum();
        return lengthPercentage.entrySet().stream()
                .map(e -> Pair.of(e.getKey(), e.getValue() / sum))
                .collect(Collectors.toMap(Pair::left, Pair::right));
    }
}
