/*
 * Read data made of a name, symbol bytes and quality bytes, with no annotations unless an
 * implementation overrides getAnnotations. sameContents compares name, then symbols, then quality
 * scores, and ignores annotations; it calls equals on the left-hand name, so that name must not be
 * null. getFromDatas extracts the read from each ClonotypeData in list order.
 */
package com.zalvevio.api.genomics.base.immune.alignment;

import com.zalvevio.api.genomics.base.immune.output.ClonotypeData;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public interface ClonotypeRead {
	String getName();
	byte[] getSymbols();
	byte[] getQualityScores();
	
	default Collection<? extends ClonotypeReadAnnotation> getAnnotations() {
		return Collections.emptySet();
	}
	
	static boolean sameContents(ClonotypeRead lhs, ClonotypeRead rhs) {
		String lhsName = lhs.getName();
		String rhsName = rhs.getName();
		
		if(!lhsName.equals(rhsName)) {
			return false;
		}
		
		byte[] lhsSymbols = lhs.getSymbols();
		byte[] rhsSymbols = rhs.getSymbols();
		
		if(!Arrays.equals(lhsSymbols, rhsSymbols)) {
			return false;
		}
		
		byte[] lhsQualityScores = lhs.getQualityScores();
		byte[] rhsQualityScores = rhs.getQualityScores();
		
		if(!Arrays.equals(lhsQualityScores, rhsQualityScores)) {
			return false;
		}
		
		return true;
	}
	
	static ClonotypeRead[] getFromDatas(List<? extends ClonotypeData> datas) {
		return datas.stream().map(ClonotypeData::getRead).toArray(ClonotypeRead[]::new);
	}
}
