package com.zalvevio.api.clc.algorithms.newhmm.dataobject;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.algorithms.sequencegraphs.AbstractSequenceGraphEdge;
import com.zalvevio.api.clc.algorithms.sequencegraphs.SequenceGraph;
import com.zalvevio.api.clc.algorithms.sequencegraphs.SequenceGraphEdgeBlue;
import com.zalvevio.api.clc.algorithms.sequencegraphs.SequenceGraphEdgeRed;
import com.zalvevio.api.clc.algorithms.sequencegraphs.SequenceGraphPath;

import java.util.Iterator;
import java.util.List;

/**
 * Data object backed by a sequence graph, holding edge counts, edge posteriors and
 * last residue distributions for the graph's nodes.
 */
public class GraphDataObject extends AbstractPosteriorDataObject implements DistributionDataObject, LastResidueDataObject {

  
  private final SequenceGraph graph;
  private double [] edgeCounts = null;
    
  public GraphDataObject(SequenceGraph graph) {
    this.graph = graph;
    }

  private double [][] posterior = null;
  private double [][] lastResidueDistribution = null;

  /**
   * Posterior rows here are per edge rather than per position, so edge ids index both this array
   * and edgeCounts.
   */
  public void clearPosterior() {
    posterior = new double[graph.getEdgeCount()][getSymbolCount()];
  }

  public void addPosterior(int i, double[] posteriorVector) {
    if (posterior != null) {
      // Only as many entries as the alphabet size are added, so a shorter posteriorVector throws.
      for (int a=0; a< posterior[i].length; a++) {
        posterior[i][a] += posteriorVector[a];
      }
    }
  }

  public double[] getPosterior(int i) {
    return posterior[i]; 
  }

  public SequenceGraph getGraph() {
    return graph;
  }

  public int getSymbolCount() {
    return graph.getAlphaSize();
  }

  public int getLength() {
    return graph.getNodeCount();
  }

  public double[] getEdgeCounts() {
    return edgeCounts;
  }
  
  public double[] getMapArray(int i) {
  	
  	// Each incoming cycle path adds, per symbol, its probability times the distribution of every
  	// blue edge on it. With no such path null is returned.
  	SequenceGraphPath[] paths = graph.getIncomingCyclePaths(i, 1);
  	if (paths.length==0) {
  		return null;
  	}
        double [] MAP = new double [graph.getAlphaSize()];
        for (int a=0; a<MAP.length; a++) {
          for (int c=0; c<paths.length; c++) {
      	    SequenceGraphEdgeBlue[] incoming = paths[c].getBlueEdges();
		int [] srcIds = new int[incoming.length];
		for (int d=0; d<incoming.length; d++) {
		  srcIds[d] = incoming[d].getId();	
      	    MAP[a] += paths[c].getProbability()*getDistribution(srcIds[d])[a];
		}              
          }
        }
        return MAP;
  }

 public double[] getDistribution(int i) {
    // Edge i must be a blue edge, otherwise the cast throws.
    SequenceGraphEdgeBlue edge = (SequenceGraphEdgeBlue) graph.getEdge(i);
    double[] regdist = edge.getProbabilityVector();
    return regdist;
  }


  
  public void clearEdgeCount() {
    edgeCounts = new double[graph.getEdgeCount()];
  }

  public void addEdgeCount(double edgeCount, SequenceGraphPath path) {
    List edges = path.getEdges();
    for (int a=0; a<edges.size(); a++) {
      // Every edge of the path gets the full count. clearEdgeCount must have been called first, or
      // this throws.
      edgeCounts[((AbstractSequenceGraphEdge) edges.get(a)).getId()] += edgeCount;
    }
  }

  /**
   * Clear the lastResidueDistribution
   */
  public void clearLastResidueDistribution() {
    this.lastResidueDistribution = null;
  }

  /**
   * Returns the last residue distribution of every node, computing it from the edge counts
   * and edge posteriors if it has not been computed yet.
   * @return the last residue distribution per node
   * @throws PersistenceException 
   */
  public double [][] getLastResidueDistribution() throws PersistenceException {
          if(edgeCounts == null) {
              for (int a=0; a<graph.getNodeCount(); a++) {
                lastResidueDistribution[a] = getFlatDistribution();
              }
          }



    // Computed once and kept until clearLastResidueDistribution, so edge counts must be filled
    // before the first call.
    if (lastResidueDistribution == null) {
      lastResidueDistribution = new double[graph.getNodeCount()][getSymbolCount()];
      addLastResidueCounts();
    }

    return lastResidueDistribution;
  }

