package com.zalvevio.api.main.base.data.experiment.clustering;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.math.basicstats.Distance;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A hierarchical clustering performed using a
 * bottom-up clustering algorithm: Agglomerative Nesting (AGNES)
 * Generates a Dendrogram - datastructure for storing relationships between cluster centers
 *
 */
public class Agglomerative extends HierarchicalClustering {
	/**
	 * Pairwise distances between the singleton clusters, indexed by each cluster's position in the
	 * constructor's list.
	 */
	private final DistanceMatrix distanceMatrix;
	/**
	 * One entry per live cluster with its nearest neighbour. The list is kept sorted by ascending
	 * distance, so the head is always the next pair to merge.
	 */
	private List<ClusterAndNeighbourCluster> currentClusterNeighbourList;
	/**
	 * Parent index for each dendrogram node. Leaves use 0..n-1 and merged nodes use n..2n-2, so n
	 * leaves need 2n-1 slots.
	 */
	private int[] parentInfoArray;
	private int leafs;

	public Agglomerative(List<Cluster> singletonClusters, Linkage linkage, Distance simMe, Activity progressMeasurer) throws InterruptedException {
		super(Agglomerative.class);
		this.leafs = singletonClusters.size();
		this.linkage = linkage;
		this.similarityMeasure = simMe;
		// For example, 4 leaves use slots 0-3, and the three merges use slots 4-6.
		parentInfoArray = new int[2*singletonClusters.size()-1];

		int index = 0;
		for (Cluster cl : singletonClusters) {
			// Leaf node indices follow list order. calculate numbers merged nodes from leafs
			// upward.
			cl.setDendrogramNodeIndex(index++);
		}
		distanceMatrix = new DistanceMatrix(singletonClusters, simMe);
		currentClusterNeighbourList = initializeClusterNeighbours(singletonClusters, progressMeasurer);
	}

	/**
	 * Finds each singleton's nearest other cluster by a full scan, using O(n²) linkage calls. On
	 * ties the earliest neighbour in the list wins, because only a strictly smaller distance
	 * replaces it. A lone cluster gets a null neighbour at infinite distance.
	 */
	private List<ClusterAndNeighbourCluster> initializeClusterNeighbours(List<Cluster> singletonClusters, Activity progressMeasurer) throws InterruptedException {
		List<ClusterAndNeighbourCluster> result = new ArrayList<ClusterAndNeighbourCluster>();
		for (int i = 0; i < singletonClusters.size(); i++) {
			Cluster cl1 = singletonClusters.get(i);
			double dist = Double.POSITIVE_INFINITY;
			Cluster neighbour = null;
			for (int j = 0; j < singletonClusters.size(); j++) {
				progressMeasurer.checkStop();
				if (i == j) {
					continue;
				}
				Cluster cl2 = singletonClusters.get(j);
				double val = linkage.getMergedDistance(cl1, cl2, this.distanceMatrix);
				if (val < dist) {
					dist = val;
					neighbour = cl2;
				}
			}
			result.add(new ClusterAndNeighbourCluster(cl1, neighbour, dist));
			progressMeasurer.setProgress((i + 1) / (double)singletonClusters.size());
		}
		// Sorts by ascending distance. The sort is stable, so equal distances keep their list
		// order.
		Collections.sort(result);

		return result;
	}

    /**
     * Gets the distance metrics type information.
     *
     * @return Return the distance metrics type information.
     */
    public Linkage getDistanceMetricsType() {
        return this.linkage;
    }


    /**
     * Gets the similarity measure.
     *
     * @return Return the similarity measure.
     */
    public Distance getSimilarityMeasure() {
        return this.similarityMeasure;
    }


