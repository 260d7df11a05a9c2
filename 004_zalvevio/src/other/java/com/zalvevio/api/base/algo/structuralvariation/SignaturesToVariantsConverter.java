/*
 * Turns each set of linked signatures into structural variants and gathers them all into one
 * VariantList. For each set, the private createVariants builds candidates by evidence kind:
 * cross-mapped links first, then close breakpoints, then what is left of the self-mapped
 * signatures. Candidates with too few reads are dropped. mergeVariants then reduces them:
 * overlapping variants of the same type are merged, several cross-mapped variants become one
 * complex variant, and if more than one variant still remains, a single variant stands in for the
 * whole set. Every signature index used by a linkage is read from the SignatureList and cast to
 * SignatureUnalignedEnd.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.algo.structuralvariation.signature.SignatureUnalignedEnd;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Create {@link StructuralVariant}s from {@link SignatureLinkage}s.
 */
@SuppressWarnings({"null","serial","CloneableImplementsClone"})
public final class SignaturesToVariantsConverter {

    /**
     * Create {@link VariantList} from a list of connected {@link SignatureLinkage}s and the contained {@link SignatureList}s.
     * @param connectionList
     * @param signatures
     * @param minReadsPerVariant The minimum number of reads that must support a variant in order for it to be reported.
     * @param activity
     * @return
     * @throws InterruptedException
     */
    public static VariantList createVariants(List<Set<SignatureLinkage>> connectionList, SignatureList signatures, int minReadsPerVariant, Activity activity) throws InterruptedException {
        VariantList.Builder builder = VariantList.createBuilder();
        // The builder is cleaned up in the finally block whether finish returns normally or the
        // loop exits with an exception.
        activity.setCurrentActivity("Create variants");

        try {
            for (Set<SignatureLinkage> connections : connectionList) {
                List<StructuralVariant> variants = createVariants(connections, signatures, minReadsPerVariant);
                List<StructuralVariant> connectionVariants = mergeVariants(variants, connections);

                for (StructuralVariant variant : connectionVariants) {
                    builder.consume(variant);
                }

                // The stop check runs once per connection set, after that set's variants have been
                // handed to the builder.
                activity.checkStop();
                activity.setProgress(1.0/(double)connectionList.size());
            }
            // Finishing uses NullActivity, so the finishing step reports no progress of its own.
            return builder.finish(NullActivity.INSTANCE);
        } finally {
            builder.cleanup();
        }

    }

    /**
     * Merge multiple variants describing the same change
     *
     * @param variants
     * @param connections
     * @return
     */
    private static List<StructuralVariant> mergeVariants(List<StructuralVariant> variants, Set<SignatureLinkage> connections) {
        // An empty list or a single variant has nothing to merge and is returned unchanged.
        if (variants.size() < 2) {
            return variants;
        }
        // The order matters: mergeOverlapping only groups variants that are not cross-mapped, and
        // mergeCrossMapped then leaves at most one cross-mapped variant, which the block below
        // relies on.
        mergeOverlapping(variants);
        mergeCrossMapped(variants);

        // Merging may have reduced the list to one variant, which then describes the set on its
        // own.
        if (variants.size() < 2) {
            return variants;
        }

        //Cant do anything if several breakpoint calls with different breakpoints
        int crossMappedCount = 0;
        for (StructuralVariant var : variants) {
            if (var.getVariantType().isCrossmapped()) {
                crossMappedCount++;
            }
        }

        // Because at most one cross-mapped variant is left after mergeCrossMapped, the first one
        // found is returned alone and every other variant is discarded.
        if (crossMappedCount > 0) {
            for (StructuralVariant var : variants) {
                if (var.getVariantType().isCrossmapped()) {
                    return CreateList.of(var);
                }
            }
        }

        // Only reached with two or more variants, none of them cross-mapped; they are replaced by
        // one complex variant built from them and the set's linkages.
        return CreateList.of(VariantTools.createComplexCantResolveSequence(variants, connections));
    }

