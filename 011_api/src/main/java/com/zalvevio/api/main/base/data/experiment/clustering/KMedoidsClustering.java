package com.zalvevio.api.main.base.data.experiment.clustering;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.clc.math.basicstats.Distance;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * performs the k-medoids (PAM) clustering
 *
 */
public class KMedoidsClustering {

    //
    // Private
    //
    private final DistanceMatrix distanceMatrix;
    private final double[][] geneData;

    /**
     * The matrix keeps a reference to the same rows, not a copy. Null rows are allowed and are
     * treated as infinitely far from everything.
     */
    public KMedoidsClustering(double[][] geneData, Distance simDist) {
        this.distanceMatrix = new DistanceMatrix(geneData, simDist);
        this.geneData = geneData;
    }

    private double getDistance(int i, int j) {
        return distanceMatrix.get(i, j);
    }

    /**
     * performs the actual k-medoids clustering
     *
     * @param idIterator the gene IDs
     * @param numberOfPartitions number of partitions in the data
     * @param progressMeasurer used for canceling and progress reporting
     * @return
     * list of clusters containing both the medoid, and the objects belonging to the cluster
     */
    public List<Cluster> performKMedoids(MovableObjectIterator<String> idIterator, int numberOfPartitions, Activity progressMeasurer) {
        List<Cluster> clusters = new ArrayList<Cluster>(numberOfPartitions);

        // Medoid row indices. Their iteration order is the HashSet's, which sets the order of the
        // returned clusters.
        Set<Integer> alreadySelected = buildAndSwap(numberOfPartitions, progressMeasurer);

        //create clusters and add the medoids as well
        for (Integer medoid : alreadySelected) {
            Cluster cluster = new Cluster();
            int index = medoid;
            // The iterator's ids must be in step with geneData rows, so moving to index gives the
            // id of row index.
            idIterator.moveTo(index);
            SimpleClusterElement medoidClusterElement = new SimpleClusterElement((idIterator.next()).toString(), geneData[index], index);
            cluster.addElement(medoidClusterElement);
            cluster.setMedoidClusterElement(medoidClusterElement);
            cluster.setMedoidIndex(index);
            clusters.add(cluster);
        }

        //put everything else in the clusters
        doMedoidClustering(clusters, alreadySelected, idIterator);

        return clusters;
    }

    /**
     * Does the building and swapping step of the PAM (k-medoids) clustering.
     *
     * @return Indices of the medoids
     */
    public Set<Integer> buildAndSwap(int numberOfPartitions, Activity progressMeasurer) {
        Set<Integer> alreadySelected = new HashSet<Integer>();

        // The build phase gets 20% of the progress and the swap phase 80%.
        setMedoids(numberOfPartitions, alreadySelected, progressMeasurer.getChildActivity(0.2));
        doSwapping(alreadySelected, progressMeasurer.getChildActivity(0.8));
        return alreadySelected;
    }

    /**
     * The building phase. Set the medoids according to the gain function
     */
    private void setMedoids(int numberOfPartitions, Set<Integer> alreadySelected, Activity progressMeasurer) {
        // Needs numberOfPartitions no larger than the number of non-null rows. Each pass adds one
        // new index, and a pass with no candidate leaves newMedoid at -1.
        while (alreadySelected.size() < numberOfPartitions) {
            double totalMax = Double.NEGATIVE_INFINITY;
            int newMedoid = -1;
            // Each medoid chosen gets an equal share of the build progress.
            Activity child = progressMeasurer.getChildActivity(1.0 / numberOfPartitions);
            for (int i = 0; i < geneData.length; i++) {
                if (!alreadySelected.contains(i) && geneData[i] != null) {
                    // Gain is never positive. Each j adds only the amount by which i is farther
                    // than j's nearest medoid, negated. For example, nearest 3 and d(i,j) 5 adds
                    // -2, while d(i,j) 2 adds 0. The candidate closest to zero wins.
                    double gain = 0;
                    for (int j = 0; j < geneData.length; j++) {
                        if (!alreadySelected.contains(j) && j != i) {
                            // With no medoids yet, min stays MAX_VALUE and every term is 0. So the
                            // first medoid is the lowest-index non-null row.
                            double min = Double.MAX_VALUE;
                            //calculate min
                            for (Integer previousSelectedMedoid : alreadySelected) {
                                int index = previousSelectedMedoid;
                                double distance = getDistance(index, j);
                                if (distance < min) {
                                    min = distance;
                                }
                            }
                            double distance = getDistance(i, j);
                            // Null rows give +infinity distances, and these are left out of the
                            // gain.
                            if (!Double.isInfinite(distance) && !Double.isNaN(distance)) {
                                gain += Math.min(min - distance, 0);
                            }
                            //TODO What do we do in the case of +infinity and -infinity?
                            //TODO It is now just ignored..
                        }
                    }
                    // Strict comparison, so ties keep the lower index.
                    if (gain > totalMax) {
                        totalMax = gain;
                        newMedoid = i;
                    }
                    child.setProgress((i + 1) / (double) geneData.length);
                }
            }
            alreadySelected.add(newMedoid);
        }
    }