    /**
     * Calculates the clustering.
     *
     * @return Return the result.
     */
    public Dendrogram calculate(Activity measurer) throws InterruptedException {
    	// first element: a singleton cluster mapped to a dendrogram node
    	dendrogramNodesToClusters = createInitialDendrogramNodeSet();

		DendrogramNode mergedParentNode = null;
		// Next free index for a merged node; the first merge gets index leafs.
		int currentDendrogramNodeIndex = leafs;

		int clusterSize = currentClusterNeighbourList.size();
		// Each pass drops the entries of the two merged clusters and adds one for the result, so n
		// singletons take n-1 passes.
		while (currentClusterNeighbourList.size() > 1) {
			measurer.checkStop();
			// cluster two clusters that are separated by a minimum distance
			// any other clustering would generate a broken dendrogram!
			ClusterAndNeighbourCluster clustersToMerge = currentClusterNeighbourList.get(0);
			Cluster oldOne = clustersToMerge.cluster;
			Cluster oldTwo = clustersToMerge.clusterNeighbour;
			// The joined cluster's id is oldOne's id plus "J", so it differs from both inputs' map
			// keys.
			Cluster merged = oldOne.join(oldTwo);
			merged.setDendrogramNodeIndex(currentDendrogramNodeIndex);
			parentInfoArray[oldOne.getDendrogramNodeIndex()] = currentDendrogramNodeIndex;
			parentInfoArray[oldTwo.getDendrogramNodeIndex()] = currentDendrogramNodeIndex;
			currentDendrogramNodeIndex++;

			double mdist = clustersToMerge.distance;
			// Leaves were put in the map by createInitialDendrogramNodeSet and merged nodes by the
			// put below, so both lookups find a node.
			DendrogramNode one = (DendrogramNode) dendrogramNodesToClusters.get(oldOne.getId());
			DendrogramNode two = (DendrogramNode) dendrogramNodesToClusters.get(oldTwo.getId());
			DendrogramNode mergedDn = new DendrogramNode(merged);
			mergedDn.setDistanceBetweenChildren(mdist);
			dendrogramNodesToClusters.put(merged.getId(), mergedDn);

			// A leaf has a child distance of 0, so it sits at half the merge distance. Merging at
			// 6 a leaf and a node whose children merged at 2 gives 3 and 2.
			one.setParent(mergedDn);
			// distance to parent = the difference between the distance
			// between the cluster centers and its children vs. this distance
			one.setDistanceToParent(mdist / 2.0 - one.getDistanceBetweenChildren() / 2.0);
			mergedDn.setLeftChild(one);

			two.setParent(mergedDn);
			two.setDistanceToParent(mdist / 2.0 - two.getDistanceBetweenChildren() / 2.0);
			mergedDn.setRightChild(two);

			// The last merge is the root. With a single leaf the loop never runs and this stays
			// null.
			mergedParentNode = mergedDn;

			// merge the two clusters
			this.currentClusterNeighbourList.remove(0);

			update(merged, oldOne, oldTwo, measurer);

			if (currentClusterNeighbourList.size() == 1) {
				// The root is recorded as its own parent.
				parentInfoArray[merged.getDendrogramNodeIndex()] = merged.getDendrogramNodeIndex();
			}
			int clustersDone = clusterSize-currentClusterNeighbourList.size();
			measurer.setProgress(clustersDone/(double)clusterSize);
		}

		Dendrogram dendrogram = new Dendrogram(mergedParentNode);
		dendrogram.setParentInfoArray(parentInfoArray);
		measurer.setProgress(1.0);
		return dendrogram;
    }

