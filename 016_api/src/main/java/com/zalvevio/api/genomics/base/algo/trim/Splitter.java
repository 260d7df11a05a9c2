/*
 * Declares splitting one sequence into a pair of sequences, and a test of whether a read is
 * paired.
 */
package com.zalvevio.api.genomics.base.algo.trim;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

public interface Splitter {

    Pair<BasicSequence, BasicSequence> split(BasicSequence in);

    boolean isPaired(BasicSequence read);
}
