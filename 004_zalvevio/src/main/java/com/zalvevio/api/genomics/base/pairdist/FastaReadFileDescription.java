/*
 * Extends the FASTA file description with the orientation of its reads and the number of reads it
 * holds.
 */
package com.zalvevio.api.genomics.base.pairdist;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.genomics.base.algo.assembly.cell.FastaFileDescription;

public interface FastaReadFileDescription extends FastaFileDescription {
    PairedSequenceListTools.ReadOrientation getReadOrientation();
    long getReadCount();
}
