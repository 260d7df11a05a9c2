/*
 * Supplies the reference segments as a NucleotideSequenceList for a given application context.
 */
package com.zalvevio.api.genomics.base.immune;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;

public interface ImmuneRepertoireReferenceParameters {

	public abstract NucleotideSequenceList getReferenceSegments(ApplicationContext appContext);

}
