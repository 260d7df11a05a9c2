package com.zalvevio.api.base.algo.alignment.emodel.calc;

import com.zalvevio.api.base.algo.alignment.Propagator;
import com.zalvevio.api.base.algo.alignment.State;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

/**
 * Interface for helper class performing tree calculations.
 *
 */
public interface TreeCalculator
{
  /**
   * Sets how many threads the tree calculations may use; the interface itself sets no bound or
   * default.
   */
  public void setThreadCount(int threadCount);

  public void setDeleteUsedStates(boolean v);
  /**
   * Set the phylogenetic tree for which the tree calculator operates.
   * @param tree Phylogenetic tree this calculator works with.
   */
  public void setTree(PhyloTree tree);
  /**
   * Fills the two used release pool with freshly allocated states
   * @param state State used for filling the release pool.
   */
  public void fillStates(State state);

  /**
   * Its called 3 times: 1 per position index in the propagator array of the TreeJoiner class for each node
   * @return 3 propagators. One per position index.
   */
  public Propagator[] getPropagators();

  /**
   * Returns the score corresponding to L(D | a1, a2, a3, ... , an) where ai is the state at position i.
   * Function works as the following:
   * (a) Recursive calculation or getting a cached value (if the required probabilities are computed)
   * (b) Fast calculation if last change did not occur at the root
   * (c) Return value if the root did not change (remains cached)
   */
  public double score(State[] states);
  
  /**
   * Perform main  iteration
   * @param states States to store result
   */
  public void calcAll(State[] states);
  
  /**
  * Perform single level iteration (upward step)
  * @param states States to store result
  */
  public void calcUp(State[] states);
  
  /**
  * Perform single level iteration (downward step)
  * @param states States to store result
  */
  public void calcDown(State[] states);
  
  /**
   * Downward pass that starts at the given node instead of the root. The states array stores the
   * results, as in calcDown.
   */
  public void recursionDown(PhyloNode node, State[] states);
  /**
   * Get the populated root state
   * @return
   */
  public State getRootState();
  /**
   * Get top down state for a non root node with a given nodeIndex
   * @param nodeIndex
   * @return
   */
  public State getTopDownState(int nodeIndex);
  /**
   * Get bottom down state for a non root node with a given nodeIndex
   * @param nodeIndex
   * @return
   */
  public State getBottomDownState(int nodeIndex);
  /**
   * Get top up state for a non root node with a given nodeIndex
   * @param nodeIndex
   * @return
   */
  public State getTopUpState(int nodeIndex);
  /**
   * Get bottom up state for a non root node with a given nodeIndex
   * @param nodeIndex
   * @return
   */
  public State getBottomUpState(int nodeIndex);
  /**
   * Set the propagator instance for the algorithm
   * @param propagators a array of propagator instances of size 3
   */
  public void setPropagators(Propagator[] propagators);

}
