package com.zalvevio.api.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.math.misc.SingleReference;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.cas.CasTools;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides a specialisation of {@link MatchProcessor} for RNASeq.
 */
public class RnaSeqMatchProcessor implements MatchProcessor {
	
	public enum ReadInPair {
		FIRST, SECOND
	}
	
	/**
	 * Holds all alignments of the current first mate in arrival order. Index i pairs with the
	 * second-mate alignment numbered i, and a null entry stands for an unmatched first mate.
	 */
	private final List<CasBuilder.MatchInfo> firstOfPairsMatchInfos = new ArrayList<CasBuilder.MatchInfo>();
	// local workspaces
	private final SingleReference<CasBuilder.MatchInfo> matchHolder1 = 
			new SingleReference<CasBuilder.MatchInfo>(null);
	private final SingleReference<CasBuilder.MatchInfo> matchHolder2 =
			new SingleReference<CasBuilder.MatchInfo>(null);
	
	private BasicSequence firstOfPairsSeq;
	/**
	 * Paired reads must arrive as the first mate, then the second. This field tells which of the
	 * two the next paired read is.
	 */
	private ReadInPair readInPair = ReadInPair.FIRST;
	
	// API
	@Override
	public void checkWrapping(CasBuilder.MatchInfo matchInfo, List<CasBuilder.ReferenceInfo> references) {
                                
        // The reference number indexes references directly, so an out-of-range number throws
        // IndexOutOfBoundsException.
        CasBuilder.ReferenceInfo refInfo = references.get(matchInfo.getReferenceNumber());
                                
        // On a linear reference a match must end inside it. E.g. length 100, position 95 and 10
        // residues gives 105 > 100, which throws.
        if (!refInfo.isCircular() && 
            refInfo.getReferenceLength() < 
        			matchInfo.getReferencePosition() + 
        			CasTools.getMainResidueCount(matchInfo.getMatchData())) {
			throw new AssertionError("Wrapped match vs circularity flag mismatch");
        }
        	
		
	}

	@Override
	public void handleNoMatch(MatchCasBuilder.ReadDescriptor m, List<CasBuilder.ReferenceInfo> references, MatchCasBuilder.MatchHandler handler) {
		if (m.isPaired()) {
			// paired data
			if (readInPair == ReadInPair.FIRST) {
				// dealing with first mate
				firstOfPairsSeq = m.read;
				// The null placeholder lets the second mate later report this first mate as part
				// of a broken pair.
				firstOfPairsMatchInfos.add(null);
				readInPair = ReadInPair.SECOND;
			} else {
				// dealing with second pair mate
				
				if (firstOfPairsMatchInfos.isEmpty()) {
					// A second mate with no stored first mate means reads arrived out of order.
					throw new AssertionError("missing first read of pair");
				}
				// process the first of the pair first
            	
            	for (int i = 0; i < firstOfPairsMatchInfos.size(); i++) {
            		matchHolder1.r = firstOfPairsMatchInfos.get(i);
            		// the second read has no match
            		matchHolder2.r = null;
            		
            		adjustMatchInfo(firstOfPairsSeq, matchHolder1, references);

            		handler.brokenPair(m.source, 
            				matchHolder1.r, 
            				firstOfPairsSeq, 
            				matchHolder2.r, m.read);
            	}
            	
            	
				// Reset so the next paired read is treated as a first mate.
				firstOfPairsSeq = null;
				firstOfPairsMatchInfos.clear();
				readInPair = ReadInPair.FIRST;
			}
		} else {
			// not paired
			handler.noMatch(m.source, m.read);
		}
		
	}

