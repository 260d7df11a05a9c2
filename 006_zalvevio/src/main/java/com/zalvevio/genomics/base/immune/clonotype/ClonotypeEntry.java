/*
 * Holds the finished result for one clonotype (segment ids per segment type, CDR3 bases, optional
 * quality scores and chain) and pushes it into a ClonotypeReceiver. Productive status and amino
 * acids are derived from the CDR3 only when it is sent.
 */
package com.zalvevio.genomics.base.immune.clonotype;

import com.zalvevio.api.base.translation.Translator;
import com.zalvevio.api.genomics.base.immune.AminoAcidTranslationTools;
import com.zalvevio.api.genomics.base.immune.output.ClonotypeReceiver;
import com.zalvevio.api.genomics.base.immune.references.Chain;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;
import com.zalvevio.api.genomics.base.immune.references.SimpleSegmentId;

import java.util.List;
import java.util.Map;

/**
 * A fully-formed clonotype entry.
 */
public class ClonotypeEntry {

	private final Map<SegmentType, List<SimpleSegmentId>> segmentIds;
	private final byte[] cdr3;
	private final byte[] cdr3QualityScores;
	private final Chain chain;

	/**
	 * Stores the given map and arrays as they are, so later changes to them show through the
	 * getters and in addToReceiver.
	 */
	public ClonotypeEntry(Map<SegmentType, List<SimpleSegmentId>> segmentIds, byte[] cdr3, byte[] cdr3QualityScores,
			Chain chain) {
		this.segmentIds = segmentIds;
		this.cdr3 = cdr3;
		this.cdr3QualityScores = cdr3QualityScores;
		this.chain = chain;
	}

	// Returns the stored list without copying.
	public List<SimpleSegmentId> getSegmentIds(SegmentType segmentType) {
		return segmentIds.get(segmentType);
	}

	public byte[] getCdr3() {
		return cdr3;
	}

	public byte[] getCdr3QualityScores() {
		return cdr3QualityScores;
	}

	public Chain getChain() {
		return chain;
	}

	/**
	 * Quality scores are sent only when present. Segment ids go out once per map entry, in the
	 * map's iteration order. Translation runs on every call and is not cached.
	 */
	public void addToReceiver(ClonotypeReceiver clonotypeReceiver, Translator dnaToProteinTranslator) {
		clonotypeReceiver.cdr3(cdr3);
		if (cdr3QualityScores != null) {
			clonotypeReceiver.cdr3QualityScores(cdr3QualityScores);
		}
		clonotypeReceiver.chain(chain);
		for (Map.Entry<SegmentType, List<SimpleSegmentId>> entry : segmentIds.entrySet()) {
			clonotypeReceiver.segmentIds(entry.getKey(), entry.getValue());
		}
		AminoAcidTranslationTools.ProductiveStatusAndAminoAcid result = AminoAcidTranslationTools.getProductiveStatusAndAminoAcid(cdr3, dnaToProteinTranslator);
		clonotypeReceiver.productiveStatus(result.status);
		clonotypeReceiver.aminoAcid(result.aminoAcid);
	}

}
