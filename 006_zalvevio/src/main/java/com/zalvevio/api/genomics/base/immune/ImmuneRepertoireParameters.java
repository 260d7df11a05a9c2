/*
 * Settings contract for an immune repertoire run in which only getReferenceSegments must be
 * implemented. Every other getter has a default: one thread, the fractions and error limit from
 * ImmuneRepertoireParameterConstants, and the default genetic code.
 */
package com.zalvevio.api.genomics.base.immune;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.translation.TranslationTableEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;

public interface ImmuneRepertoireParameters extends ImmuneRepertoireReferenceParameters {

	@Override
	NucleotideSequenceList getReferenceSegments(ApplicationContext appContext);
	
    default int getThreadCount() {
    	return 1;
    }
    
    /**
     * Throws IllegalArgumentException for a segment type the constants do not cover, as
     * getSimilarityFraction does.
     */
    default double getLengthFraction(SegmentType segment) {
        return ImmuneRepertoireParameterConstants.getLengthFractionDefault(segment);
    }

    default double getSimilarityFraction(SegmentType segment) {
        return ImmuneRepertoireParameterConstants.getSimilarityFractionDefault(segment);
    }

    default int getMaxScfErrors() {
    	return ImmuneRepertoireParameterConstants.MAX_SCF_ERRORS_DEFAULT;
    }
    
    default TranslationTableEntry getGeneticCode() {
        return ImmuneRepertoireParameterConstants.GENETIC_CODE_DEFAULT;
    }
}
