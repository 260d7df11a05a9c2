/*
 * Pairs an integer score with a DefaultAlignment and passes position, alignment and text queries
 * on to the wrapped alignment. Serialization writes the alignment, then the score, and reads them
 * back in that order. The size estimate adds one int for the score to the alignment's own
 * estimate.
 */
package com.zalvevio.genomics.base.immune.clonotype.alignment;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.api.genomics.base.immune.alignment.AlignmentWithScore;
import com.zalvevio.api.genomics.base.immune.alignment.DefaultAlignment;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;

import java.io.IOException;

class AlignmentWithScoreImpl extends AlignmentWithScore {
    /**
     * Byte size of one int, the space taken by the score.
     */
    private static final int BASE_SIZE = SizeEstimateable.SizeUnit.INTS.toBytes(1);
    private int score;
    private DefaultAlignment alignment;

    /**
     * Leaves alignment null, so unpack must run before any method that passes calls on to it.
     */
    public AlignmentWithScoreImpl() {
    }

    public AlignmentWithScoreImpl(int score, int matchStart, BasicLocalAlignment bla) {
        this.score = score;
        this.alignment = new DefaultAlignment(matchStart, bla);
    }

    @Override
    public int getStart() {
        return alignment.getStart();
    }

    @Override
    public int getEnd() {
        return alignment.getEnd();
    }

    @Override
    public int getScore() {
        return score;
    }

    @Override
    public BasicLocalAlignment getBasicLocalAlignment() {
        return alignment.getBasicLocalAlignment();
    }

    @Override
    public String getMainAlignment(String sequence) {
        return this.alignment.getMainAlignment(sequence);
    }

    @Override
    public String getMatchAlignment(String sequence) {
        return this.alignment.getMatchAlignment(sequence);
    }

    @Override
    public int getEstimatedSizeInBytes() {
        return BASE_SIZE + alignment.getEstimatedSizeInBytes();
    }

    @Override
    public void pack(BytePackingOutputStream stream) throws IOException {
        // The alignment is written before the score and unpack reads them in the same order, so
        // changing one method means changing the other.
        alignment.pack(stream);
        stream.packInt(score);
    }

    @Override
    public void unpack(BytePackingInputStream stream) throws IOException, ClassNotFoundException {
        // A new DefaultAlignment is filled from the stream, replacing any alignment already held.
        alignment = new DefaultAlignment();
        alignment.unpack(stream);
        score = stream.unpackInt();
    }
}
