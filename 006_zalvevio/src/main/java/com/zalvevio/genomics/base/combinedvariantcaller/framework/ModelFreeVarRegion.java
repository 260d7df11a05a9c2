/*
 * Collects evidence for variants in a region over two rounds through the same reads, with getRound
 * choosing the branch in both processRead and done. Round 0 tallies each read's whole symbol
 * string and marks reads whose alignments reach past the region's start or end. done then builds a
 * RegionGraph from those tallies and splits it. Round 1 cuts each read into consecutive slices,
 * one per subgraph, and adds counts, alignment positions and qualities to the RegionStats of the
 * slice's node, or spreads them over alternative nodes by frequency.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.framework;

import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.genomics.base.algo.combinedvariantcaller.CombinedVariantParameters;
import com.zalvevio.genomics.base.combinedvariantcaller.filters.RegionGraph;
import com.zalvevio.genomics.base.combinedvariantcaller.filters.RegionNode;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModelFreeVarRegion extends AbstractVarRegion
{
    /**
     * Matches the two rounds, 0 and 1, that processRead and done handle; in any other round both
     * methods do nothing.
     */
    public static final int ROUND_COUNT = 2;
    
    public ModelFreeVarRegion(int start, int end, CombinedVariantParameters par, Filter<MappingVariant> filter, int ploidy, SymbolSource symbols, GlobalAlignment alignment, int lastInsert, boolean addGenotype, List<MappingVariant> forcedVars) 
    {
        super(start, end, par, filter, ploidy, symbols, alignment, lastInsert, addGenotype, forcedVars);
    }
    
    protected void processRead(byte[] symbols, int[] qualities, boolean[] fromFirstReadOrig, boolean[] fromLastReadOrig, Region.Strand firstOrigReadStrand, Region.Strand lastOrigReadStrand)
    {
        RegionSymbols rSymbols = new RegionSymbols(symbols);
        
        if(getRound() == 0)
        {
            counts.add(rSymbols,1);
            
            // The two position lists are read at the same index, so the end list must be at least
            // as long as the start list; a read is added once for every alignment that qualifies,
            // not once in total.
            for(int n=0;n<alignmentStartPosList.size();n++)
            {
                // A read is start-anchored when the region begins at 0 or an alignment start or
                // end lies before the region start; for example, start 100 with an alignment
                // starting at 95 qualifies.
                if(start == 0 || alignmentStartPosList.get(n) < start || alignmentEndPosList.get(n) < start)
                {
                    startAnchored.add(rSymbols);
                }
                
                // This is the same test at the other end: the region ends at chrLength, or an
                // alignment start or end lies past end; for example, end 200 with an alignment
                // ending at 210 qualifies.
                if(end == chrLength || end < alignmentStartPosList.get(n) || end < alignmentEndPosList.get(n))
                {
                    endAnchored.add(rSymbols);
                }
            }
        }
        else if(getRound() == 1)
        {
            int subStart = 0;

            // statMaps is walked in step with subGraphs, pairing the nth map with the nth
            // subgraph; next is called without hasNext, so there must be a map for every subgraph.
            Iterator<Map<RegionSymbols,List<RegionStats>>> iter = statMaps.iterator();
            for(RegionGraph subGraph : subGraphs)
            {
                Map<RegionSymbols,List<RegionStats>> statLists = iter.next();

                int subLen = subGraph.getLength();

                // Slices are laid end to end in subgraph order: subgraph lengths 5 and 3 make
                // copyOfRange take columns [0,5) and [5,8) of the read arrays.
                int subEnd = subStart + subLen;

                RegionSymbols rsubSymbols = new RegionSymbols(rSymbols, subStart, subEnd);

                boolean[] firstOrig = Arrays.copyOfRange(fromFirstReadOrig,subStart,subEnd);
                boolean[] lastOrig = Arrays.copyOfRange(fromLastReadOrig,subStart,subEnd);
                // A slice made only of unknown symbols adds no coverage and no counts, but
                // subStart must still advance so that later slices stay aligned with their
                // subgraphs.
                if(rsubSymbols.isAllUnknown())
                {
                    subStart = subEnd;
                    continue;
                }
                // node is the subgraph's node for this slice or null; a null node sends the slice
                // to the alternatives branch below.
                RegionNode node = subGraph.getNode(rsubSymbols);
                // Coverage is raised before the discard check, so slices that land on a discarded
                // node still count toward coverage.
                subGraph.increaseCoverage();
                subGraph.increaseReadCoverage(firstOrig,lastOrig,firstOrigReadStrand,lastOrigReadStrand);
                increaseCoverageForSubRegionsOfSubGraph(subGraph,rsubSymbols,firstOrig,lastOrig,firstOrigReadStrand,lastOrigReadStrand);

                if(node != null && node.isDiscard())
                {
                    subStart = subEnd;
                    continue;
                }

                int[] subQualities = Arrays.copyOfRange(qualities,subStart,subEnd);

                // Only slices that get past both skips are added to the total bin count.
                addToTotalBinCount();

                if(node != null)
                {
                    RegionSymbols nodeSymbols = node.getSymbols();

                    Collection<RegionStats> statList = statLists.get(nodeSymbols);

                    for(RegionStats stats : statList)
                    {
                        // A stats window where this read has only unknown symbols gets no count.
                        if(!rsubSymbols.isAllUnknown(stats.getStart(), stats.getEnd()))
                        {
                            addCount(firstOrig, lastOrig, subQualities, stats, 1.0);

                            // Every alignment's start and end positions go to each counted window;
                            // in this branch the slice qualities are added as well.
                            for(int pos : alignmentStartPosList)
                            {
                                stats.maxAddStartCount(pos);
                            }

                            for(int pos : alignmentEndPosList)
                            {
                                stats.maxAddEndCount(pos);
                            }

                            stats.maxAddQualities(subQualities);
                        }
                    }
                }
                else
                {
                    if(rsubSymbols.isAllUnknown())
                    {

                    }
                    else
                    {
                        List<RegionNode> list = subGraph.getAlternatives(rsubSymbols);

                        // Sums the frequencies of the non-discarded alternatives and finds the
                        // most frequent one. The strict greater-than keeps the first alternative
                        // on a tie, and because maxP starts at 0, an alternative with frequency 0
                        // is never chosen.
                        double maxP = 0;
                        RegionNode maxNode = null;

                        double total = 0;
                        for(RegionNode node2 : list)
                        {
                            if(node2.isDiscard())
                            {
                                continue;
                            }

                            double p = node2.getFreq();

                            total += p;

                            if(p > maxP)
                            {
                                maxP = p;
                                maxNode = node2;
                            }
                        }

                        for(RegionNode node2 : list)
                        {
                            if(node2.isDiscard())
                            {
                                continue;
                            }
                            
                            Collection<RegionStats> statList = statLists.get(node2.getSymbols());
                            for(RegionStats stats : statList)
                            {
                                // Each alternative gets its share of one read: frequencies 3 and 1
                                // give weights 0.75 and 0.25.
                                double c = node2.getFreq()/total;

                                if(!rsubSymbols.isAllUnknown(stats.getStart(), stats.getEnd()))
                                {
                                    addCount(firstOrig, lastOrig, subQualities, stats, c);
                                }
                            }
                        }

                        // Alignment positions go only to the most frequent alternative's stats,
                        // with no unknown-symbol check and no qualities added.
                        if(maxNode != null)
                        {
                            Collection<RegionStats> statList = statLists.get(maxNode.getSymbols());
                            for(RegionStats stats : statList)
                            {
                                for(int pos : alignmentStartPosList)
                                {
                                    stats.maxAddStartCount(pos);
                                }

                                for(int pos : alignmentEndPosList)
                                {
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
    
    protected void done()
    {
        if(getRound() == 0)
        {
            // The graph is built from the whole-read counts, both anchored sets and the symbols of
            // mainArray; splitGraph and then setStats follow it in that order.
            graph = new RegionGraph(counts, startAnchored, endAnchored, new RegionSymbols(mainArray));

            splitGraph();

            setStats();

        }
        else if(getRound() == 1)
        {
            // Round 1 ends by passing null to setVariants.
            setVariants(null);
        }
   }
    
    
}
