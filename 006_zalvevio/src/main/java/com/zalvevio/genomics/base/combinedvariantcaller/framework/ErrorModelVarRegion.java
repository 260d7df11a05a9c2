/*
 * Calls variants in one region by passing reads through five rounds, with getRound choosing the
 * round: processRead handles each read and done closes the round. Round 0 counts the distinct
 * symbol strings and which ones touch the region edges, and done builds a graph from them. Round 1
 * spreads each read over graph nodes in proportion to likelihood times frequency, which gives node
 * frequencies. Round 2 scores each node by negative log likelihood with and without it, discards
 * weak nodes and splits the graph. Rounds 3 and 4 repeat the frequency estimate and gather
 * statistics per sub-graph before variants are set.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.framework;

import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.clc.util.parallel.ParallelStreamHelper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.genomics.base.algo.combinedvariantcaller.CombinedVariantParameters;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.ErrorContext;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SiteModel;
import com.zalvevio.genomics.base.combinedvariantcaller.filters.RegionGraph;
import com.zalvevio.genomics.base.combinedvariantcaller.filters.RegionNode;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class ErrorModelVarRegion extends AbstractVarRegion {
  
  /**
   * Number of rounds, matching ROUND_0 to ROUND_4 below.
   */
  public static final int ROUND_COUNT = 5;

  private static final int ROUND_0 = 0;
  private static final int ROUND_1 = 1;
  private static final int ROUND_2 = 2;
  private static final int ROUND_3 = 3;
  private static final int ROUND_4 = 4;
  
  /**
   * Supplies the per-site error models used by calcProb, and is passed to setVariants in the last
   * round.
   */
  private final ErrorContext context;

  public ErrorModelVarRegion(ErrorContext context, int start, int end, CombinedVariantParameters par, Filter<MappingVariant> filter, int ploidy, 
      SymbolSource symbols, GlobalAlignment alignment, int lastInsert, boolean addGenotype,
      List<MappingVariant> forcedVars) {
    super(start, end, par, filter, ploidy, symbols, alignment, lastInsert, addGenotype, forcedVars);
    this.context = context;
  }

  /**
   * Expectation step for one read. It finds the read's node, or the first alternative if there is
   * no exact match, and scores every node in that node's getAllNodes set with calcProb. Each node
   * then gets cachedProb / total as a fractional count. Example: cached probabilities 0.03 and
   * 0.01 give a total of 0.04 and counts of 0.75 and 0.25.
   */
  private void addFreqCounts(RegionGraph subGraph, RegionSymbols rsubSymbols, int[] qualities, int subStart, int subEnd) {
    byte[] symbols = rsubSymbols.getSymbols();
    RegionNode node = subGraph.getNode(rsubSymbols);
    if (node == null) {
      List<RegionNode> subNodes = subGraph.getAlternatives(rsubSymbols);
      if (subNodes != null && !subNodes.isEmpty()) {
        node = subNodes.get(0);
      }
    }
    if (node != null) {
      double total = 0;
      RegionNode fNode = node;
      // The parallel sum also fills cachedProb on each node, and the loop below reads those values
      // after invoke returns.
      var calcProbTask = (Supplier<Double>)(() -> fNode.getAllNodes().parallelStream()
           .mapToDouble(n -> calcProb(symbols, qualities, n)).sum());
      total = ParallelStreamHelper.<Double>invoke(calcProbTask);
      
      // A zero total would mean dividing by zero, so such a read adds no counts.
      if (total != 0) {
        for (RegionNode neighbor : node.getAllNodes()) {
          neighbor.addCount(neighbor.cachedProb / total);
        }
      }
    }
  }

  /**
   * Likelihood of the read symbols given a node's symbols: a product of site-model probabilities
   * over positions, multiplied by the node frequency. The result is also stored in
   * node.cachedProb, which callers read later. Positions marked -3 contribute a factor of 1.
   * Example: probabilities 0.9 and 0.8 with frequency 0.5 give 0.36.
   */
  private double calcProb(byte[] symbols, int[] qualities, RegionNode node) {
    byte[] nodeSyms = node.getSymbols().getSymbols();
    double p = 1.0;
    for (int i = 0; i < symbols.length; i++) {
      byte sym = symbols[i];
      // -3 marks a position that is skipped, -1 a deletion
      if (sym != -3) {
        // A node symbol above 3 makes the whole product zero, so that node gets no weight for this
        // read.
        if (nodeSyms[i] > 3) {  //Only accept practical combination of nodeSyms and symbols - allow unknown. Probability calculated for each combination of nodeSyms.
          p = 0;
          break;
        } else {
          // The model is chosen by the node symbol and the read quality at the same index, so both
          // nodeSyms and qualities must be at least as long as symbols.
          SiteModel model = context.getModel(nodeSyms[i], qualities[i]);
          if (sym == -1) {
            p *= model.delProbability;
          } else {
            byte symbolIndex = sym;
            p *= model.nucProbabilities[symbolIndex];
          }
        }
      }
    }
    node.cachedProb = p * node.getFreq();
    return node.cachedProb;
  }

  @Override
  protected void processRead(byte[] symbols, int[] qualities, boolean[] fromFirstReadOrig, boolean[] fromLastReadOrig, Region.Strand firstOrigReadStrand, Region.Strand lastOrigReadStrand) {

    RegionSymbols rSymbols = new RegionSymbols(symbols);
    // Branch state such as graph and subGraphs comes from the done call of the round before.
    int round = getRound();

    if (round == ROUND_0) {
      counts.add(rSymbols, 1);
      for (int n = 0; n < alignmentStartPosList.size(); n++) {
        // The read is start-anchored if the region starts at 0 or any recorded alignment start or
        // end lies before start; the add runs once for each matching position.
        if (start == 0 || alignmentStartPosList.get(n) < start || alignmentEndPosList.get(n) < start) {
          startAnchored.add(rSymbols);
        }
        // Likewise, the read is end-anchored if the region ends at the chromosome length or any
        // recorded alignment start or end lies past end.
        if (end == chrLength || end < alignmentStartPosList.get(n) || end < alignmentEndPosList.get(n)) {
          endAnchored.add(rSymbols);
        }
      }
    } else if (round == ROUND_1) {
      // Round 1 weighs the whole read against the whole graph.
      addFreqCounts(graph, rSymbols, qualities, 0, length);
    } else if (round == ROUND_2) {
      RegionNode node = graph.getNode(rSymbols);
      if (node == null) {
        List<RegionNode> alternatives = graph.getAlternatives(rSymbols);
        // Unlike addFreqCounts, which takes the first alternative, this round ignores reads that
        // match more than one alternative.
        if (alternatives.size() == 1) {  // Dont allow more than one alternative
          node = alternatives.get(0);
        }
      }
      if (node != null && !node.isDiscard()) {
        RegionNode fNode = node;
        var calcProbTask = (Supplier<Double>)(() -> fNode.getAllNodes().parallelStream()
            .mapToDouble(n -> calcProb(symbols, qualities, n)).sum());
        double total = ParallelStreamHelper.<Double>invoke(calcProbTask);
        double nodeProb = node.cachedProb;
        // nll1 is the read's negative log likelihood over all nodes; nll2 is the same without this
        // node, scaled by its zero factor. Example: total 0.04 and nodeProb 0.03 give nll1 = -ln
        // 0.04 ≈ 3.22 and nll2 = -ln(0.01 × zeroFactor).
        double nll1 = -Math.log(total);
        node.addNll1(nll1);
        double nll2;
        // If the node is the only contributor, removing it leaves a probability of zero, so nll2
        // is set to infinity instead of taking the log of zero.
        if (total == nodeProb) {
          nll2 = Double.POSITIVE_INFINITY;
        } else {
          nll2 = -Math.log((total - nodeProb) * node.getZeroFactor());
        }
        node.addNll2(nll2);
        for (RegionNode neighbor : node.getNeighbors()) { // Only add Nlls for nearest neightbors of selected node
          // Checks node.getNll1() after this read's value has been added, so once that value is
          // not finite, neighbors get no further terms from this node.
          if (Double.isFinite(node.getNll1())) {
            // Each neighbor is scored as if the read could come only from that neighbor or from
            // the selected node.
            double neighbourNll1 = -Math.log(neighbor.cachedProb + nodeProb);
            neighbor.addNll1(neighbourNll1);
            double neighbourNll2 = -Math.log(nodeProb * neighbor.getZeroFactor());
            neighbor.addNll2(neighbourNll2);
          }
        }
      }
    } else if (round == ROUND_3) {
      int subStart = 0;
      // Sub-graphs cover consecutive slices of the read in list order: lengths 4 and 6 give slices
      // [0,4) and [4,10).
      for (RegionGraph subGraph : subGraphs) {
        int subLen = subGraph.getLength();
        int subEnd = subStart + subLen;
        RegionSymbols rsubSymbols = new RegionSymbols(rSymbols, subStart, subEnd);
        // Slices made only of unknown symbols are left out of the frequency counts.
        if (!rsubSymbols.isAllUnknown()) {
          addFreqCounts(subGraph, rsubSymbols, qualities, subStart, subEnd);
        }
        subStart = subEnd;
      }
    } else if (round == ROUND_4) {
      int subStart = 0;
      // statMaps advances in step with subGraphs, so it needs one map per sub-graph, in the same
      // order.
      Iterator<Map<RegionSymbols, List<RegionStats>>> iter = statMaps.iterator();
      for (RegionGraph subGraph : subGraphs) {
        Map<RegionSymbols, List<RegionStats>> statLists = iter.next();
        int subLen = subGraph.getLength();
        int subEnd = subStart + subLen;
        RegionSymbols rsubSymbols = new RegionSymbols(rSymbols, subStart, subEnd);
        boolean[] firstOrig = Arrays.copyOfRange(fromFirstReadOrig, subStart, subEnd);
        boolean[] lastOrig = Arrays.copyOfRange(fromLastReadOrig, subStart, subEnd);
        int[] subQualities = Arrays.copyOfRange(qualities, subStart, subEnd);
        byte[] subSymbols = rsubSymbols.getSymbols();
        RegionNode node = null;

        if (!rsubSymbols.isAllUnknown()) {
          node = subGraph.getNode(rsubSymbols);
          if (node == null) {
            List<RegionNode> alternatives = subGraph.getAlternatives(rsubSymbols);
            if (alternatives.size() == 1) {
              node = alternatives.get(0);
            }
          }

          // Same scoring as round 2, but on the slice's own symbols and qualities.
          if (node != null && !node.isDiscard()) {
            RegionNode fnode = node;
            var calcProbTask = (Supplier<Double>)(() -> fnode.getAllNodes().parallelStream()
                .mapToDouble(n -> calcProb(subSymbols, subQualities, n)).sum());
            double total = ParallelStreamHelper.<Double>invoke(calcProbTask);
            double nodeProb = node.cachedProb;
            double nll1 = -Math.log(total);
            node.addNll1(nll1);
            double nll2;
            if (total == nodeProb) {
              nll2 = Double.POSITIVE_INFINITY;
            } else {
              nll2 = -Math.log((total - nodeProb) * node.getZeroFactor());
            }
            node.addNll2(nll2);
            for (RegionNode neighbor : node.getNeighbors()) { // Only add Nlls for nearest neightbors of selected node
              if (Double.isFinite(node.getNll1())) {
                double neighbourNll1 = -Math.log(neighbor.cachedProb + nodeProb);
                neighbor.addNll1(neighbourNll1);
                double neighbourNll2 = -Math.log(nodeProb * neighbor.getZeroFactor());
                neighbor.addNll2(neighbourNll2);
              }
            }
          }

          subGraph.increaseCoverage();
          subGraph.increaseReadCoverage(firstOrig, lastOrig, firstOrigReadStrand, lastOrigReadStrand);
        }
        // Runs for every slice, including all-unknown ones; the bin count below does too.
        increaseCoverageForSubRegionsOfSubGraph(subGraph, rsubSymbols, firstOrig, lastOrig, firstOrigReadStrand, lastOrigReadStrand);
        addToTotalBinCount();
        if (node != null) {
          // A kept node adds a full count of 1.0 to each of its stats whose span is not all
          // unknown. It also takes alignment start and end positions and qualities as maxima.
          if (!node.isDiscard()) {
            RegionSymbols nodeSymbols = node.getSymbols();
            Collection<RegionStats> statList = statLists.get(nodeSymbols);
            for (RegionStats stats : statList) {
              if (!rsubSymbols.isAllUnknown(stats.getStart(), stats.getEnd())) {
                addCount(firstOrig, lastOrig, subQualities, stats, 1.0);
                for (int pos : alignmentStartPosList) {
                  stats.maxAddStartCount(pos);
                }
                for (int pos : alignmentEndPosList) {
                  stats.maxAddEndCount(pos);
                }
                stats.maxAddQualities(subQualities);
              }
            }
          } else {
            // For a discarded node, the read is shared among its neighbors by calcProb weight, and
            // the most likely neighbor takes the start and end maxima. Discarded neighbors still
            // add to total but get no count, so the shares handed out can sum to less than 1.
            double total = 0;
            double maxP = 0;
            RegionNode maxNode = null;
            for (RegionNode other : node.getNeighbors()) {
              double p = calcProb(subSymbols, subQualities, other);
              if (p > maxP) {
                maxP = p;
                maxNode = other;
              }
              total += p;
            }
            if (total != 0) {
              for (RegionNode other : node.getNeighbors()) {
                if (other.isDiscard()) {
                  continue;
                }
                for (RegionStats stats : statLists.get(other.getSymbols())) {
                  double c = other.cachedProb / total;
                  if (!rsubSymbols.isAllUnknown(stats.getStart(), stats.getEnd())) {
                    addCount(firstOrig, lastOrig, subQualities, stats, c);
                  }
                }
              }
            }
            if (maxNode != null) {
              Collection<RegionStats> statList = statLists.get(maxNode.getSymbols());
              for (RegionStats stats : statList) {
                if (!rsubSymbols.isAllUnknown(stats.getStart(), stats.getEnd())) {
                  for (int pos : alignmentStartPosList) {
                    stats.maxAddStartCount(pos);
                  }
                  for (int pos : alignmentEndPosList) {
                    stats.maxAddEndCount(pos);
                  }
                }
              }
            }
          }
        } else {
          // With no unique node, the read is shared among the non-discarded alternatives by
          // frequency. Example: frequencies 0.6 and 0.2 give shares of 0.75 and 0.25, and the 0.6
          // node takes the start and end maxima.
          if (!rsubSymbols.isAllUnknown()) {
            List<RegionNode> list = subGraph.getAlternatives(rsubSymbols);
            double maxP = 0;
            RegionNode maxNode = null;
            double total = 0;
            for (RegionNode other : list) {
              if (other.isDiscard()) {
                continue;
              }
              double p = other.getFreq();
              total += p;
              if (p > maxP) {
                maxP = p;
                maxNode = other;
              }
            }
            for (RegionNode other : list) {
              if (other.isDiscard()) {
                continue;
              }
              Collection<RegionStats> statList = statLists.get(other.getSymbols());
              for (RegionStats stats : statList) {
                double c = other.getFreq() / total;
                if (!rsubSymbols.isAllUnknown(stats.getStart(), stats.getEnd())) {
                  addCount(firstOrig, lastOrig, subQualities, stats, c);
                }
              }
            }
            if (maxNode != null) {
              Collection<RegionStats> statList = statLists.get(maxNode.getSymbols());
              for (RegionStats stats : statList) {
                for (int pos : alignmentStartPosList) {
                  stats.maxAddStartCount(pos);
                }
                for (int pos : alignmentEndPosList) {
                  stats.maxAddEndCount(pos);
                }
              }
            }
          }
        }

        subStart = subEnd;
      }
    }

  }

  @Override
  protected void done() {
    // Closes the round just run and prepares the state that the next round's processRead reads.
    int round = getRound();
    if (round == ROUND_0) {
      // Builds the graph from the round 0 counts, the anchored sets and the mainArray symbols.
      graph = new RegionGraph(counts, startAnchored, endAnchored, new RegionSymbols(mainArray));

    } else if (round == ROUND_1) {
      // Turns the fractional counts from round 1 into node frequencies, which calcProb uses in
      // round 2.
      graph.setFreqsFromCounts();
    } else if (round == ROUND_2) {
      for (RegionNode node : graph.getNodes()) {
        // A node is discarded when nll2 exceeds nll1 by less than 1. Example: nll1 10 and nll2
        // 10.5 discard the node; nll2 12 keeps it.
        if (node.getNll1() + 1 > node.getNll2()) {
          node.setDiscard();
        }
      }
      // Splitting comes after the discard marks are set; rounds 3 and 4 work on the resulting
      // subGraphs.
      splitGraph();
    } else if (round == ROUND_3) {
      for (RegionGraph subGraph : subGraphs) {
        subGraph.setFreqsFromCounts();
      }
      // setStats runs only after frequencies are set for all sub-graphs.
      setStats();
    } else if (round == ROUND_4) {
      // The last round turns the collected stats into variants using the same error context.
      setVariants(context);
    }
  }
}
