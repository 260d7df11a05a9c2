package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;

import java.util.Random;

/**
 * Random edits of an assembly cluster, for exercising the read mapping views and their undo while
 * the cluster changes.
 */
public final class RandomClusterModifier {

    private RandomClusterModifier() {
    }

    /**
     * Applies one random modification to the cluster: either one read is removed, or a stretch of
     * at most 9 symbols of the main sequence is replaced by 0 to 9 random symbols, so its length
     * can grow or shrink. Must be called on the event dispatch thread.
     *
     * @param random the source of the random choices
     * @param cluster the cluster to modify
     */
    public static void applyRandomModification(Random random, AssemblySequenceCluster cluster) {
        if (cluster.getMatchCount() > 0 && random.nextBoolean()) {
            cluster.removeMatch(random.nextInt(cluster.getMatchCount()));
            return;
        }
        Sequence sequence = cluster.getMainSequence();
        if (sequence == null || sequence.getLength() == 0) {
            return;
        }
        int from = random.nextInt(sequence.getLength());
        int to = Math.min(sequence.getLength(), from + random.nextInt(10));
        byte[] symbols = new byte[random.nextInt(10)];
        for (int i = 0; i < symbols.length; i++) {
            symbols[i] = (byte) random.nextInt(sequence.getAlphabet().sizeFull());
        }
        sequence.replaceSymbols(symbols, from, to);
    }
}