	/**
	 * Handles a match of a read, combining it with its mate when the read is paired.
	 */
	@Override
	public void handleMatch(MatchCasBuilder.ReadDescriptor m, CasBuilder.MatchInfo match, List<CasBuilder.ReferenceInfo> references, MatchCasBuilder.MatchHandler handler) {
		boolean paired = m.isPaired();
		// Only a paired match on unpaired data is rejected. An unpaired match on paired data goes
		// on and ends up as a broken pair.
		if (match.isPaired() && !paired) {
			throw new AssertionError("Pairing flag inconsistency: .cas match is paired when read data is not");
		}
		
		if (paired) {
		
			if (readInPair == ReadInPair.FIRST) {
				// dealing with first mate
				
				firstOfPairsSeq = m.read;
				firstOfPairsMatchInfos.add(match);
				
				// Until getAlignmentCount alignments have been collected, each further paired read
				// counts as another first-mate alignment.
				if (firstOfPairsMatchInfos.size() == match.getAlignmentCount()) {
					// done collecting the block of alignments for the current read pair
					readInPair = ReadInPair.SECOND;
				}
			} else {
				// dealing with second match in pair
				int pairNumber = match.getAlignmentNumber();
				// Mates are paired by alignment number. A second mate with more alignments than
				// the first gets a null first match and is reported as broken.
				if (pairNumber < firstOfPairsMatchInfos.size()) {
					matchHolder1.r = firstOfPairsMatchInfos.get(pairNumber);
				} else {
					matchHolder1.r = null;
				}
				BasicSequence dataSeq = m.read;
				matchHolder2.r = match;
			
				// check if the first read is matched as part of a pair
	            if (matchHolder1.r != null && matchHolder1.r.isPaired()) {
	        		// adjust possible trimming and reference positions
	            	
	            	int refPosAdjust1 = adjustMatchInfo(firstOfPairsSeq, matchHolder1, references);
	            	// Wrapping may shift only one mate. A positive shift is copied to the
	            	// unshifted mate, e.g. shifts 0 and 100 move the first mate by 100 too.
	            	// Negative shifts, or shifts on both mates, are not copied.
	            	int refPosAdjust2 = adjustMatchInfo(dataSeq, matchHolder2, references);
	            	
	            	if (refPosAdjust1 == 0 && 0 < refPosAdjust2) {
	            		matchHolder1.r = matchHolder1.r.adjustedReferencePosition(refPosAdjust2);
	            	}
	            	if (refPosAdjust2 == 0 && 0 < refPosAdjust1) {
	            		matchHolder2.r = matchHolder2.r.adjustedReferencePosition(refPosAdjust1);
	            	}
	            	
					// both paired
					handler.pair(m.source, matchHolder1.r, firstOfPairsSeq, 
									matchHolder2.r, dataSeq);
	            } else {
	            	// Both mates are adjusted even in a broken pair. A null holder is left alone
	            	// and gives 0.
	            	adjustMatchInfo(firstOfPairsSeq, matchHolder1, references);
	            	adjustMatchInfo(dataSeq, matchHolder2, references);
	            	
					// not matched as a pair
					handler.brokenPair(m.source, matchHolder1.r, firstOfPairsSeq,
	            			matchHolder2.r, dataSeq);
	            }
	                                
	            // The block ends at the last second-mate alignment. First-mate alignments beyond
	            // that count are then reported alone with no second match.
	            if (pairNumber == match.getAlignmentCount() - 1) {
					// dealing with final pairing
					
					// Deal with additional alignments for the first read in an unpaired manner.
	                if (firstOfPairsMatchInfos.size() > match.getAlignmentCount()) {
	                	for (int i = match.getAlignmentCount(); i < firstOfPairsMatchInfos.size() ; i++) {
	                		matchHolder1.r = firstOfPairsMatchInfos.get(i);
	                		adjustMatchInfo(firstOfPairsSeq, matchHolder1, references);
	                		handler.brokenPair(m.source, matchHolder1.r, firstOfPairsSeq, null, dataSeq);
	                	}
	                }
	            	
					// Prepare for the next read pair.
					firstOfPairsSeq = null;
					firstOfPairsMatchInfos.clear();
					readInPair = ReadInPair.FIRST;	
				}                                
			}
		} else {
			BasicSequence dataSeq = m.read;
			// matchHolder2 serves as the workspace for single reads as well.
			matchHolder2.r = match;
        	adjustMatchInfo(dataSeq, matchHolder2, references);
			// single
			handler.single(m.source, matchHolder2.r, dataSeq);
		}
		
	}

	/**
     * Modifies a MatchInfo by adjusting for trimming of the read and, when references are given,
     * for wrapping around the reference.
     *
     * @param cs the sequence used for the match.
     * @param matchInfoHolder a SingleReference holds the matching info
     * @param references the reference infos, or null
     * @return the change of the reference position caused by wrapping
     */
    public static final int adjustMatchInfo(BasicSequence cs,
                                             SingleReference<CasBuilder.MatchInfo> matchInfoHolder,
                                             List<CasBuilder.ReferenceInfo> references) {
        CasBuilder.MatchInfo matchInfo = matchInfoHolder.r;
        if (matchInfo == null) {
            return 0;
        }
        
        // Trimming is applied first, so the color space check and wrapping both work on trimmed
        // match data.
        matchInfo = matchInfo.adjustedForTrimming(cs);
                
        byte[] matchData = matchInfo.getMatchData();
        // Color space data with phase shifts is refused with IllegalArgumentException and not
        // imported.
        if (CasTools.hasColorSpacePhaseShifts(matchData)) {
        	 throw new IllegalArgumentException("The supplied .cas file contains color space data with phase shifts. Color space data is unsupported in " +
                     		ProgramInfo.getProductName()+" "+ProgramInfo.getVersionString()+". Please try CLC Genomics Workbench 11 or earlier, "
                     		+ "or Biomedical Genomics Workbench 5 or earlier.");
        }
        
        int refAdjust;
        if (references != null) {
            int refPos = matchInfo.getReferencePosition();
            // refAdjust is the change in position caused by wrapping. E.g. a move from 1050 to 50
            // gives -1000.
            matchInfo = matchInfo.adjustedForWrapping(references.get(matchInfo.getReferenceNumber()));
            refAdjust = matchInfo.getReferencePosition() - refPos;
        } else {
        	// Without references no wrapping is done and the shift is 0.
        	refAdjust = 0;
        }
        
        // The holder is updated in place, and callers read the adjusted match from it.
        matchInfoHolder.r = matchInfo;
        
        return refAdjust;
    }

}
