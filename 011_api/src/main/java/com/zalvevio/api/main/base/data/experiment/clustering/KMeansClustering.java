/*
 * Runs k-means with random restarts over the rows of a numeric matrix. In each trial,
 * addToAllClusters seeds new clusters from randomly drawn rows. computeKMeansClustering then
 * alternates between recomputing centroids and moving elements to their nearest centroid until no
 * element moves. computeScore rates the trial by summed squared distances, and the clusters of the
 * lowest-scoring trial are returned.
 */
package com.zalvevio.api.main.base.data.experiment.clustering;

import com.zalvevio.api.base.math.misc.RandomTools;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.clc.math.basicstats.Distance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** K-Means clustering algorithm. */
public class KMeansClustering  {

    /**
     * The data matrix; null rows are skipped.
     */
    private final double[][] geneData;
    private final Distance simDist;
    
    public KMeansClustering(double[][] data,  Distance simDist) {
    	this.geneData = data;
    	this.simDist = simDist;
    }
    
    public List<Cluster> performKMeans(int trials, MovableObjectIterator<String> etType, int kclusters,
    		int minNumberOfElements, Activity progressMeasurer) {
        // Each trial refills this list with new Cluster objects, so the references copied into
        // bestClusters survive when later trials clear it.
        List<Cluster> clusters = new ArrayList<Cluster>(kclusters);
        List<Cluster> bestClusters = new ArrayList<Cluster>();
        double min = Double.MAX_VALUE;
        for (int i = 0; i < trials; i++) {
            addToAllClusters(clusters, etType, kclusters, minNumberOfElements);
            computeKMeansClustering(clusters);
            double squaredError = computeScore(clusters, simDist);
            if (squaredError < min) {
                min = squaredError;
                bestClusters.clear();
                bestClusters.addAll(clusters);
            }
            if (progressMeasurer != null) {
            	progressMeasurer.setProgress((i+1)/(double)trials);
            }
        }
		return bestClusters;
	}
    
    /**
     * Sums, over all clusters, the squared distance from each element to its cluster's mean
     * element. For example, with a Euclidean distance, a mean at (0,0) and elements at (3,4) and
     * (0,1) give 25 + 1 = 26.
     */
    public static double computeScore(List<Cluster> clusters, Distance simDist) {
		double initialScore = 0;
    	for (Cluster cls : clusters) {
            ClusterElement clusterElement = cls.getMeanClusterValue();
            for (Iterator<ClusterElement> eit = cls.getAllElements().iterator(); eit.hasNext();) {
                ClusterElement ele = eit.next();
                initialScore += Math.pow(simDist.getDistance(clusterElement.getArrayMeasure(), ele.getArrayMeasure()), 2);
            }
        }
    	return initialScore;
    }
    
    private void computeKMeansClustering(List<Cluster> clusters) {
        boolean isClustersInterchanged = true;
        while (isClustersInterchanged) {
        	// An empty cluster is skipped and keeps the mean from its last non-empty pass.
        	for (int i = 0, n = clusters.size(); i < n; i++) {
        		Cluster cl = clusters.get(i);
                if (!cl.isEmpty()) {
                    SimpleClusterElement meanClusterElement = new SimpleClusterElement(cl.getId(), getCentroid(cl), i);
                    cl.setMeanClusterValue(meanClusterElement);
                }
            }
            /* Check if cluster changes need to be made. */
        	isClustersInterchanged = false;
	        // Elements move at once, so later elements see the updated memberships, but means
	        // refresh only on the next outer pass. The loop ends after a full pass with no move.
	        for (Iterator<Cluster> cit = clusters.iterator(); cit.hasNext();) {
	            Cluster cl = cit.next();
	            // In case we are removing elements from the cluster
	            // we create a copy here to iterate over:
                final List<ClusterElement> allElements = new ArrayList<ClusterElement>(cl.getAllElements());
                for (ClusterElement el : allElements) {
	                double minDist = Double.MAX_VALUE;
	                Cluster nearest = null;
	                for (Cluster cl2 : clusters) {
	                    double distance = simDist.getDistance(cl2.getMeanClusterValue().getArrayMeasure(),el.getArrayMeasure());
	                    // Strict less-than gives a tie to the cluster earlier in the list.
	                    if (distance < minDist) {
	                        minDist = distance;
	                        nearest = cl2;
	                    }
	                }
	                if (!nearest.getId().equals(cl.getId())) {
	                    cl.removeElement(el);
	                    nearest.addElement(el);
	                    isClustersInterchanged = true;
	                }
	            }
	        }
        }
	}
    
    /**
     * Takes the component-wise mean of the element arrays, with the length read from the first
     * element, so the cluster must not be empty; for example, (1,2) and (3,6) give (2,4).
     */
    private double[] getCentroid(Cluster cl) {
        final int length = cl.getAllElements().get(0).getArrayMeasure().length;
        double [] mean = new double [length];
        for (ClusterElement el : cl.getAllElements()) {
        	double[] meas = el.getArrayMeasure();
			for (int i = 0; i < meas.length; i++) mean[i] += el.getArrayMeasure()[i];
        }
        double [] centroid = new double [length];
        for (int i = 0; i < centroid.length; i++) {
            centroid[i] = mean[i]/cl.getAllElements().size();
        }
        return centroid;
	}
	/**
    * Initializes all clusters with a random selection of the genes.
    */
    private void addToAllClusters(List<Cluster> clusters, MovableObjectIterator<String> etType, int clusterNumber, int minNumberOfElements) {
        clusters.clear();
        Random random = RandomTools.getRandom();
        int inputCount = geneData.length;
        
        // Acts only as a set of row indices already drawn, so no row is picked twice within a
        // trial.
        Map<Integer, Object> usedIndices = new HashMap<Integer, Object>();
        
        int index;
        for (int i = 0; i < minNumberOfElements; i++) {
        	double r = random.nextDouble();
        	index = (int)(r*inputCount);
        	// pick an unused row that holds data
        	while (usedIndices.get(index) != null || geneData[index] == null) {
        		r = random.nextDouble();
            	index = (int)(r*inputCount);
        	}
        	usedIndices.put(index, new Object());
            // Positions the label iterator on the drawn row so the next call to next() returns
            // that row's label.
            etType.moveTo(index);
            

            // The first clusterNumber draws each start a new cluster, so fewer draws than that
            // build fewer clusters.
            if (clusters.size() >= clusterNumber) {
                for (int j = 0; j < clusterNumber; j++) {
                    // Cluster j takes the element with probability (j+1)/k when no earlier cluster
                    // did, and the last cluster always accepts; with k = 3 the chances are 1/3,
                    // 4/9 and 2/9.
                    if (random.nextDouble() < (j + 1) / (double) clusterNumber) {
                        (clusters.get(j)).addElement(new SimpleClusterElement(etType.next(), geneData[index], index));
                        break;
                    }
                }
            } else {
            	// adding a first element of every cluster
                Cluster cluster = new Cluster();
                ClusterElement ce = new SimpleClusterElement(etType.next().toString(), geneData[index], index);
                cluster.addElement(ce);
                clusters.add(cluster);
            }
        }
    }

}
