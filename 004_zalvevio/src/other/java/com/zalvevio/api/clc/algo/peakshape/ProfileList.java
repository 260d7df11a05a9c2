/*
 * Holds profiles of a fixed length, stored as double arrays, and derives new lists from them.
 * Profiles passed to add or to ProfileListBuilder.add are length-checked and copied, with NaN
 * values replaced by 0. getMapped and getFiltered stream the profiles through a builder.
 * getBestClusterRepresentatives keeps the profiles whose Mahalanobis distance falls under a
 * median-plus-MAD limit, always keeping at least minCount. getAverageProfile averages the profiles
 * element by element. A builder is used by calling add repeatedly and then done.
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

public final class ProfileList implements Iterable<double[]> {

    final int profileSize;
    final List<double[]> data;

    public ProfileList(int profileSize) {
        this.profileSize = profileSize;
        this.data = new DefaultIoList<double[]>();
    }

    /**
     * The given list is stored as is, and its profile lengths are not checked here.
     */
    public ProfileList(int profileSize, List<double[]> data) {
        this.profileSize = profileSize;
        this.data = data;
    }

    public void add(double[] v) {
        if (v.length != profileSize) {
            throw new IllegalArgumentException("Cannot add profile of length " + v.length + ". Expected: " + getProfileSize());
        }
        data.add(cleanProfile(v));
    }

    public ProfileList getMapped(Mapper<double[], double[]> mapper) {
        ProfileListBuilder profileListBuilder = new ProfileListBuilder(profileSize);
        for (double[] v : data) {
            double[] w = mapper.getMappingOf(v);
            // A mapper that returns null drops that profile from the result.
            if (w != null) {
                profileListBuilder.add(w);
            }
        }
        return profileListBuilder.done();
    }

    public ProfileList getFiltered(Predicate<double[]> predicate) {
        ProfileListBuilder profileListBuilder = new ProfileListBuilder(profileSize);
        for (double[] v : data) {
            if (predicate.isSatisfiedBy(v)) {
                profileListBuilder.add(v);
            }
        }
        return profileListBuilder.done();
    }

    private static double[] cleanProfile(double[] v) {
        double[] w = Arrays.copyOf(v, v.length);
        LinearAlgebra.replaceNaNs(w, 0);
        return w;
    }

    public ProfileList getBestClusterRepresentatives(double alpha, int minCount) {
        // An empty or single-profile list is returned itself rather than a new list.
        if (size() <= 1) {
            return this;
        }
        MahalanobisDistance manifold = new MahalanobisDistance(this, true);
        ProfileListBuilder profileListBuilder = new ProfileListBuilder(getProfileSize());
        List<Pair<Integer, Double>> distances = new ArrayList<Pair<Integer, Double>>();
        int cnt = 0;
        for (double[] v : this) {
            // Each distance is paired with the profile's position in iteration order, so the
            // selection can be mapped back after sorting.
            distances.add(Pair.of(cnt++, manifold.getMahalanobisDistance(v)));
        }
        Collections.sort(distances, Pair.rightComparator());
        double[] arrDistances = ArrayTools.toDoubleArray(CreateList.from(Pair.getRightCollection(distances)));
        double medianDist = LinearAlgebra.median(arrDistances);
        double medianMAD = LinearAlgebra.mad(arrDistances);
        // The MAD is divided by the normal 0.75 quantile to estimate a standard deviation. For
        // example, with a median of 2 and a MAD equal to that quantile, the limit is 2 plus the
        // quantile for alpha.
        double limDist = medianDist + MachineLearningUtils.getZtestQuantile(alpha) * medianMAD / MachineLearningUtils.getQuantileOfNormal(0.75);
        Set<Integer> indexOfBest = CreateSet.<Integer>of();
        for (int i = 0; i < size(); i++) {
            // The first minCount entries in sorted order are always kept. After those, selection
            // stops at the first distance that is above the limit or is NaN, since the negated <=
            // is false for NaN.
            if (i >= minCount && !(distances.get(i).right() <= limDist)) {
                break;
            }
            indexOfBest.add(distances.get(i).left());
        }

        int index = 0;
        // This second pass emits the selected profiles in their original order, not in distance
        // order.
        for (double[] v : this) {
            if (indexOfBest.contains(index)) {
                profileListBuilder.add(v);
            }
            index++;
        }
        return profileListBuilder.done();
    }

    public int size() {
        return data.size();
    }

    public int getProfileSize() {
        return profileSize;
    }

    public double[] getAverageProfile() {
        double[] avg = new double[getProfileSize()];
        for (double[] v : this) {
            // The profiles are summed element by element into avg, then divided by the count; the
            // list is not checked for being empty.
            LinearAlgebra.add(avg, v, avg);
        }
        LinearAlgebra.divideVector(avg, size());
        return avg;
    }

    @Override
    public Iterator<double[]> iterator() {
        return data.iterator();
    }

    public static final class ProfileListBuilder {

        final int profileSize;
        final IoListBuffer<double[]> featureBuffer;
        final DefaultIoList<double[]> data;

        public ProfileListBuilder(int profileSize) {
            this.profileSize = profileSize;
            this.data = new DefaultIoList<double[]>();
            this.featureBuffer = new IoListBuffer<double[]>(data);
        }

        public void add(double[] l) {
            if (l.length != profileSize) {
                throw new IllegalArgumentException("Inconsistent profile size. Expected: " + profileSize + ", got: " + l.length);
            }
            // The builder copies and cleans each profile too, so results from getFiltered and
            // getMapped never share arrays with their source.
            featureBuffer.add(cleanProfile(l));
        }

        public ProfileList done() {
            // Buffered profiles reach data only after flush, so done must be called before the
            // list is read.
            featureBuffer.flush();
            return new ProfileList(profileSize, data);
        }
    }
}
