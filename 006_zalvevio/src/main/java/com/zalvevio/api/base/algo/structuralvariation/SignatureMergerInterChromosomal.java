package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.algo.structuralvariation.breakpoint.BreakPointAligner;
import com.zalvevio.api.base.algo.structuralvariation.breakpoint.BreakPointMapper;
import com.zalvevio.api.base.algo.structuralvariation.signature.Signature;
import com.zalvevio.api.base.algo.structuralvariation.signature.SignatureUnalignedEnd;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollections;
import com.zalvevio.api.base.util.primitive.ints.IntegerList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Find signatures that match inter chromosomal.
 * This class will start with the entire set of signatures and map it to itself, discovering SignatureLinked.
 */
public class SignatureMergerInterChromosomal implements Cleanupable {

    /**
     * Flag whether this has already finished mapping the signatures. Once true, we cannot add more signatures.
     */
    private boolean done = false;

    /**
     * The map matching. This will hold all the signatures in its list, then we map them all to themselves (finish).
     */
    private final BreakPointMapper mapper = new BreakPointMapper();

    /**
     * The signatures that we are going to map on.
     */
    private final List<SignatureUnalignedEnd> signatures = CreateList.of();

    /**
     * Map to which chromosome this corresponds to. Same counts, 1:1.
     */
    private final IntegerList indexes = IntegerCollections.mutableListOf();

    /**
     * Variant list builder, released on cleanup.
     */
    private final VariantList.Builder builder = VariantList.createBuilder();

    /**
     * Linkage counter, incremented for each pair of inter chromosomal variants created.
     */
    private int linkage = 0;


    public SignatureMergerInterChromosomal () { }


    /**
     * Adds signatures from a single chromosome.
     * @param input The SignatureList.
     * @param index The chromosome index. Can be just 1,2,3... as this is just to separate signatures from different
     *              chromosomes.
     */
    public void addSignatureList (SignatureList input, int index) {
        // Adding is only allowed before finish, because finish reads the mapper and the parallel
        // lists by position once mapping starts.
        if (done) {
            throw new IllegalStateException("Already mapped signatures, can't add new ones.");
        }
        Iterator<Signature> iterator = input.iterator();
        while (iterator.hasNext()) {
            Signature signature = iterator.next();
            SignatureUnalignedEnd breakpoint;
            // Kept only if it is an unaligned end, not mapped to itself and has more than 15
            // unaligned bases. addBreakPoint is tested last, so it is only called for signatures
            // that passed the other checks. The signature and its chromosome index are recorded
            // only when it returns true, and finish treats the mapper's hit indexes as positions
            // in these two lists.
            if (signature instanceof SignatureUnalignedEnd &&
                ! (breakpoint = (SignatureUnalignedEnd) signature).isSelfMapped() &&
                breakpoint.getUnalignedLength() > 15 &&
                mapper.addBreakPoint(breakpoint)) {
                signatures.add(breakpoint);
                indexes.add(index);
            }
        }
    }


