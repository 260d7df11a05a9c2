package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

/**
 * Class which allows users to iterate over the residues and quality scores at each position in the global alignment.
 * The quality scores are obtained through the given {@link QualityScoreRetriever}.
 */
class ResidueQualityScoreIterator implements MovableObjectIterator<byte[][]> {

	
    boolean hasNext = false;
    byte next[][] = null;
    SequenceCluster contig;
    QualityScoreRetriever qr;
    GlobalAlignment globalAlignment;
    int gaLength;
    int site = 0;
    

    public ResidueQualityScoreIterator(SequenceCluster contig, QualityScoreRetriever qr) {
        this.qr = qr;
        this.contig = contig;
        globalAlignment = contig.getGlobalAlignment();
        gaLength = globalAlignment.getLength(false);
        updateNext();
    }

    public boolean hasNext() {
        return hasNext;
    }
    
    /**
     * Does the work of actually determining the residues and quality scores at the current site.
     */
    private void calculateNext(){
    	DoubleInt matchRange = globalAlignment.getIntersectingMatches(false, site, site + 1);
    	// One column per intersecting match: row 0 holds the residue index and row 1 the quality
    	// score.
    	byte[][] res = new byte[2][matchRange.n2 - matchRange.n1 + 1];
    
    	int FPs=0;
    	for (int j=matchRange.n1; j<=matchRange.n2; j++) { // run through matches intersecting this site. Match no j is in list position j - matchRange.n1
    		int coveringChildIndex = globalAlignment.findCoveringChild(false, j, site, site+1, 0);
    		// Matches that do not really cover this site, or that have a negative minimum child
    		// distance, are marked and dropped below.
    		if (coveringChildIndex >= 0 && globalAlignment.getMinimumChildDistance(false, j) >= 0) {
    			ScatteredLocalAlignment match = contig.getMatch(j);
    			BasicSequence seq = match.getBasicSequence();
    			int seqPos = globalAlignment.getMatchPosition(false, j, coveringChildIndex, site);
    			if (seqPos >= 0) {
    				byte quality = qr.getQualityScoreByte(seq, seqPos);
    				byte readValue = seq.getResidueIndexAt(seqPos);
    				res[0][j-matchRange.n1] = readValue;
    				res[1][j-matchRange.n1] = quality;
    			}
    			else {
    				//Gap in seq - entered as -1
    				res[0][j-matchRange.n1] = -1;
    				// A gap gets residue -1 with quality 64.
    				res[1][j-matchRange.n1] = 64;
    			}
    		}
    		else {
    			//False positive - marked as -2 so it can be removed below
    			res[0][j-matchRange.n1] = -2;
    			// Only row 0 is marked -2; FPs is the number of columns to drop.
    			FPs++;
    		}
    	}
    	if (FPs>0){
    		next = new byte[2][res[0].length-FPs];
    		int nextCount = 0;
    		for (int i=0; i<res[0].length; i++){
    			//If not a false positive add it to output
    			if (res[0][i] != -2) {
    				next[0][nextCount] = (byte)res[0][i];
    				next[1][nextCount] = (byte)res[1][i];
    				nextCount++;
    			}
    		}
    	} else {
    		// With no false positives, the array is used as is.
    		next = res;
    	}
    	//update site
    	site++;
    }

    private void updateNext() {
        // Results are computed on demand in next(), so only hasNext is updated here.
        next = null;	// here we could check that end of data has not been reached.
        if (site < gaLength) {
            hasNext = true;
        } else {
            hasNext = false;
        }
    }

    public int getPosition() {
        return site - 1;
    }

    
    public void moveTo(int position) {
    	// The next call to next() returns the columns for this position.
    	site = position;
        updateNext();
    }
    
    public byte[][] next() {
    	calculateNext();
        byte res[][];
        res = next;
        updateNext();
        return res;
    }

    public void remove() {
        throw new IllegalArgumentException("Remove not implemented");
    }
}
