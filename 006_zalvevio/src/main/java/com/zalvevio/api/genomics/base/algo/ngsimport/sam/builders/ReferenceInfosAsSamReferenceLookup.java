/*
 * Answers the SamReferenceLookup circularity question for a record by looking up its reference
 * name in a ReferenceInfos.
 */
package com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders;

import htsjdk.samtools.SAMRecord;

class ReferenceInfosAsSamReferenceLookup implements SamReferenceLookup {
	private final ReferenceInfos referenceInfos;

	public ReferenceInfosAsSamReferenceLookup(ReferenceInfos referenceInfos) {
		this.referenceInfos = referenceInfos;
	}

	public boolean isReferenceCircular(SAMRecord record) {
		return referenceInfos.isCircular(record.getReferenceName());
	}

}
