/*
 * Describes where a read aligns to a reference: start positions, a match length and per-residue
 * boolean flags, plus text renderings and a BasicLocalAlignment view. sameContents compares only
 * the two start positions, the match length and the two residue arrays; getStart, getEnd and the
 * rendered strings are ignored. getFromDatas maps each ClonotypeData to its stitched alignment,
 * keeping list order.
 */
package com.zalvevio.api.genomics.base.immune.alignment;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.genomics.base.immune.output.ClonotypeData;
import com.zalvevio.api.genomics.base.immune.references.ImmuneReferences;

import java.util.Arrays;
import java.util.List;

public interface Alignment {
	int getMainStartPosition();

	boolean[] getMainResidues();
	
	int getMatchStartPosition();
	
	int getMatchLength();
	
	boolean[] getMatchResidues();
	
	int getStart(); 
	
	int getEnd();
	
	BasicLocalAlignment getBasicLocalAlignment();
	
	String getMainAlignment(String mainResidueName);
	
	String getMatchAlignment(String matchedResidueName);
	
	static boolean sameContents(Alignment lhs, Alignment rhs) {
		if(lhs.getMainStartPosition() != rhs.getMainStartPosition()) {
			return false;
		}
		if(lhs.getMatchStartPosition() != rhs.getMatchStartPosition()) {
			return false;
		}
		if(lhs.getMatchLength() != rhs.getMatchLength()) {
			return false;
		}
		if(!Arrays.equals(lhs.getMainResidues(), rhs.getMainResidues())) {
			return false;
		}
		if(!Arrays.equals(lhs.getMatchResidues(), rhs.getMatchResidues())) {
			return false;
		}
		
		return true;
	}
	
	static Alignment[] getFromDatas(ImmuneReferences references, List<? extends ClonotypeData> datas) {
		return datas.stream()
				.map(d -> d.getStichedAlignment(references))
				.toArray(Alignment[]::new);
	}
}
