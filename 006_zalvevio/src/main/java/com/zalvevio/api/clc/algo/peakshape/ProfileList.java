package com.zalvevio.api.clc.algo.peakshape;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.algo.peakshape.dsp.LinearAlgebra;
import com.zalvevio.api.clc.algo.peakshape.util.MachineLearningUtils;
import com.zalvevio.api.clc.algo.peakshape.util.MahalanobisDistance;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Class for handling a list of peaks of equal length, with operations for filtering,
 * mapping, etc.
 */
public final class ProfileList implements Iterable<double[]> {

    final int profileSize;
    final List<double[]> data;

    /**
     * Builds an empty profile list of fixed size.
     *
     */
    public ProfileList(int profileSize) {
        this.profileSize = profileSize;
        this.data = new DefaultIoList<double[]>();
    }

    /**
     * Builds a ProfileList from a list data directly.
     *
     */
    public ProfileList(int profileSize, List<double[]> data) {
        this.profileSize = profileSize;
        // The given list is wrapped, not copied, and its profiles are not checked against
        // profileSize.
        this.data = data;
    }

    /**
     * Adds a profile to the profile list.
     *
     * @throws IllegalArgumentException if the profile size is not the same as the profile list size.
     */
    public void add(double[] profile) {
        if (profile.length != this.profileSize)
            throw new IllegalArgumentException("Cannot add profile of length " + profile.length + ". Expected: " + getProfileSize());
        // A copy is stored with NaNs set to 0. Later changes to the caller's array do not reach
        // the list, and sums never see NaN.
        this.data.add(cleanProfile(profile));
    }


    /**
     * Returns a new profile where each profile has had an operation applied to it.
     * <p/>
     * The length of the new profiles are assumed to be the same.
     *
     * @throws IllegalArgumentException if a mapped profile has a different length.
     */
    public ProfileList getMapped(Mapper<double[], double[]> mapper) {
        ProfileListBuilder lb = new ProfileListBuilder(this.profileSize);
        for (double[] p : this.data) {
            // Null results are dropped, so the mapped list can be shorter than this one.
            double[] r = mapper.getMappingOf(p);
            if (r != null)
                lb.add(r);
        }
        return lb.done();
    }

    /**
     * Returns a profile list containing only the profiles where {@code predicate.isSatisfiedBy(p)}
     * is true.
     */
    public ProfileList getFiltered(Predicate<double[]> predicate) {
        ProfileListBuilder lb = new ProfileListBuilder(this.profileSize);
        for (double[] p : this.data) {
            if (predicate.isSatisfiedBy(p))
                lb.add(p);
        }
        return lb.done();
    }



    private static double[] cleanProfile(double[] profile) {
        double[] copy = Arrays.copyOf(profile, profile.length);
        LinearAlgebra.replaceNaNs(copy, 0);
        return copy;
    }


