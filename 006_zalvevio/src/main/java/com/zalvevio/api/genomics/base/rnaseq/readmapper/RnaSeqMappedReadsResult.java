package com.zalvevio.api.genomics.base.rnaseq.readmapper;

import com.zalvevio.api.genomics.base.rnaseq.match.IdentityMatchInfoRemapper;
import com.zalvevio.api.genomics.base.rnaseq.match.MultiAlignMatchResult;
import com.zalvevio.api.genomics.base.rnaseq.match.MultiAlignMatchResultConverter;
import com.zalvevio.api.genomics.base.rnaseq.match.NullMultiAlignMatchResultConverter;
import com.zalvevio.api.genomics.base.rnaseq.match.RnaSeqMatchInfoRemapper;

import java.util.Iterator;

/**
 * One result passed to RnaSeqReadMapperCallback.onReadsMapped. An implementation overriding only
 * getMatches keeps the identity remapper and null converter below.
 */
public interface RnaSeqMappedReadsResult {

	Iterator<? extends MultiAlignMatchResult> getMatches();

	// By default matches are passed on unchanged. Implementations may supply a
	// remapper and a converter that do the conversion work on the fly.
	default RnaSeqMatchInfoRemapper getRemapper() {
		return IdentityMatchInfoRemapper.IDENTITY_INSTANCE;
	}
	
	default MultiAlignMatchResultConverter getConverter() {
		return NullMultiAlignMatchResultConverter.NULL_INSTANCE;	
	}

}