    /**
     * do the swapping of pam clustering
     * @param medoids the indices of the medoids
     * @param progressMeasurer the activity used for reporting back progress and to check for cancellation
     */
    private void doSwapping(Set<Integer> medoids, Activity progressMeasurer) {
        boolean shouldContinue = true;
        int p = 1;

        Activity child = null;
        // This list only grows. Every index that has ever been a medoid stays in it, so
        // swapped-out medoids are left out of later cost sums.
        List<Integer> previouslySelectedMedoids = new ArrayList<Integer>(); //used to indicate removed items

        while (shouldContinue) {
            double minimum = Double.POSITIVE_INFINITY;

            //see if we should create a new activity for this pass on the dataset
            if (p <= 5) {
                child = progressMeasurer.getChildActivity(0.2);
                p++;
            } else {
                child = null;
            }

            int repr = -1;
            int nonrepr = -1;

            //get representatives/medoids
            int[] medoidIndices = new int[medoids.size()];

            int q = 0;
            for (Integer medoidIndex : medoids) {
                medoidIndices[q++] = medoidIndex;
                if (!previouslySelectedMedoids.contains(medoidIndex)) {
                    previouslySelectedMedoids.add(medoidIndex);
                }
            }
            for (int h = 0; h < geneData.length; h++) {
                //report progress
                if (child != null) {
                    child.setProgress(h / (double) geneData.length);
                }

                //Tih consider only non representatives (medoids)
                if (!medoids.contains(h)) {
                    for (int k = 0; k < medoidIndices.length; k++) {
                        int i = medoidIndices[k];

                        //Tih
                        double mTih = 0.0;

                        //go through all non selected objects
                        for (int j = 0; j < geneData.length; j++) {
                            // The sum runs over objects that have never been medoids, excluding
                            // the candidate h.
                            if (previouslySelectedMedoids.contains(j) || j == h) {
                                continue; // Object is previously selected
                                // and removed or consider h later
                            }

                            double minDist = Float.POSITIVE_INFINITY;
                            double maxDist = Float.NEGATIVE_INFINITY;
                            int closestMedoidIndex = -1;
                            //calculate min distance between object j and current set of medoids
                            //also calculate max...used later
                            for (int w = 0; w < medoidIndices.length; w++) {
                                double distance = getDistance(medoidIndices[w], j);
                                if (distance < minDist) {
                                    minDist = distance; //dj
                                    closestMedoidIndex = medoidIndices[w];
                                }
                                if (distance > maxDist) maxDist = distance;
                            }

                            double dij = getDistance(i, j);
                            double dhj = getDistance(h, j);

                            //case 2
                            if (dhj > maxDist && dij > maxDist) {
                                continue;
                            }

                            //calculate second minimum distance between object j and medoids, excluding
                            //the distance between j and the closest medoid
                            double secondMinDist = Float.POSITIVE_INFINITY;
                            for (int w = 0; w < medoidIndices.length; w++) {
                                // Only one medoid is skipped by index. If another medoid ties at
                                // minDist, secondMinDist equals minDist.
                                if (medoidIndices[w] == closestMedoidIndex) {
                                    continue; //skip this one...we have already found it.
                                }
                                double distance = getDistance(medoidIndices[w], j);
                                if (distance < secondMinDist) {
                                    secondMinDist = distance;
                                }
                            }

                            //case 3
                            if (dij == minDist) {
                                if (dhj < secondMinDist) {
                                    // j moves to h. For example, dij 4 and dhj 3 adds -1.
                                    mTih += (dhj - dij);
                                }
                                if (dhj >= secondMinDist) {
                                    // j moves to its second-nearest medoid. For example, minDist 4
                                    // and secondMinDist 6 adds 2.
                                    mTih += (secondMinDist - minDist);
                                }
                            } else if (dij > minDist && dhj < minDist) {
                                //case 4.
                                mTih += (dhj - minDist);
                            }
                        }
                        // Strict comparison, so the first pair found keeps a tie.
                        if (mTih < minimum) {
                            //new pair for minimum
                            minimum = mTih;
                            repr = i;
                            nonrepr = h;
                        }
                    }
                }

            }

            if (child != null) child.setProgress(1.0);

            // Swap only when the total cost strictly drops. A zero or positive best change ends
            // the loop. The number of medoids stays the same.
            if (minimum < 0) {
                //do the swapping, change representative to non representative and vice verca
                medoids.remove(repr);
                medoids.add(nonrepr);
            } else {
                shouldContinue = false;
                progressMeasurer.setProgress(1.0);
            }
        }

    }

