/*
 * Pairs a clonotype read with its alignment; two pairs have the same contents when both the reads
 * and the alignments match by content.
 */
package com.zalvevio.api.genomics.base.immune.alignment;

public interface AlignedRead {

	ClonotypeRead getRead();
	Alignment getAlignment();
	
	static boolean sameContents(AlignedRead lhs, AlignedRead rhs) {
		if(!ClonotypeRead.sameContents(lhs.getRead(), rhs.getRead())) {
			return false;
		}
		if(!Alignment.sameContents(lhs.getAlignment(), rhs.getAlignment())) {
			return false;
		}
		
		return true;
	}
}
