/*
 * Holds fixed-length numeric profiles, storing each as a copy with NaNs replaced by 0. New lists
 * are derived by mapping, filtering or outlier trimming, and all of them are built through
 * ProfileListBuilder. getBestClusterRepresentatives keeps the profiles nearest the group by
 * Mahalanobis distance, using a median-plus-MAD cutoff. getAverageProfile averages the profiles
 * element-wise.
 */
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
 * List of profiles.
 */
public final class ProfileList implements Iterable<double[]> {

    /**
     * Every profile added through add or the builder must have exactly this length.
     */
    final int profileSize;

    final List<double[]> data;

    public ProfileList(int profileSize) {
        this.profileSize = profileSize;
        this.data = new DefaultIoList<double[]>();
    }

    /**
     * Wraps the given list as it is: the lengths of its profiles are not checked and NaNs are not
     * replaced.
     */
    public ProfileList(int profileSize, List<double[]> data) {
        this.profileSize = profileSize;
        this.data = data;
    }

    public void add(double[] profile) {
        if (profile.length != profileSize)
            throw new IllegalArgumentException("Cannot add profile of length "+profile.length+". Expected: "+getProfileSize());
        data.add(cleanProfile(profile));
    }

    /**
     * A mapper may drop a profile by returning null. Any other result must still have profileSize
     * elements, or the builder throws.
     */
    public ProfileList getMapped(Mapper<double[], double[]> mapper) {
        ProfileListBuilder builder = new ProfileListBuilder(profileSize);
        for (double[] profile : data) {
            double[] outProfile = mapper.getMappingOf(profile);
            if (outProfile != null)
                builder.add(outProfile);
        }
        return builder.done();
    }

    public ProfileList getFiltered(Predicate<double[]> predicate) {
        ProfileListBuilder builder = new ProfileListBuilder(profileSize);
        for (double[] profile : data) {
            if (predicate.isSatisfiedBy(profile))
                builder.add(profile);
        }
        return builder.done();
    }

    private static double[] cleanProfile(double[] profile) {
        // Copies first, so the caller's array keeps its NaNs and later edits to it cannot reach
        // the stored profile.
        profile = Arrays.copyOf(profile, profile.length);
        LinearAlgebra.replaceNaNs(profile, 0.0);
        return profile;
    }


    public ProfileList getBestClusterRepresentatives(double alpha, int minProfiles) {
        // With zero or one profile there is nothing to rank, and this same instance is returned
        // rather than a new list.
        if (size() <= 1)
            return this;

        // find the mahalanobis distance for each observation
        MahalanobisDistance d_m  = new MahalanobisDistance(this, true);
        ProfileListBuilder builder = new ProfileListBuilder(getProfileSize());
        //
        // map each profile to its index in the data. Sort them by distance so the
        // median and MAD of the distances can be found
        //
        List<Pair<Integer, Double>> indexMappedToMahalanobisDistance = new ArrayList<Pair<Integer, Double>>();
        {
            int pIdx = 0;
            for (double[] profile : this) {
                indexMappedToMahalanobisDistance.add(Pair.of(pIdx, d_m.getMahalanobisDistance(profile)));
                pIdx++;
            }
        }
        // Sorting ascending by distance puts the most central profiles first, which the early
        // break below relies on.
        Collections.sort(indexMappedToMahalanobisDistance, Pair.<Integer, Double>rightComparator());
        double[] distances = ArrayTools.toDoubleArray(CreateList.from(Pair.getRightCollection(indexMappedToMahalanobisDistance)));
        double q2_MD = LinearAlgebra.median(distances);
        // The MAD is divided by the standard normal 0.75 quantile (about 0.6745) to estimate a
        // standard deviation. For example, median 2.0, MAD 0.6745 and a z-quantile of 1.5 give a
        // cutoff of 2.0 + 1.5 = 3.5.
        double mad_MD = LinearAlgebra.mad(distances);

        // cutoff: median plus the z-quantile of alpha times the MAD scaled to a normal standard deviation
        double d_crit = q2_MD + MachineLearningUtils.getZtestQuantile(alpha)*mad_MD/MachineLearningUtils.getQuantileOfNormal(0.75);

        // Add profile indices to a set
        Set<Integer> bestIndices = CreateSet.of();
        for (int i = 0; i < size(); ++i) {
            // The minProfiles nearest profiles are kept even beyond the cutoff. After that, the
            // first distance over the cutoff ends the loop, since every later distance is at least
            // as large.
            if (i < minProfiles || (indexMappedToMahalanobisDistance.get(i).right()) <= d_crit) {
                bestIndices.add(indexMappedToMahalanobisDistance.get(i).left());
            } else {
                break;
            }
        }
        //
        // add profiles corresponding to the indices
        //
        int pIdx = 0;
        // A second pass emits the kept profiles in their original order rather than in distance
        // order.
        for (double[] profile : this) {
            if (bestIndices.contains(pIdx))
                builder.add(profile);
            pIdx++;
        }
        return builder.done();
    }

    public int size() {
    	return data.size();
    }

    public int getProfileSize() {
        return profileSize;
    }

    /**
     * Sums the profiles element-wise into avgProfile, then divides by the profile count.
     */
    public double[] getAverageProfile() {
        double[] avgProfile = new double[getProfileSize()];

        for (double[] profile : this) {
            LinearAlgebra.add(avgProfile, profile, avgProfile);
        }
        LinearAlgebra.divideVector(avgProfile, size());

        return avgProfile;
    }

    @Override
    public Iterator<double[]> iterator() {
        return data.iterator();
    }


    /**
     * Collects profiles through an IoListBuffer over a fresh DefaultIoList, checking the length of
     * each and cleaning it as ProfileList.add does.
     */
    public static final class ProfileListBuilder {
        final int profileSize;
        final IoListBuffer<double[]> featureBuffer;
        final DefaultIoList<double[]> data;

        public ProfileListBuilder(int profileSize) {
            this.profileSize = profileSize;
            data = new DefaultIoList<double[]>();
            featureBuffer = new IoListBuffer<double[]>(data);
        }

        public void add(double[] profile) {
            if (profile.length != profileSize)
                throw new IllegalArgumentException("Inconsistent profile size. Expected: "+profileSize+", got: "+profile.length);
            featureBuffer.add(cleanProfile(profile));
        }

        public ProfileList done() {
            // Flushes first so that profiles still held in the buffer reach data before it is
            // wrapped. The returned list shares that data.
            featureBuffer.flush();
            return new ProfileList(profileSize, data);
        }
    }

}
