/*
 * Serves the per-column values of a SequenceClusterGraph over a global alignment as a
 * DoubleSource, optionally leaving out gap columns. Both overloads end in one anonymous source
 * that asks the graph for single values or whole ranges, mapping gap-free positions to alignment
 * positions whenever gaps are skipped.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.graph;

import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GapTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;

/** Methods related to SequenceClusterGraph.
 */
public final class SequenceClusterGraphTools
{
private SequenceClusterGraphTools() { }
/** Returns the values as a double source, without
 *  the gaps if asked.
 */
public static DoubleSource asDoubleSource(final SequenceCluster cluster,
    final SequenceClusterGraph graph, final boolean ignoreGaps)
    {
    // The cluster acts as the match list and also supplies its own alignment and main sequence as
    // reference.
    return asDoubleSource( cluster,cluster.getGlobalAlignment(),
            cluster.getMainSequence(),graph,ignoreGaps );
    }
public static DoubleSource asDoubleSource(final MatchList matchList, final GlobalAlignment ga,
    final SymbolSource reference, final SequenceClusterGraph graph, final boolean ignoreGaps)
    {
    return new DoubleSource()
        {
        	// An empty array means no position mapping, so positions pass straight to the graph.
        	final int[] gaps;
            {this.gaps=ignoreGaps? ga.getGaps() :  new int[0];}
            @Override
            public int length()
            {
                // Each gap removes one position, e.g. an alignment length of 10 with 3 gaps gives
                // 7.
                return ga.getLength(true)-gaps.length;
            }
            @Override
            public double get(final int pos) {
                int realPos = pos;
                // When gaps are skipped, map to the alignment position.
                if(gaps.length!=0)
                	realPos=ga.getAlignmentPositionMain(true, pos,true);
                return graph.getValue(realPos,matchList,ga,reference); 
                }
            @Override
            public void arrayCopy(final int pos, final double[] dest, final int offset,
                      final int len)
                {
               if(gaps.length==0) {
            		graph.fillValues(pos,matchList, ga,reference,dest,offset,len);
            		return;
            	}
            	// The start and end bound the alignment span that covers the gap-free positions
            	// pos up to pos+len.
            	final int start=ga.getAlignmentPositionMain(true, pos, true);
            	final int end=ga.getAlignmentPositionMain(true,(pos+len),false);
            	// A span as wide as len holds no gap, so values are filled into dest directly.
            	if((end-start)==len) {
            		graph.fillValues(start,matchList,ga,reference,dest,offset,len);
            		return;
            	}
            	// Otherwise the whole gapped span is fetched into a temporary array and the values
            	// at gaps are stripped, e.g. 4 requested values spread over 6 columns with 2 gaps,
            	// before len values are copied to dest.
            	final double[] gappedValues = new double[end-start];
            	graph.fillValues(start,matchList, ga,reference,gappedValues,0,gappedValues.length);
           		System.arraycopy(
        				GapTools.removeDataAtGaps(gaps, start, gappedValues),0,dest,offset,len);
        		return;
                }
        };
    }

public static boolean flag = false;


}
