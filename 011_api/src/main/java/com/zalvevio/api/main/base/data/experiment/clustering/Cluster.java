/*
 * Holds a cluster as a list of elements with an id that is either generated or given, plus slots
 * the clustering code fills in: a mean element and medoid data for flat clustering, and a
 * dendrogram node index for the agglomerative run. join builds a new cluster from two others and
 * changes neither, and agglomerative merging uses it to create each parent cluster.
 */
package com.zalvevio.api.main.base.data.experiment.clustering;

import com.zalvevio.api.base.misc.IdGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * A data structure configured for representing clusters consisting of a
 * number of elements.
 * Is used both for the flat and hierarchical clusterings.
 * 
 */
public final class Cluster {
	/**
	 * Every cluster made without an explicit id draws a fresh id from this one shared generator,
	 * and KMeansClustering tells clusters apart by these ids.
	 */
	private static final IdGenerator ID_GENERATOR = new IdGenerator(10, "");
	private List<ClusterElement> elements;
	private String id;
	private ClusterElement meanClusterValue;
	private ClusterElement medoidClusterElement;
	private int medoidIndex;
	/**
	 * Position in the agglomerative parent array: leaves get 0 to n-1, and each merge takes the
	 * next index from n upward.
	 */
	private int dendrogramNodeIndex;

	public Cluster() {
		this.elements = new ArrayList<ClusterElement>(1);
		this.id = ID_GENERATOR.getNextId();
	}

	public Cluster(String id) {
		this.elements = new ArrayList<ClusterElement>(1);
		this.id = id;
	}

	/**
	 * The given list becomes the backing store itself, so later add and remove calls also change
	 * the caller's list.
	 */
	public Cluster(List<ClusterElement> clusterElements) {
		this.elements = clusterElements;
		this.id = ID_GENERATOR.getNextId();
	}

	public Cluster(String id, List<ClusterElement> clusterElements) {
		this.elements = clusterElements;
		this.id = id;
	}

	@Override
	public String toString() {
		StringBuffer sf = new StringBuffer();
		sf.append("Cluster[").append(this.id).append(" ");
		for (int i = 0; i < this.elements.size(); i++) {
			sf.append( ((ClusterElement) this.elements.get(i)).toString()
					+ " ");
		}
		sf.append("]");

		return sf.toString();
	}

	public String getId() {
		return this.id;
	}

	public boolean containsElementId(String id) {
		for (ClusterElement el : this.elements) {
			if (el.getId().equals(id)) {
				return true;
			}
		}
		return false;
	}

	public boolean isEmpty() {
		return this.elements.isEmpty();
	}

	public ClusterElement getElement(int index) {
		return this.elements.get(index);
	}

	/**
	 * Returns the backing list, not a copy, so a caller that removes elements while iterating must
	 * copy it first, as KMeansClustering does.
	 */
	public List<ClusterElement> getAllElements() {
		return this.elements;
	}

	public void addElement(ClusterElement element) {
		this.elements.add(element);
	}

	public void removeElement(ClusterElement element) {
		this.elements.remove(element);
	}

	public void removeAllElements() {
		this.elements.clear();
	}

	public void addElements(List<ClusterElement> elementList) {
		this.elements.addAll(elementList);
	}

	/**
	 * The joined id is this cluster's id with J appended, so an id grows with each join, e.g. 7,
	 * then 7J, then 7JJ when the joined cluster is again the left side.
	 */
	public Cluster join(Cluster secondCluster) {
		Cluster cl = new Cluster(getId()+"J");
		cl.addElements(getAllElements());
		cl.addElements(secondCluster.getAllElements());
		return cl;
	}

	public ClusterElement getMeanClusterValue() {
		return meanClusterValue;
	}

	public void setMeanClusterValue(ClusterElement meanClusterValue) {
		this.meanClusterValue = meanClusterValue;
	}

	public ClusterElement getMedoidClusterElement() {
		return medoidClusterElement;
	}

	public void setMedoidClusterElement(ClusterElement medoidClusterElement) {
		this.medoidClusterElement = medoidClusterElement;
	}
	
	public void setMedoidIndex(int index) {
		this.medoidIndex = index;
	}
	
	public int getMedoidIndex() {
		return this.medoidIndex;
	}

	public int getDendrogramNodeIndex() {
		return dendrogramNodeIndex;
	}

	public void setDendrogramNodeIndex(int dendrogramIndex) {
		this.dendrogramNodeIndex = dendrogramIndex;
	}
}