    /**
     * Smoothing of the last marginal distribution
     * @throws PersistenceException
     */
  private void addLastResidueCounts() throws PersistenceException {
    AbstractSequenceGraphEdge edge;
    // Nodes go in increasing index because a red edge into node a reads the already finished row
    // of node a-1.
    for (int a=0; a<graph.getNodeCount(); a++) {
      double sumEdgeCount = 0;
      for (Iterator it = graph.getNode(a).getIncomingEdges().iterator(); it.hasNext(); ) {
        edge = (AbstractSequenceGraphEdge) it.next();
        if (!edge.isCycle()) {
          sumEdgeCount += edgeCounts[edge.getId()];
        }
        else {
          // Inserted smoothing for the penultimate distribution
          double scalar = edgeCounts[edge.getId()]/(edgeCounts[edge.getId()] + 1);
          addVector(((SequenceGraphEdgeBlue)edge).getProbabilityVector(),a ,scalar);
        }
      }
      // With no incoming non-cycle count the row is replaced by a flat one, which discards any
      // cycle contribution.
      if (graph.getNode(a).getIncomingEdges() == null ||graph.getNode(a).getIncomingEdges().size() == 0 || sumEdgeCount == 0) {
        lastResidueDistribution[a] = getFlatDistribution();
      }
      else {
        for (Iterator it = graph.getNode(a).getIncomingEdges().iterator(); it.hasNext(); ) {
          edge = (AbstractSequenceGraphEdge) it.next();
          double[] posteriorDistribution = getPosteriorDistribution(edge.getId());

          if (edge instanceof SequenceGraphEdgeBlue) {
            for (int b=0; b<posteriorDistribution.length; b++) {
              // Each blue edge adds its normalized posterior, weighted by its count over the
              // summed non-cycle count, e.g. counts 1 and 3 give weights 0.25 and 0.75.
              lastResidueDistribution[a][b] += edgeCounts[edge.getId()]/sumEdgeCount*posteriorDistribution[b];
            }
          }
          else if (edge instanceof SequenceGraphEdgeRed) {
            for (int b=0; b<getSymbolCount(); b++) {
              lastResidueDistribution[a][b] += edgeCounts[edge.getId()]/sumEdgeCount*lastResidueDistribution[a-1][b];
            }
          }
        }
      }
    }
  }

    /**
     * Get the posterior of an edge normalized to sum to one, or a flat distribution if none is available
     * @param edgeIndex the edge id
     * @return the normalized posterior distribution
     */
    private double[] getPosteriorDistribution(int edgeIndex) {
    if (posterior == null) {
      return getFlatDistribution();
    }

    // Normalizing rewrites the stored posterior row, so later getPosterior calls see the
    // normalized values. An all-zero row yields a flat distribution.
    double[] post = getPosterior(edgeIndex);
    if (post == null) {
      return getFlatDistribution();
    }

    //Normalize...
    double sum = 0.0;
    for(int c = 0; c < post.length; c++) {
      sum += post[c];
    }

    if (sum == 0) {
      return getFlatDistribution();
    }

    if (Math.abs(sum - 1) < 1.0E-5){
        return post;
    }
    else if (Math.abs(sum - 1) >= 1.0E-5){
        for(int b = 0; b < post.length; b++) {
          post[b] = post[b]/sum;
        }
        return post;
    }

    return getFlatDistribution();

  }

  /**
   * The method returns a flat distribution of equal probability if no counts exist.
   * @param counts the counts to normalize
   * @return the normalized distribution
   */
  public double[] normalize(double[] counts) {
    double[] distribution = new double[counts.length];
    double sum = 0;
    for (int a=0; a<counts.length; a++) {
      sum += counts[a];
    }
    // Returns a new array and leaves counts unchanged. All-zero counts give the flat distribution,
    // e.g. {1, 3} becomes {0.25, 0.75}.
    if (sum == 0) {
      return getFlatDistribution();
    }

    for (int a=0; a<counts.length; a++) {
      distribution[a] = counts[a] / sum;
    }
    return distribution;
  }


  /**
   * Sets the last residue distribution of a node to the normalized vector scaled by the scalar.
   * @param vector the vector to normalize
   * @param edgeIndex the node index
   * @param scalar the scaling factor
   */
  public void addVector(double[] vector, int edgeIndex, double scalar) {

    // Does nothing before the table exists, or when the vector length differs from the alphabet
    // size. The node's row is overwritten, not added to.
    if (lastResidueDistribution== null){
        return;
    }    

    if (vector.length != lastResidueDistribution[0].length){
       return;    
    }
    for (int b=0; b<vector.length; b++) {
      lastResidueDistribution[edgeIndex][b] = scalar*normalize(vector)[b];

    }

    }



  
}