    /**
     * Merge overlapping variants of the same type.
     *
     * Note: This will destroy the order and modify the input list on return.
     * @param variants variants to merge
     */
    private static void mergeOverlapping(List<StructuralVariant> variants) {
        //Merge overlapping self mapped
        Map<StructuralVariantFeatureTypes, List<StructuralVariant>> matching = CreateMap.of();
        // Non-cross-mapped variants are grouped by type, and mergeNecessary is set as soon as any
        // type gets a second member. The list stored by CreateList.of must accept add.
        boolean mergeNecessary = false;
        for (StructuralVariant variant : variants) {
            if (variant.getVariantType().isCrossmapped()) {
                continue;
            }

            List<StructuralVariant> variantSet = matching.get(variant.getVariantType());
            if (variantSet == null) {
                matching.put(variant.getVariantType(), CreateList.of(variant));

            } else {
                variantSet.add(variant);
                mergeNecessary = true;
            }
        }

        if (!mergeNecessary) {
            return;
        }

        //
        // We need to merge
        //
        boolean mergeDone = false;
        for (List<StructuralVariant> matchSet : matching.values()) {
            if (matchSet.size() == 1) {
                continue;
            }
            // Sorting uses compareTo, i.e. start position, so overlaps are found left to right.
            Collections.sort(matchSet);
            List<StructuralVariant> merged = CreateList.of();
            for (int i = 0; i < matchSet.size(); i++) {
                boolean noOverlap = true;
                // Each variant is merged into the first kept entry whose region intersects it, or
                // else appended. Example with regions A 10-20, B 15-30 and C 40-50: A is kept, B
                // intersects A and becomes merged AB, C overlaps nothing and is added, giving two
                // entries.
                for (int k = 0; k < merged.size() && noOverlap; k++) {
                    if (matchSet.get(i).getRegion().isIntersecting(merged.get(k).getRegion())) {
                        merged.set(k, VariantTools.createMerged(matchSet.get(i), merged.get(k)));
                        noOverlap = false;
                        mergeDone = true;
                    }
                }
                if (noOverlap) {
                    merged.add(matchSet.get(i));
                }
            }
            // The group is replaced only when at least one merge shrank it.
            if (matchSet.size() != merged.size()) {
                matching.put(matchSet.get(0).getVariantType(), merged);
            }
        }

        // The caller's list is cleared and refilled from the grouped lists, sorted by start, only
        // if some merge actually happened.
        if (mergeDone) {
            variants.clear();
            for (List<StructuralVariant> matchSet : matching.values()) {
                variants.addAll(matchSet);
            }
            Collections.sort(variants);
        }

    }

    /**
     * Merge cross mapped variants
     *
     * @param variants
     */
    private static void mergeCrossMapped(List<StructuralVariant> variants) {
        //Combine all cross-mapped
        List<StructuralVariant> crossMapped = null;
        // The list is created lazily, so a null crossMapped means there are no cross-mapped
        // variants and the input is left untouched.
        for (StructuralVariant variant : variants) {
            if (variant.getVariantType().isCrossmapped()) {
                if (crossMapped == null) {
                    crossMapped = CreateList.of();
                }
                crossMapped.add(variant);
            }
        }
        if (crossMapped == null) {
            return;
        }
        List<StructuralVariant> newVariants = CreateList.of();
        for (StructuralVariant variant : variants) {
            if (! variant.getVariantType().isCrossmapped()) {
                newVariants.add(variant);
            }
        }

        // A single cross-mapped variant is kept as it is; two or more are replaced by one complex
        // many-breakpoints variant.
        if (crossMapped.size() == 1) {
            newVariants.add(crossMapped.get(0));
        } else if (crossMapped.size() > 1) {
            newVariants.add(VariantTools.createComplexManyBreakpoints(crossMapped));
        }

        // The result is sorted by start and copied back into the caller's list, because the caller
        // keeps using that same list object.
        Collections.sort(newVariants);
        variants.clear();
        variants.addAll(newVariants);
    }