    /**
     * Finishes adding signatures and maps them against each other.
     * @param activity The activity.
     * @param consumer The {@link InterChromosomalVariantConsumer} to put the two inter chromosomal variants to.
     * @throws InterruptedException If interrupted.
     */
    public void finish (final Activity activity, InterChromosomalVariantConsumer consumer) throws InterruptedException {
        if (done) {
            throw new IllegalStateException("Already mapped signatures, can't remapped them.");
        }
        // Set before any mapping, so a second call fails even if this one ends with an exception.
        done = true;

        List<SignatureLinkage> linkagesIncludeDoubles = CreateList.of();

        for (int i = 0; i < signatures.size(); i++) {
            SignatureUnalignedEnd breakpoint = signatures.get(i);
            int breakpointChrIndex = indexes.get(i);
            int[] result = mapper.getBestHits(breakpoint);
            BreakPointAligner aligner = new BreakPointAligner(breakpoint.getUnaligned(), 0.7);
            List<Pair<Integer, Boolean>> bestHits = CreateList.of();
            // Starting at MIN_VALUE makes the first scored hit the current best.
            int bestHitScore = Integer.MIN_VALUE;
            for (int crossMappedIndex : result) {
                Pair<Integer, Boolean> mapped = BreakPointMapper.convertIndex(crossMappedIndex);
                // 1. Only check with items from other chromosomes.
                SignatureUnalignedEnd crossMappedSignature = signatures.get(mapped.left());
                int chrIndex = indexes.get(mapped.left());
                // A hit from the same chromosome is not an inter chromosomal link.
                if (breakpointChrIndex == chrIndex) continue;
                // 2. Their larger regions may not intersect:
                if (breakpoint.getLargerRegion().isIntersecting(crossMappedSignature.getLargerRegion())) continue;
                // 3. Get aligning and scoring:
                byte[] symbols = crossMappedSignature.getMainSequence();
                // The hit matched on the opposite strand, so its sequence is reverse complemented
                // before it is aligned.
                if (mapped.right()) {
                    AlphabetTools.reverseComplement(symbols, AlphabetTools.getDnaAlphabet());
                }
                int score = aligner.getScore(symbols);
                // A strictly higher score discards the earlier ties, and an equal score joins
                // them. Scores of zero or below are never kept, so a breakpoint whose hits all
                // score at most 0 gives no linkage. Every tie gives its own linkage: two hits both
                // scoring 40 give two linkages with the same fraction.
                if (score > bestHitScore) {
                    bestHitScore = score;
                    bestHits.clear();
                }
                if (score == bestHitScore && score > 0) {
                    bestHits.add(mapped);
                }
            }
            if (bestHits.size() > 0) {
                // Now exited the loop with the best hits.
                // Create linkages and put them to list.
                double score = aligner.convertScoreToFraction(bestHitScore);
                for (Pair<Integer, Boolean> bestHit : bestHits) {
                    linkagesIncludeDoubles.add(SignatureLinkage.createCrossMapped(i, bestHit.left(), bestHit.right(), score));
                }
            }
        }

        // Merge linkages between the same breakpoints; only linkages found more than once create variants.
        Collections.sort(linkagesIncludeDoubles);
        // Sorting puts linkages between the same breakpoints next to each other, so one pass
        // merges each run. The final run has no following linkage to trigger it and is handled
        // after the loop.
        SignatureLinkage last = null;
        for (SignatureLinkage linkage : linkagesIncludeDoubles) {
            if (last == null) {
                last = linkage;
            } else if (last.isLinkSameBreakpoints(linkage)) {
                last = SignatureLinkage.createMergedSame(last, linkage);
            } else {
                if (last.getCount() > 1) {
                    createInterVariants(last, consumer);
                }
                last = linkage;
            }
        }
        if (last != null && last.getCount() > 1) {
            createInterVariants(last, consumer);
        }
    }


    private void createInterVariants (SignatureLinkage last, InterChromosomalVariantConsumer consumer) {
        // Both variants of a pair get the same linkage number, which marks them as partners.
        // Numbering starts at 1.
        linkage++;

        SignatureUnalignedEnd firstBreakpoint = signatures.get(last.getIndex1());
        int firstChr = indexes.get(last.getIndex1());
        InterChromosomalVariant variant1 = new InterChromosomalVariant(firstBreakpoint, firstChr, linkage, last, firstBreakpoint.getReads(), firstBreakpoint.ratioOfNonPerfectMapped());

        SignatureUnalignedEnd secondBreakpoint = signatures.get(last.getIndex2());
        int secondChr = indexes.get(last.getIndex2());
        InterChromosomalVariant variant2 = new InterChromosomalVariant(secondBreakpoint, secondChr, linkage, last, secondBreakpoint.getReads(), secondBreakpoint.ratioOfNonPerfectMapped());

        consumer.consume(variant1);
        consumer.consume(variant2);
    }


    /**
     * Clean up, frees the variant list builder.
     */
    @Override
    public void cleanup () {
        if (builder != null) {
            builder.cleanup();
        }
    }
}
