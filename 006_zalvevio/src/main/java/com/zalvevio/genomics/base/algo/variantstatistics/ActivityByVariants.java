package com.zalvevio.genomics.base.algo.variantstatistics;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * Responsible for creating a number of child activities, with the workload per child proportional to the number of
 * variants in the chromosome that this activity is responsible for.
 */
class ActivityByVariants {

    private Activity activity;

    /**
     * Fraction of the track's variants on each chromosome. Instances made by
     * getChildActivity(double) share this same map.
     */
    private Map<Chromosome, Double> chromosomeProgress = null;

    private ActivityByVariants(Activity activity, Map<Chromosome, Double> chromosomeProgress) {
        this.activity = activity;
        this.chromosomeProgress = chromosomeProgress;
    }

    public ActivityByVariants(Activity activity, VariantTrack track) {
        this(activity, getChromosomeProgress(track));
    }

    /**
     * Acquires a child activity with the specified amount of work relative to the child activities spawned by this
     * class when it was constructed. The size of the workload is proportional to the number of variants on the passed
     * chromosome.
     *
     * @param chromosome the chromosome for which the child activity should be responsible.
     * @return A child activity with a specified amount of work relative to the other child activities spawned by this
     * component.
     */
    public Activity getChildActivity(Chromosome chromosome) {
        // The chromosome must be one of the genome's chromosomes. Otherwise the lookup yields
        // null, and unboxing it to double throws NullPointerException.
        return activity.getChildActivity(chromosomeProgress.get(chromosome));
    }


    /**
     * Allows for acquiring a child activity responsible for a specified amount of work. The latter is represented by
     * the input numerator and denominator. Calling this method is equivalent to calling
     * {@link #getChildActivity(double) getChildActivity} of this class with an argument of numerator/denominator.
     *
     * @param numerator   The numerator of the amount of work which the child activity represents.
     * @param denominator The denominator of the amount of work which the child activity represents.
     * @return the child activity.
     */
    public ActivityByVariants getChildActivity(int numerator, int denominator) {
        // Both values are cast before dividing, so 1 and 3 give 0.333 rather than the integer
        // result 0.
        return getChildActivity(((double) numerator) / ((double) denominator));
    }


    /**
     * Allows for acquiring a child activity responsible for a specified amount of work. The latter is represented by
     * the input relative progress.
     *
     * @param progress The relative progress of the acquired child activity vis-a-vis the other child activities spawned
     *                 by this component.
     * @return the child activity.
     */
    public ActivityByVariants getChildActivity(double progress) {
        // The child keeps the same chromosome map, so each chromosome's weight stays relative to
        // the whole track.
        return new ActivityByVariants(activity.getChildActivity(progress), chromosomeProgress);
    }


    public Activity getActivity() {
        return activity;
    }

    /**
     * Sets the current activity string.
     *
     * @param message the current activity string.
     */
    public synchronized void setCurrentActivity(String message) {
        activity.setCurrentActivity(message);
    }


    /**
     * Indicates to this activity object that the associated child activity workload has finished. This means that the
     * this activity is advanced with the appropriate amount of work and the parent associated with this activity object
     * will be stepped forward when all such child activities have notified their parent.
     */
    protected synchronized void finish() {
        activity.setProgress(1.0);
    }

    /**
     * As a normalized measure of progress for activity by chromosome we use the fraction of variants on each
     * chromosome.
     *
     * @param track the track to return the progress by chromosome for.
     * @return the map between chromosomes of the track and their progress fraction.
     */
    private static Map<Chromosome, Double> getChromosomeProgress(VariantTrack track) {

        // Collectors.toMap throws IllegalStateException on a duplicate key, so each chromosome may
        // appear only once in the genome.
        Map<Chromosome, Integer> numberVariants = track.getGenome().getChromosomes()
                .stream()
                .map(chr -> Pair.of(chr, track.getTracklet(chr).getVariantCount()))
                .collect(Collectors.toMap(p -> p.left(), p -> p.right()));

        // The sum is taken as a long so that many large per-chromosome counts cannot overflow an
        // int.
        Long totalVariants = numberVariants.values().stream().mapToLong(i -> i).sum();

        // Each count is divided by the total and clamped to [0, 1]. For example, counts of 30 and
        // 70 give 0.3 and 0.7.
        Map<Chromosome, Double> initialProgress = numberVariants.entrySet()
                .stream()
                .map(e -> Pair.of(e.getKey(), Math.min(Math.max(((double) e.getValue()) / totalVariants, 0.0), 1.0)))
                .collect(Collectors.toMap(p -> p.left(), p -> p.right()));

        // Normalize so that the fractions sum to one.
        Double total = initialProgress.values().stream().mapToDouble(d -> d).sum();
        // The clamped fractions already sum to about one. Dividing by their actual sum removes
        // rounding drift, e.g. 0.3 / 1.0 stays 0.3.
        return initialProgress
                .entrySet()
                .stream()
                .map(e -> Pair.of(e.getKey(), e.getValue() / total))
                .collect(Collectors.toMap(p -> p.left(), p -> p.right()));
    }
}