    /**
     * Generate a list of {@link StructuralVariant} for each {@link SignatureLinkage} of a connection
     *
     * @param connections
     * @param unalignedEnds
     * @param minReads
     */
    private static List<StructuralVariant> createVariants(Set<SignatureLinkage> connections, SignatureList unalignedEnds, int minReads) {
        // Linkages are split by evidence. Self-mapped ones are keyed by their first index, so a
        // later linkage with the same index replaces an earlier one.
        List<StructuralVariant> variants = new LinkedList<StructuralVariant>();
        Map<Integer, SignatureLinkage> singleLinkages = new HashMap<Integer, SignatureLinkage>();
        Set<SignatureLinkage> closeLinkages = new HashSet<SignatureLinkage>();
        Set<SignatureLinkage> crossmapLinkages = new HashSet<SignatureLinkage>();

        for (SignatureLinkage linkage : connections) {
            // Any evidence kind other than the three handled ones throws, so a new kind has to be
            // added here.
            switch (linkage.getEvidence()) {
            case CROSS_MAP:
                crossmapLinkages.add(linkage);
                break;
            case CLOSE_BREAKPOINTS:
                closeLinkages.add(linkage);
                break;
            case SELF_MAPPED:
                singleLinkages.put(linkage.getIndex1(), linkage);
                break;
            default:
                throw new IllegalStateException("Unknown linkage evidence type");
            }
        }

        // Cross-mapped linkages are handled first. Each one removes every close linkage and
        // self-mapped entry that touches either of its indices, so those signatures are not
        // reported again.
        if (crossmapLinkages.size() > 0) {
            for (SignatureLinkage linkage : crossmapLinkages) {
                StructuralVariant v = VariantTools.createCrossMappedBreakpoint(
                        (SignatureUnalignedEnd) unalignedEnds.get(linkage.getIndex1()),
                        (SignatureUnalignedEnd) unalignedEnds.get(linkage.getIndex2()), linkage);
                removeCloseLinkage(linkage, closeLinkages);
                singleLinkages.remove(linkage.getIndex1());
                singleLinkages.remove(linkage.getIndex2());
                addVariantIfEnoughReads(variants, v, minReads);
            }
        }

        if (closeLinkages.size() > 0) {
            for (SignatureLinkage linkage : closeLinkages) {
                SignatureUnalignedEnd use1 = (SignatureUnalignedEnd) unalignedEnds.get(linkage.getIndex1());
                SignatureUnalignedEnd use2 = (SignatureUnalignedEnd) unalignedEnds.get(linkage.getIndex2());
                StructuralVariant variant = VariantTools.createCloseBreakpoint(use1, use2);
                // When no close-breakpoint variant can be built, each end that is self-mapped gets
                // a fresh self-mapped linkage, so it is still reported later as a single
                // signature.
                if (variant == null) {
                    if (use1.isSelfMapped()) {
                        singleLinkages.put(linkage.getIndex1(), SignatureLinkage.createSelfMapped(linkage.getIndex1()));
                    }
                    if (use2.isSelfMapped()) {
                        singleLinkages.put(linkage.getIndex2(), SignatureLinkage.createSelfMapped(linkage.getIndex2()));
                    }
                    continue;
                }
                addVariantIfEnoughReads(variants, variant, minReads);
                // A successful close breakpoint takes over both ends, so their self-mapped entries
                // are dropped.
                singleLinkages.remove(linkage.getIndex1());
                singleLinkages.remove(linkage.getIndex2());
            }
        }

        if (singleLinkages.size() > 0) {
            for (SignatureLinkage linkage : singleLinkages.values()) {
                SignatureUnalignedEnd use = (SignatureUnalignedEnd) unalignedEnds.get(linkage.getIndex1());
                List<StructuralVariant> options = VariantTools.createSelfMapped(use);
                // Exactly one option is expected from createSelfMapped; more than one throws, and
                // get(0) needs at least one.
                if (options.size() > 1) {
                  throw new IllegalArgumentException("Encountered guidance variant" + use);
                }
                addVariantIfEnoughReads(variants, options.get(0), minReads);
            }
        }
        return variants;
    }

    private static void addVariantIfEnoughReads(List<StructuralVariant> variants, StructuralVariant var,
            int minReads) {
        // Creators in VariantTools may yield null, and such variants are skipped. Otherwise the
        // read count must reach minReads: with minReads 3, a variant with 2 reads is dropped and
        // one with 3 is kept.
        if (var == null) {
            return;
        }
        if (var.getNumberOfReads() >= minReads) {
            variants.add(var);
        }
    }

    // Removes every close linkage that shares either index with the given linkage. Example: for a
    // cross-mapped linkage (4,9), a close linkage (9,12) is removed and (5,6) is kept.
    private static void removeCloseLinkage(SignatureLinkage linkage, Set<SignatureLinkage> closeLinkages) {
        if (closeLinkages.isEmpty()) {
            return;
        }
        Iterator<SignatureLinkage> it = closeLinkages.iterator();
        while (it.hasNext()) {
            SignatureLinkage close = it.next();
            if (close.getIndex1() == linkage.getIndex1() || close.getIndex2() == linkage.getIndex1()) {
                it.remove();
            } else if (close.getIndex1() == linkage.getIndex2() || close.getIndex2() == linkage.getIndex2()) {
                it.remove();
            }
        }
    }

}