	private void update(Cluster merged, Cluster oldOne, Cluster oldTwo, Activity measurer) throws InterruptedException {
		// Relies on single linkage taking the smaller of the two parts' distances. Clusters whose
		// neighbour was either part keep their distance and only point at the merged cluster. No
		// existing distance changes, so the list stays sorted.
		if (this.linkage == Linkage.SINGLE) {
			ClusterAndNeighbourCluster mergedWithNeighbour = new ClusterAndNeighbourCluster(merged, null, Double.POSITIVE_INFINITY);
			for (Iterator<ClusterAndNeighbourCluster> it = currentClusterNeighbourList.iterator(); it.hasNext();) {
				measurer.checkStop();
				ClusterAndNeighbourCluster cl = it.next();
				if ( (cl.cluster == oldOne) || (cl.cluster == oldTwo) ) {
					it.remove();
					continue;
				}
				if ( (cl.clusterNeighbour == oldOne) || (cl.clusterNeighbour == oldTwo) ) {
					// if it so happens that cl is the new neighbour of the merged cluster
					cl.clusterNeighbour = merged;
					// The merged cluster's neighbour is the closest of the clusters that pointed
					// at either part.
					if (cl.distance < mergedWithNeighbour.distance) {
						mergedWithNeighbour.distance = cl.distance;
						mergedWithNeighbour.clusterNeighbour = cl.cluster;
					}
				}
			}
			if (mergedWithNeighbour.clusterNeighbour == null) {
				// i.e. the merged cluster did not become the new neighbour of anyone
				// but it may still not be concurrent with the merged...
				for (ClusterAndNeighbourCluster cl : currentClusterNeighbourList) {
					measurer.checkStop();
					// With no clusters left, the entry keeps a null neighbour and infinite
					// distance.
					double dist = linkage.getMergedDistance(merged, cl.cluster, distanceMatrix);
					if (dist < mergedWithNeighbour.distance) {
						mergedWithNeighbour.distance = dist;
						mergedWithNeighbour.clusterNeighbour = cl.cluster;
					}
				}
			}
			// Inserts by distance without re-sorting. A miss returns -(point)-1, which ~ turns
			// back into the point; for example, -3 becomes 2.
			int insertionPoint = Collections.binarySearch(currentClusterNeighbourList, mergedWithNeighbour);
			if (insertionPoint < 0) {
				insertionPoint = ~insertionPoint;
			}
			currentClusterNeighbourList.add(insertionPoint, mergedWithNeighbour);
			return;
		}
		// remove the two previous clusters that are no longer present from the
		// cluster record
		double dist = Double.POSITIVE_INFINITY;
		Cluster neighbour = null;
		List<ClusterAndNeighbourCluster> toBeRemoved = new ArrayList<ClusterAndNeighbourCluster>();
		for (int k = 0; k < currentClusterNeighbourList.size(); k++) {
			measurer.checkStop();
			ClusterAndNeighbourCluster cl = currentClusterNeighbourList.get(k);
			Cluster cluster = cl.cluster;
			// Cluster does not override equals, so this matches by instance. oldOne's entry was
			// already removed by calculate.
			if (cluster.equals(oldOne) || cluster.equals(oldTwo)) {
				toBeRemoved.add(cl);
			} else {
			// compute a new distance metrics for the merged cluster and all
			// other clusters
				double val = this.linkage.getMergedDistance(merged, cluster, this.distanceMatrix);
				if (val < dist) {
					dist = val;
					neighbour = cluster;
				}
			}
		}
		// Entries are removed after the scan so the indexed loop above does not skip any.
		currentClusterNeighbourList.removeAll(toBeRemoved);
		// Appended out of order; the sort at the end restores the ordering.
		currentClusterNeighbourList.add(new ClusterAndNeighbourCluster(merged, neighbour, dist));
		// update the shortest distance and neighbour of all clusters that may
		// use the previous two in their distance metrics (without using the
		// previous two again)
		for (int k = 0; k < currentClusterNeighbourList.size(); k++) {
			ClusterAndNeighbourCluster cl = currentClusterNeighbourList.get(k);
			if (cl.cluster.equals(merged)) {
				continue;
			}
			// Only entries whose neighbour vanished are rescanned; the others keep their neighbour
			// and distance.
			if (!cl.clusterNeighbour.equals(oldOne) && !cl.clusterNeighbour.equals(oldTwo)) {
				continue;
			}
			dist = Double.POSITIVE_INFINITY;
			neighbour = null;
			for (int j = 0; j < currentClusterNeighbourList.size(); j++) {
				measurer.checkStop();
				Cluster cl2 = currentClusterNeighbourList.get(j).cluster;
				if (cl2.equals(cl.cluster) || cl2.equals(oldOne) || cl2.equals(oldTwo)) {
					continue;
				}
				double val = this.linkage.getMergedDistance(cl.cluster, cl2, this.distanceMatrix);
				if (val < dist) {
					dist = val;
					neighbour = cl2;
				}
			}
			cl.clusterNeighbour = neighbour;
			cl.distance = dist;
		}
		// Distances changed above, so a full sort is needed rather than a single insertion.
		Collections.sort(currentClusterNeighbourList);
	}

