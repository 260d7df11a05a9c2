/*
 * A ClcObject and nucleotide sequence mapping object whose asSequenceMapping is narrowed to return
 * a ReadMapping.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.ClcObject;

public interface ReadMappingObject extends ClcObject, NucleotideSequenceMappingObject {

	@Override
	public ReadMapping asSequenceMapping();

}
