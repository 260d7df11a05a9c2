/*
 * Finds runs of adjacent columns in a cluster's global alignment whose per-column coverage passes
 * a test: either at or below one threshold, or inside a min–max band with a run-length limit. Each
 * search walks back from a start column to the start of any passing run that contains it, then
 * forward to the first passing column, then on to the end of the run. The one-argument-set
 * overloads keep the last result and resume just past it, so repeated calls step through the
 * alignment. A null result clears that state, so the next such call starts again at column 0.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.Counter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;

public final class CoverageRegionSearcher {

    private final SequenceCluster cluster;
    private Region previousResult = null;

    public CoverageRegionSearcher(SequenceCluster cluster) {
        this.cluster = cluster;
    }

    public Region findNext(int coverageThreshold) {
       
          if (previousResult == null) { 
              
              // The first call, or the first call after a null result, searches from column 0.
              previousResult = findNext(coverageThreshold, 0); 
              
          } else {
          
              previousResult = findNext(coverageThreshold, previousResult.getLastPos().getMax() + 1);
          
          }
                          
          return previousResult;
   
    }



    public Region findNext(int coverageThreshold, int  fromPos) {

    	GlobalAlignment globalAlignment = cluster.getGlobalAlignment();

    	int nColumns = globalAlignment.getLength(false);

    	if (nColumns <= fromPos)
    		return null;

    	// When no column can exceed the threshold, the whole alignment is returned whatever
    	// fromPos is.
    	if (globalAlignment.getMaxCoverage() <= coverageThreshold)
    		return new Region(0, nColumns);

    	int pos = fromPos;

        // Example: columns 3–7 are low and fromPos is 5. This loop stops at high column 2, the
        // next loop moves to 3, and the run ends at 8, giving Region(3, 8). Column 0 is never
        // tested here, only in the next loop.
        while (0 < pos) {
            if (isCoverageAtOrBelow(globalAlignment, coverageThreshold, pos)) {
                pos--;
            } else {
                break;
            }
        }

        while (pos < nColumns) {
        	
            if (isCoverageAtOrBelow(globalAlignment, coverageThreshold, pos)) {
                break;
            }
            
            pos++;
            
        }

        if (!(pos == nColumns)) {
        	
            // Taking at least fromPos means the columns between pos and fromPos, already seen as
            // passing, are not tested again.
            int maxPos = Math.max(pos + 1, fromPos);
            
            while (maxPos < nColumns) {
                if (!isCoverageAtOrBelow(globalAlignment, coverageThreshold, maxPos)) {
                    break;
                }
                
                maxPos++;
                
            }

            return new Region(pos, maxPos);
            
        }
        
        return null;
        
    }



    private boolean isCoverageAtOrBelow(final GlobalAlignment globalAlignment, int coverageThreshold, final int pos) {
    	
    	DoubleInt matches = globalAlignment.getIntersectingMatches(false, pos, pos + 1);
    	
    	int coverage;
    	
    	// Match indices come back as the range n1..n2, so n2 < n1 means none.
    	if (matches.n2 < matches.n1) { // no intersecting matches.
    	
    		coverage = 0;
    		
    	} else if (matches.n2 - matches.n1 + 1 <= coverageThreshold) {
    	
    		coverage = coverageThreshold;
    		
    	} else {
    	
    		coverage = Counter.COVERAGE.calculateValue(cluster, globalAlignment, pos);
    		
    	}
    		
        return coverage <= coverageThreshold;
        
    }

    public Region findNext(int minCoverage, int maxCoverage, int minLength, int maxLength) {

        if (previousResult == null) {
        	
            previousResult = findNext(minCoverage, maxCoverage, minLength, maxLength, 0);
            
        } else {
            
            previousResult = findNext(minCoverage, maxCoverage, minLength, maxLength, previousResult.getLastPos().getMax() + 1);
        
        }
        
        return previousResult;

    }

    public Region findNext(int minCoverage, int maxCoverage, int minLength, int maxLength, int fromPos) {
    	
        GlobalAlignment globalAlignment = cluster.getGlobalAlignment();

        int nColumns = globalAlignment.getLength(false);

        if (nColumns <= fromPos)
            return null;

        // The whole alignment is returned when its minimum and maximum coverage both lie in the
        // band.
        if (minCoverage <= globalAlignment.getMinCoverage()  && globalAlignment.getMaxCoverage() <= maxCoverage)
        	return new Region(0, nColumns);
        
        int pos = fromPos;

        while (0 < pos) {
            if (isCoverageBetween(globalAlignment, minCoverage, maxCoverage, pos)) {
                pos--;
            } else {
                break;
            }
        }

        while (pos < nColumns) {
        	
            if (isCoverageBetween(globalAlignment, minCoverage, maxCoverage, pos)) {
                break;
            }
            
            pos++;
            
        }

        if (!(pos == nColumns)) {
        
        	int maxPos = Math.max(pos + 1, fromPos);
            
        	while (maxPos < nColumns) {
                if (!isCoverageBetween(globalAlignment, minCoverage, maxCoverage, maxPos))
                    break;
                maxPos++;
            }

            int length = maxPos - pos;

            // A run whose length falls outside the limits gives null, not a search for a later
            // run.
            if (minLength <= length && length <= maxLength) {
            	
                return new Region(pos, maxPos);
                
            } else {
            	
                return null;
                
            }
            
        }
        
        return null;
        
    }

    private boolean isCoverageBetween(final GlobalAlignment globalAlignment, int minCoverage, int maxCoverage, int pos) {

    	DoubleInt matches = globalAlignment.getIntersectingMatches(false, pos, pos + 1);
    	
    	int coverage;
    	
    	if (matches.n2 < matches.n1) { // no intersecting matches.
    		
    		// With no matches the coverage is 0. For minCoverage > 0 this fails the final check.
    		if (minCoverage > 0) {
    			
    			coverage = 0;
    			
    		} else {
    			
    			// With minCoverage <= 0, an empty column passes only when maxCoverage <= 0.
    			return 0 >= maxCoverage;
    			
    		}
    		
       	} else if (minCoverage <= matches.n2 - matches.n1 + 1) {
        	
       		// A match count inside the band is accepted directly. A count above maxCoverage, or
       		// below minCoverage, is rechecked with the exact value.
       		if (matches.n2 - matches.n1 + 1 <= maxCoverage) {
        		
       			return true;
       			
       		} else {
       					
       			coverage = Counter.COVERAGE.calculateValue(cluster, globalAlignment, pos);
       			
       		}
       		
       	} else {
        	
       		coverage = Counter.COVERAGE.calculateValue(cluster, globalAlignment, pos);
       		
       	}
        
      	return minCoverage <= coverage  && coverage <= maxCoverage;
       	       	
    }

}
