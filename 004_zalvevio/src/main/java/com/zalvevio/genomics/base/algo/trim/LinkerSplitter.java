/*
 * Splits a read at an internal pairing linker into the part before and the part after it. The
 * constructor builds one AdapterTrimmer for the linker on the plus strand and, unless the linker
 * equals its own reverse complement, a second one for the minus strand. split and isPaired run
 * each of these trimmers over the read with ReadPairType.SINGLE. They treat a TRIMMED result as a
 * linker hit, whose position the trimmer writes into the range passed to it.
 */
package com.zalvevio.genomics.base.algo.trim;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapter;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapterTools;
import com.zalvevio.api.genomics.base.algo.trim.Splitter;

import java.util.List;

class LinkerSplitter implements Splitter {

    private static final SequenceFactory SEQUENCE_FACTORY = FactoryManager.getInstance().getSequenceFactory();
    /**
     * Holds one or two trimmers, plus strand first; split and isPaired both scan them in this
     * order.
     */
    private final List<AdapterTrimmer> linkers = CreateList.of();

    LinkerSplitter(final String linker, final double acceptanceThreshold) {

        // The minimum match count is the linker length scaled by the threshold and truncated
        // toward zero, e.g. a 20-symbol linker at 0.9 gives 18.
        int minimalAdapterCount = (int) (linker.length() * acceptanceThreshold);
        TrimAdapter plusStrand
                = TrimAdapterTools.getInstance().createLinker(
                "Pairing linker", linker, TrimAdapter.TrimStrand.PLUS_STRAND, TrimAdapter.TrimAction.PAIRED_END,
                2, 3, minimalAdapterCount, Integer.MAX_VALUE);

        linkers.add(new AdapterTrimmer(plusStrand));
        // A linker that reads the same after reverse complementing, such as ACGT, would give the
        // minus-strand search the same hits, so only the plus-strand trimmer is kept.
        if (!isReverseComplementPalindrome(linker)) {
            TrimAdapter minusStrand = TrimAdapterTools.getInstance().createLinker(
                    "Pairing linker rev", linker, TrimAdapter.TrimStrand.MINUS_STRAND, TrimAdapter.TrimAction.PAIRED_END,
                    2, 3, minimalAdapterCount, Integer.MAX_VALUE);
            linkers.add(new AdapterTrimmer(minusStrand));
        }
    }

    public Pair<BasicSequence, BasicSequence> split(BasicSequence sequence) {
        DoubleInt found = null;
        for (final AdapterTrimmer linkerTrimmer : linkers) {
            // A fresh range per trimmer, so one linker's search never starts from coordinates left
            // by the previous one.
            final DoubleInt range = new DoubleInt(0, 0);
            TrimMethod.TrimResult2 result = linkerTrimmer.trim(sequence, ReadPairType.SINGLE, range);
            if (result == TrimMethod.TrimResult2.TRIMMED) {
                // The widest hit wins; on equal widths the earlier trimmer, the plus strand, is
                // kept.
                if (found == null || Math.abs(range.n2 - range.n1) > Math.abs(found.n2 - found.n1)) {
                    found = new DoubleInt(range);
                }
            }
        }
        // With no linker found, the whole read is the first element and the second is null.
        if (found == null) {
            return Pair.of(sequence, null);
        }
        // The linker span from n1 to n2 is left out of both halves.
        return Pair.of(subSequence(sequence, 0, found.n1), subSequence(sequence, found.n2, sequence.getLength()));
    }

    private static BasicSequence subSequence(BasicSequence sequence, int from, int to) {
        return SEQUENCE_FACTORY.createSubSequence(sequence, new Region(from, to));
    }

    /**
     * Returns at the first trimmer that reports TRIMMED, without comparing hit widths as split
     * does.
     */
    public boolean isPaired(BasicSequence sequence) {
        for (final AdapterTrimmer linkerTrimmer : linkers) {
            final DoubleInt range = new DoubleInt(0, 0);
            TrimMethod.TrimResult2 result = linkerTrimmer.trim(sequence, ReadPairType.SINGLE, range);
            if (result == TrimMethod.TrimResult2.TRIMMED) {
                return true;
            }
        }
        return false;
    }

    private static boolean isReverseComplementPalindrome(String linker) {
        final Alphabet alphabet = AlphabetTools.getDnaAlphabet();
        final byte[] bytes = AlphabetTools.convertToBytes(linker, alphabet);
        AlphabetTools.reverseComplement(bytes, alphabet);
        // The comparison ignores case, so the letter case of the given linker does not change the
        // result.
        return AlphabetTools.convertToString(bytes, alphabet).equalsIgnoreCase(linker);
    }
}
