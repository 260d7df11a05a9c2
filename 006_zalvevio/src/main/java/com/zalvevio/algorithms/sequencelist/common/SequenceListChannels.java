/*
 * Declares shared channel descriptions that algorithms use for sequence list data, each pairing a
 * display name, the data class and a short identifier.
 */
package com.zalvevio.algorithms.sequencelist.common;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

public class SequenceListChannels {

    /**
     * The general channel accepts any sequence list, while the two below narrow it to nucleotide
     * or protein lists only.
     */
    public static final ChannelDescription<SequenceList> SEQUENCE_LIST = ChannelDescription.create("Sequence list", SequenceList.class, "sequences");
    public static final ChannelDescription<NucleotideSequenceList> NUCLEOTIDE_SEQUENCE_LIST = ChannelDescription.create("Nucleotide Sequence List", NucleotideSequenceList.class, "sequence-list");
    public static final ChannelDescription<ProteinSequenceList> PROTEIN_SEQUENCE_LIST = ChannelDescription.create("Protein Sequence List", ProteinSequenceList.class, "protein-sequence-list");

}