    /**
     * puts the objects that arent medoids into the clusters containing the medoids
     *
     * @param clusters the clusters
     * @param alreadySelected the indices of the medoids
     * @param idIterator the ids of the genes
     */
    private void doMedoidClustering(List<Cluster> clusters, Set<Integer> alreadySelected, MovableObjectIterator<String> idIterator) {
        // Rewind, then advance exactly once per row on every path so ids stay aligned with row
        // indices.
        idIterator.moveTo(0);
        for (int i = 0; i < geneData.length; i++) {
            if (alreadySelected.contains(i)) {
                idIterator.next(); //already a medoid
                continue; //skip this one
            }

            double[] vector = geneData[i];
            if (vector == null) {
                idIterator.next(); //keep the ids in step with the rows
                continue;
            }
            double minDist = Double.MAX_VALUE;
            Cluster nearest = null;

            // Strict comparison, so on equal distance the earlier cluster in list order wins.
            for (Cluster cl2 : clusters) {
                double distance = getDistance(i, cl2.getMedoidIndex());
                if (distance < minDist) {
                    minDist = distance;
                    nearest = cl2;
                }
            }
            String id = idIterator.next();
            // Duplicates are detected by id, not by row index.
            if (!nearest.containsElementId(id)) {
                nearest.addElement(new SimpleClusterElement(id, vector, i));
            }
        }
    }

    /**
     * contains distances between genes. Rows are computed on demand and held by soft references.
     */
    public static final class DistanceMatrix {

        //
        // Private
        //
        private final List<SoftReference<double[]>> rowRefs;
        private final double[][] geneData;
        private final Distance simMe;

        //
        // Package protected
        //
        DistanceMatrix(double[][] geneData, Distance simMe) {
            this.geneData = geneData;
            this.simMe = simMe;
            // The list is pre-filled with nulls so that set(r, ...) works for every row before the
            // row is computed.
            rowRefs = new ArrayList<SoftReference<double[]>>(geneData.length);
            for (int j = 0; j < geneData.length; j++) {
                rowRefs.add(null);
            }
        }

        double get(int r, int c) {
            SoftReference<double[]> rowRef = rowRefs.get(r);
            // A row cleared by the garbage collector is rebuilt in full. A miss costs n distance
            // calls.
            double[] row = rowRef == null ? null : rowRef.get();
            if (row == null) {
                final int n = geneData.length;
                row = new double[n];
                for (int j = 0; j < n; j++) {
                    // A null row on either side gives +infinity.
                    row[j] = geneData[r] != null && geneData[j] != null ? simMe.getDistance(geneData[r], geneData[j]) : Double.POSITIVE_INFINITY;
                }
                rowRefs.set(r, new SoftReference<double[]>(row));
            }
            return row[c];
        }

    }

}