    /**
     * Creates the DendrogramNode set to work on, based on the current list of ClusterAndNeighbourCluster.
     * @return Return the dendrogram node set.
     */
    protected Map<String, DendrogramNode> createInitialDendrogramNodeSet() {
        // Must run while every entry holds only singletons. Each singleton appears as some entry's
        // cluster, so all leaves are covered. Repeated ids overwrite an equivalent leaf node.
        Map<String, DendrogramNode> dendroNodes = new  ConcurrentHashMap<String, DendrogramNode>();
        for (int i = 0; i < currentClusterNeighbourList.size(); i++) {
            DendrogramNode cn = new DendrogramNode( (currentClusterNeighbourList.get(i)).cluster, null, null);
            dendroNodes.put( ( (currentClusterNeighbourList.get(i)).cluster).getId(), cn);

            DendrogramNode cn1 = new DendrogramNode( (currentClusterNeighbourList.get(i)).clusterNeighbour, null, null);
            dendroNodes.put( ( (currentClusterNeighbourList.get(i)).clusterNeighbour).getId(), cn1);
        }
        return dendroNodes;
    }

	
	/**
	 * Computes distance rows lazily, a whole row on first access, and holds them through soft
	 * references. Once the collector clears any row, caching is switched off for good and every
	 * later lookup is computed directly.
	 */
	public final static class DistanceMatrix {
		private final List<Cluster> singletonClusters;
		private final List<SoftReference<double[]>> rowRefs;
		private final Distance simMe;
		private boolean cacheRows = true;

		DistanceMatrix(List<Cluster> singletonClusters, Distance simMe) {
			this.singletonClusters = singletonClusters;
			this.simMe = simMe;
			rowRefs = new ArrayList<SoftReference<double[]>>(singletonClusters.size());
			for (int i = 0, n = singletonClusters.size(); i < n; i++) {
				rowRefs.add(null);
			}
		}

		private double calculate(int r, int c) {
			// Only the first element is used, so this expects singleton clusters. Array measures
			// are compared when both exist; otherwise the scalar measures are used.
			ClusterElement el1 = singletonClusters.get(r).getAllElements().get(0);
			ClusterElement el2 = singletonClusters.get(c).getAllElements().get(0);
			if ( (el1.getArrayMeasure() != null) &&  (el2.getArrayMeasure() != null) ) {
				return simMe.getDistance(el1.getArrayMeasure(), el2.getArrayMeasure());
			}
			return simMe.getDistance(el1.getMeasure(), el2.getMeasure());
		}

		double get(int r, int c) {
			if (!cacheRows) {
				return calculate(r, c);
			}
			SoftReference<double[]> rowRef = rowRefs.get(r);
			final double[] row;
			if (rowRef == null) {
				final int n = singletonClusters.size();
				// row stays strongly referenced while it is filled, so the collector cannot clear
				// it mid-loop.
				rowRef = new SoftReference<double[]>(row = new double[n]);
				for (int j = 0; j < n; j++) {
					row[j] = calculate(r, j);
				}
				rowRefs.set(r, rowRef);
			} else {
				row = rowRef.get();
				if (row == null) {
					cacheRows = false;
					// Releases all remaining rows at once; rowRefs is not read again once caching
					// is off.
					rowRefs.clear();
					return calculate(r, c);
				}
			}
			return row[c];
		}
	}
	
	private final static class ClusterAndNeighbourCluster implements Comparable<ClusterAndNeighbourCluster> {
	    /** The cluster. */
	    public Cluster cluster;

	    /** The neighbourhood cluster. */
	    public Cluster clusterNeighbour;

	    /** The distance between cluster and clusterNeighbour. */
	    public double distance;

	    /**
	     * Creates a new instance of ClusterAndNeighbourCluster.
	     * @param cluster The cluster.
	     * @param clusterNeighbour The cluster's neighbour cluster.
	     * @param distance The distance between the two clusters.
	     */
	    public ClusterAndNeighbourCluster(Cluster cluster, Cluster clusterNeighbour, double distance) {
	        this.cluster = cluster;
	        this.clusterNeighbour = clusterNeighbour;
	        this.distance = distance;
	    }

		@Override
		public int compareTo(ClusterAndNeighbourCluster o) {
			// Ordering is by distance only, which binarySearch and sort rely on. Infinite
			// distances sort last.
			return Double.compare(this.distance, o.distance);
		}
	}

}