    /**
     * Returns a profile list containing the best representatives of clusters of similar profiles.
     * <p/>
     * Profiles are evaluated using the class MahalanobisDistance, which measures the Mahalanobis Distance
     * to the cluster mean using a robust estimate of the covariance matrix.
     * <p/>
     * For a set of profiles <code>ps</code>, this is done in the following way:
     * <ol>
     * <li>Calculate mahalanobis scores for all profiles in <code>ps</code> (see MahalanobisDistance).
     * <li>Sort <code>ps</code> by mahalanobis score in ascending order.
     * <li>Calculate the cut-off mahalanobis score for a one-sided Z test at level <code>alpha</code>.
     * <li>Go through the sorted list of profiles from best to worst, adding the first <code>minNumber</code> to
     * the result.
     * <li>Stop adding profiles when the mahalanobis score is higher than the cut-off threshold.
     * </ol>
     *
     * @see MahalanobisDistance
     */
    public ProfileList getBestClusterRepresentatives(double alpha, int minNumber) {
        // An empty or single-profile list is returned as the same instance, not a copy.
        if (size() <= 1)
            return this;
        MahalanobisDistance clusterDist = new MahalanobisDistance(this, true);
        ProfileList.ProfileListBuilder plb = new ProfileList.ProfileListBuilder(getProfileSize());
        List<Pair<Integer, Double>> scores = new ArrayList<>();
        int pi = 0;
        for (double[] p : this) {
            scores.add(Pair.of(pi, clusterDist.getMahalanobisDistance(p)));
            pi++;
        }
        // Sorted by ascending distance. The left value keeps each profile's original position.
        Collections.sort(scores, Pair.rightComparator());

        double[] vv = ArrayTools.toDoubleArray(CreateList.from(Pair.getRightCollection(scores)));

        double med = LinearAlgebra.median(vv);
        double mad = LinearAlgebra.mad(vv);
        // A robust cut-off: MAD divided by the normal 0.75 quantile estimates sigma. With med=2,
        // mad=0.6745 and a quantile of 1.645 at alpha=0.05, lim=3.645.
        double lim = med + MachineLearningUtils.getZtestQuantile(alpha) * mad / MachineLearningUtils.getQuantileOfNormal(0.75);
        Set<Integer> idxsToKeep = CreateSet.of();
        // The first minNumber profiles are always kept. After that, the loop stops at the first
        // score above lim, since scores are sorted. If minNumber >= size(), every profile is kept.
        for (int i = 0; i < size() && (i < minNumber || scores.get(i).right() <= lim); i++) {
            idxsToKeep.add(scores.get(i).left());
        }
        // The second pass keeps profiles in their original order, not score order.
        pi = 0;
        for (double[] p : this) {
            if (idxsToKeep.contains(pi))
                plb.add(p);
            pi++;
        }
        return plb.done();
    }


    /**
     * Returns the number of profiles added to this {@code ProfileList}
     */
    public final int size() {
        return this.data.size();
    }

    /**
     * Returns the size of each profile in this {@code ProfileList}
     */
    public final int getProfileSize() {
        return this.profileSize;
    }


    /**
     * Calculates the average profile of all added profiles.
     * <p/>
     * This is done simply by adding all added profiles elementwise and normalizing by the size.
     */
    public double[] getAverageProfile() {
        double[] ap = new double[getProfileSize()];
        for (double[] p : this)
            LinearAlgebra.add(ap, p, ap);
        LinearAlgebra.divideVector(ap, size());
        return ap;
    }

    @Override
    public Iterator<double[]> iterator() {
        return this.data.iterator();
    }

    /**
     * Builder class for creating a new profile list without having to worry
     * too much about intermediate states.
     */
    public final static class ProfileListBuilder {
        final int profileSize;
        final IoListBuffer<double[]> featureBuffer;
        final DefaultIoList<double[]> data;

        /**
         * Creates a new ProfileListBuilder where the profile size must be specified.
         */
        public ProfileListBuilder(int profileSize) {
            this.profileSize = profileSize;
            this.data = new DefaultIoList<double[]>();
            // Profiles reach data through the buffer. done() flushes it before wrapping data, so
            // the result holds every added profile.
            this.featureBuffer = new IoListBuffer<double[]>(this.data);
        }

        /**
         * Adds a profile to the list.
         * <p/>
         * If the size of the profile is incorrect, an IllegalArgumentException is thrown.
         *
         * @see ProfileList#add(double[])
         */
        public void add(double[] profile) {
            if (profile.length != this.profileSize)
                throw new IllegalArgumentException("Inconsistent profile size. Expected: " + this.profileSize + ", got: " + profile.length);
            this.featureBuffer.add(cleanProfile(profile));
        }

        /**
         * Builds the ProfileList and returns it.
         */
        public ProfileList done() {
            this.featureBuffer.flush();
            // The returned list shares the builder's data list.
            return new ProfileList(this.profileSize, this.data);
        }

    }

}
