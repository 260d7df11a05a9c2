/*
 * Joins the general sequence-list contract with a protein sequence source, adding no members of
 * its own.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.list;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequenceSource;

public interface ProteinSequenceList extends SequenceList, ProteinSequenceSource {

}
