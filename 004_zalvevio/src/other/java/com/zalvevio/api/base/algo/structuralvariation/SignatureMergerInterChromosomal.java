/*
 * Links unaligned read ends from different signature lists and reports each supported link as a
 * pair of inter-chromosomal variants. addSignatureList may be called many times to collect
 * candidates, each tagged with the caller's list index. finish runs once: it scores the breakpoint
 * mapper's hits with an aligner, sorts the resulting linkages and merges the ones that join the
 * same breakpoints. Only pairs seen more than once reach the consumer. After finish, any further
 * add or finish call throws IllegalStateException.
 */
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
import java.util.List;

public class SignatureMergerInterChromosomal implements Cleanupable {

    /**
     * Set by finish; it blocks any later adds and a second finish.
     */
    private boolean done = false;
    private final BreakPointMapper mapper = new BreakPointMapper();
    /**
     * signatures and indexes are parallel lists: position k holds a signature and the list index
     * it came from. Linkages refer to signatures by these positions.
     */
    private final List<SignatureUnalignedEnd> signatures = CreateList.of();
    private final IntegerList indexes = IntegerCollections.mutableListOf();
    private final VariantList.Builder builder = VariantList.createBuilder();
    /**
     * Counts reported pairs, so both variants of a pair share one id, starting at 1.
     */
    private int linkage = 0;

    public void addSignatureList(SignatureList signatureList, int i) {
        if(done) { throw new IllegalStateException("Already mapped signatures, can't add new ones."); }
        for(Signature lp : signatureList) {
            if(lp instanceof SignatureUnalignedEnd) {
                SignatureUnalignedEnd signature = (SignatureUnalignedEnd) lp;
                // Skips self-mapped signatures and short unaligned tails: a length of 15 is
                // skipped and 16 is kept.
                if(signature.isSelfMapped() || signature.getUnalignedLength() <= 15) continue;
                // A signature is appended only when the mapper accepts it, which keeps list
                // positions in step with the numbering that finish decodes hits into.
                if(mapper.addBreakPoint(signature)){
                    signatures.add(signature);
                    indexes.add(i);
                }
            }
        }
    }

    
    public void finish( final Activity activity, InterChromosomalVariantConsumer consumer) throws InterruptedException {
        if(done) { throw new IllegalStateException("Already mapped signatures, can't remapped them."); }
        // done is set before any work, so a second call throws even if the first one failed
        // partway.
        done = true;
        List<SignatureLinkage> linkages = CreateList.of();
        for(int i = 0; i < signatures.size(); i++) {
            SignatureUnalignedEnd sig = signatures.get(i);
            int index = indexes.get(i);
            int[] hits = mapper.getBestHits(sig);
            BreakPointAligner aligner = new BreakPointAligner(sig.getUnaligned(), 0.7);
            List<Pair<Integer, Boolean>> bestHits = CreateList.of();
            int bestScore = Integer.MIN_VALUE;
            for(int h : hits) {
                // Decodes a hit into a signature position and a flag. When the flag is true, the
                // other signature's main sequence is reverse-complemented before scoring.
                Pair<Integer, Boolean> hitP = BreakPointMapper.convertIndex(h);
                SignatureUnalignedEnd sigMapped = signatures.get(hitP.left());
                int indexMapped = indexes.get(hitP.left());
                // Ignores hits from the same list and hits whose larger regions overlap this
                // signature's.
                if(index == indexMapped || sig.getLargerRegion().isIntersecting(sigMapped.getLargerRegion())) continue;
                byte[] other = sigMapped.getMainSequence();
                if(hitP.right()) {
                    AlphabetTools.reverseComplement(other, AlphabetTools.getDnaAlphabet());
                }
                int score = aligner.getScore(other);
                // Keeps every hit tied at the top score. Scores 3, 5, 5, 2 leave the two hits
                // scoring 5. A score of zero or less is never kept, so such a signature yields no
                // linkage.
                if(score > bestScore) {
                    bestScore = score;
                    bestHits.clear();
                }
                if(score == bestScore && score > 0) {
                    bestHits.add(hitP);
                }
            }
            if(bestHits.size() > 0) {
                // All tied hits share the probability derived from the best score.
                double prob = aligner.convertScoreToFraction(bestScore);
                for(final Pair<Integer, Boolean> hitPair : bestHits) {
                    SignatureLinkage linkage = SignatureLinkage.createCrossMapped(i, hitPair.left(), hitPair.right(), prob);
                    linkages.add(linkage);
                }
            }
        }
        // The single pass below depends on SignatureLinkage's own ordering to place linkages of
        // the same breakpoints next to each other.
        Collections.sort(linkages);
        SignatureLinkage runningLinkage = null;
        for(final SignatureLinkage linkage : linkages) {
            if(runningLinkage == null) {
                runningLinkage = linkage;
                continue;
            }
            // Adjacent linkages of the same breakpoints are merged into one running linkage. When
            // a run ends, it is reported only if its count exceeds 1.
            if(runningLinkage.isLinkSameBreakpoints(linkage)){
                runningLinkage = SignatureLinkage.createMergedSame(runningLinkage,linkage);
            } else {
                if(runningLinkage.getCount() > 1) {
                    createInterVariants(runningLinkage, consumer);
                }
                runningLinkage = linkage;
            }
        }
        // Flushes the last run, which the loop never reaches on its own.
        if(runningLinkage != null && runningLinkage.getCount() > 1) {
            createInterVariants(runningLinkage, consumer);
        }
    }

    /**
     * Builds one variant for each end of the linkage. Both share the same linkage id, and each
     * keeps its own list index, reads and non-perfect-mapped ratio. The consumer receives the
     * first end, then the second.
     */
    private void createInterVariants(final SignatureLinkage linkage, InterChromosomalVariantConsumer consumer) {
        this.linkage++;
        SignatureUnalignedEnd signature1 = signatures.get(linkage.getIndex1());
        int index = indexes.get(linkage.getIndex1());
        InterChromosomalVariant var1 = new InterChromosomalVariant(signature1, index, this.linkage, linkage, signature1.getReads(), ((SignatureUnalignedEnd) signature1).ratioOfNonPerfectMapped());
        SignatureUnalignedEnd signature2 = signatures.get(linkage.getIndex2());
        int index2 = indexes.get(linkage.getIndex2());
        InterChromosomalVariant var2 = new InterChromosomalVariant(signature2, index2, this.linkage, linkage,  signature2.getReads(), signature2.ratioOfNonPerfectMapped());
        consumer.consume(var1);
        consumer.consume(var2);
    }


    @Override
    public void cleanup() {
        // Releases the variant list builder.
        if (builder != null) {
            builder.cleanup();
        }
    }
}
