/*
 * A session takes update calls for single scattered alignments and realign calls that pair a
 * target alignment with an array of basic alignments, and is ended by close.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

public interface MatchListUpdateSession {
    void update(ScatteredLocalAlignment bla);

    void realign(ScatteredLocalAlignment target, BasicLocalAlignment[] bla);

    void close();
}
