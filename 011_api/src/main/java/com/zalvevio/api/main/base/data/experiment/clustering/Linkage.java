package com.zalvevio.api.main.base.data.experiment.clustering;

import java.util.List;

/**
 * Used by the AHC algorithm in order to determine the distance between two clusters.
 */
public enum Linkage {

    /**
     * The distance between two clusters is defined by the smallest distance between any element of the first cluster
     * and any element of the second cluster
     */
    SINGLE("Single", "Single linkage") {
        @Override
        double getMergedDistance(Cluster merged, Cluster current, Agglomerative.DistanceMatrix distanceMatrix) {
            // Either cluster empty returns +infinity.
            double minimum = Double.POSITIVE_INFINITY;
            List<ClusterElement> mergedElements = merged.getAllElements();
            List<ClusterElement> currentElements = current.getAllElements();
            int sizeOne = mergedElements.size();
            int sizeTwo = currentElements.size();

            for (int i = 0; i < sizeOne; i++) {
                ClusterElement ce1 = mergedElements.get(i);
                for (int j = 0; j < sizeTwo; j++) {
                    ClusterElement ce2 = currentElements.get(j);
                    double sl = distanceMatrix.get(ce1.getIndex(), ce2.getIndex());
                    if (sl < minimum) {
                        minimum = sl;
                    }
                }
            }
            return minimum;
        }
    },

    /**
     * The distance between two clusters is defined by the average of the distances between all pairs of elements from the two clusters.
     */
    AVERAGE("Average", "Average linkage") {
        @Override
        double getMergedDistance(Cluster merged, Cluster current, Agglomerative.DistanceMatrix distanceMatrix) {
            // Elements are read with getElement(i) up to the size of getAllElements().
            int sizeOne = merged.getAllElements().size();
            int sizeTwo = current.getAllElements().size();
            double overallSum = 0;

            for (int i = 0; i < sizeOne; i++) {
                ClusterElement ce1 = merged.getElement(i);
                for (int j = 0; j < sizeTwo; j++) {
                    ClusterElement ce2 = current.getElement(j);
                    overallSum += distanceMatrix.get(ce1.getIndex(), ce2.getIndex());
                }
            }
            // Divides by the pair count. For example, sizes 2 and 3 give the sum of 6 distances
            // divided by 6. An empty cluster gives 0.0/0, which is NaN.
            return overallSum / (sizeOne * sizeTwo);
        }
    },

    /**
     * The distance between two clusters is defined by the largest distance between any element of the first cluster and
     * any element of the second cluster
     */
    COMPLETE("Complete", "Complete linkage") {
        @Override
        double getMergedDistance(Cluster merged, Cluster current, Agglomerative.DistanceMatrix distanceMatrix) {
            // Either cluster empty returns -infinity.
            double maximum = Double.NEGATIVE_INFINITY;
            int sizeOne = merged.getAllElements().size();
            int sizeTwo = current.getAllElements().size();

            for (int i = 0; i < sizeOne; i++) {
                ClusterElement ce1 = merged.getElement(i);
                for (int j = 0; j < sizeTwo; j++) {
                    ClusterElement ce2 = current.getElement(j);
                    double sl = distanceMatrix.get(ce1.getIndex(), ce2.getIndex());
                    if (sl > maximum) {
                        maximum = sl;
                    }
                }
            }
            return maximum;
        }
    };


    public final String shortDisplayName;
    public final String longDisplayName;

    Linkage(String shortDisplayName, String longDisplayName) {
        this.shortDisplayName = shortDisplayName;
        this.longDisplayName = longDisplayName;
    }

    /**
     * Case-insensitive match. Returns null when nothing matches, including for null input.
     */
    public static Linkage fromShortDisplayName(String displayName) {
        for (Linkage l : values()) {
            if (l.shortDisplayName.equalsIgnoreCase(displayName)) {
                return l;
            }
        }
        return null;
    }

    public static Linkage fromLongDisplayName(String displayName) {
        for (Linkage l : values()) {
            if (l.longDisplayName.equalsIgnoreCase(displayName)) {
                return l;
            }
        }
        return null;
    }

    /**
     *
     * @return the long name
     */
    @Override
    public String toString() {
        // Because this returns the long name, fromLongDisplayName(l.toString()) returns l.
        return longDisplayName;
    }


    /**
     * join two clusters
     *
     * @param merged the first cluster
     * @param current the second cluster
     * @param distanceMatrix distances between elements of the clusters
     * @return the joined distance between the clusters
     */
    abstract double getMergedDistance(Cluster merged, Cluster current, Agglomerative.DistanceMatrix distanceMatrix);

}
