package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.algo.structuralvariation.signature.SignatureUnalignedEnd;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.StructuralVariantFeatureTypes;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class that can take a list of sets of SignatureLinkage and convert them into the relevant Variants.
 */
public final class SignaturesToVariantsConverter {

    /**
     * Each set of linkages is turned into variants on its own, and the results of all sets go into
     * one list. Variants with fewer than minReads reads are dropped.
     */
    public static VariantList createVariants (List<Set<SignatureLinkage>> linkages, SignatureList signatures, int minReads, Activity activity) throws InterruptedException {
        VariantList.Builder builder = VariantList.createBuilder();
        activity.setCurrentActivity("Create variants");
        try {
            for (Set<SignatureLinkage> complex : linkages) {
                // First step, going through the pair-wise linkages to find the simple patterns.
                List<StructuralVariant> variants = createVariants(complex, signatures, minReads);
                // Second step, handle the complicated cross-linkages and merge it all together to a variant.
                List<StructuralVariant> mergedvariants = mergeVariants(variants, complex);
                for (StructuralVariant variant : mergedvariants) {
                    builder.consume(variant);
                }
                activity.checkStop();
                activity.setProgress(1.0/linkages.size());
            }
            // The builder is cleaned up in the finally block, whether finish returns or checkStop
            // throws InterruptedException.
            return builder.finish(NullActivity.INSTANCE);
        } finally {
            if (builder != null) {
                builder.cleanup();
            }
        }
    }


    /**
     * Merges multiple variants into a final one, or keeps it as is.
     * In the first case, the method returns a new list with the merged variant.
     * In the latter, it just returns the list.
     * @param variants The variants created for the complex.
     * @param complex A set of the SignatureLinkages.
     * @return A list of the considered variants.
     */
    private static List<StructuralVariant> mergeVariants (List<StructuralVariant> variants, Set<SignatureLinkage> complex) {
        // With zero or one variant there is nothing to merge.
        if (variants.size() < 2) return variants;

        mergeOverlapping(variants);
        // Merge the cross mapped variants together.
        mergeCrossMapped(variants);
        // Merging may have left only one variant, which is returned as it is.
        if (variants.size() < 2) return variants;

        // If a cross mapped variant is present, return the first one alone.
        int crossMapped = 0;
        for (StructuralVariant variant : variants) {
            if (variant.getVariantType().isCrossmapped()) crossMapped++;
        }
        if (crossMapped > 0) {
            for (StructuralVariant v : variants) {
                if (v.getVariantType().isCrossmapped()) return CreateList.of(v);
            }
        }

        // Otherwise create a single complex variant that can't be resolved.
        return CreateList.of(VariantTools.createComplexCantResolveSequence(variants, complex));
    }


    /**
     * Merges the overlapping variants of the same type. Variants with the crossmapped evidence are handled
     * by a separate method (mergeCrossMapped).
     *
     * Changes the order of variants.
     */
    private static void mergeOverlapping (List<StructuralVariant> variants) {
        // Group the variants by type.
        Map<StructuralVariantFeatureTypes, List<StructuralVariant>> sameTypes = CreateMap.of();
        // Becomes true only when some type has at least two variants. Without that, nothing can
        // merge and the list is left unchanged.
        boolean foundSameTypes = false;
        for (StructuralVariant v : variants) {
            if (v.getVariantType().isCrossmapped()) {
                continue;
            }
            List<StructuralVariant> list = sameTypes.get(v.getVariantType());
            if (list == null) {
                sameTypes.put(v.getVariantType(), CreateList.of(v));
            } else {
                list.add(v);
                foundSameTypes = true;
            }
        }

        if (! foundSameTypes) return;
        boolean isMerged = false;
        for (List<StructuralVariant> variantSameType : sameTypes.values()) {
            if (variantSameType.size() == 1) continue;
            // Each variant is merged into the first entry of merged that intersects its region. A
            // variant that intersects none starts a new entry.
            Collections.sort(variantSameType);
            List<StructuralVariant> merged = CreateList.of();

            for (int i = 0; i < variantSameType.size(); i++) {
                // Now have a sorted list of variants. Go through and try to match all the items:
                boolean noOverlapFound = true;
                for (int j = 0; j < merged.size() && noOverlapFound; j++) {
                    if (variantSameType.get(i).getRegion().isIntersecting(merged.get(j).getRegion())) {
                        merged.set(j, VariantTools.createMerged(variantSameType.get(i), merged.get(j)));
                        noOverlapFound = false;
                        isMerged = true;
                    }
                }
                if (noOverlapFound) {
                    merged.add(variantSameType.get(i));
                }
            }
            // A group is only replaced when merging reduced its size.
            if (variantSameType.size() != merged.size()) {
                sameTypes.put(variantSameType.get(0).getVariantType(), merged);
            }
        }

        if (! isMerged) return;
        variants.clear();
        for (List<StructuralVariant> variantSameType : sameTypes.values()) {
            variants.addAll(variantSameType);
        }

        Collections.sort(variants);
    }


    /**
     * Attaches cross mapped variants together.
     * @param variants The variants created and that needs to be merged if more than one cross mapped is present.
     */
    private static void mergeCrossMapped (List<StructuralVariant> variants) {
        // Created only when needed, so a list without cross mapped variants returns at once.
        List<StructuralVariant> crossMapped = null;
        for (StructuralVariant v : variants) {
            if (v.getVariantType().isCrossmapped()) {
                if (crossMapped == null) {
                    crossMapped = CreateList.of();
                }
                crossMapped.add(v);
            }
        }
        if (crossMapped == null) return;

        List<StructuralVariant> rest = CreateList.of();

        for (StructuralVariant v : variants) {
            if (! v.getVariantType().isCrossmapped()) {
                rest.add(v);
            }
        }

        // Several cross mapped variants are combined into one complex variant with many
        // breakpoints.
        if (crossMapped.size() == 1) {
            rest.add(crossMapped.get(0));
        } else if (crossMapped.size() > 1) {
            rest.add(VariantTools.createComplexManyBreakpoints(crossMapped));
        }

        Collections.sort(rest);

        variants.clear();
        variants.addAll(rest);
    }


    /**
     * For the given complex, will pick out the variants for the complex.
     * @param complex The complex of SignatureLinkage elements describing the connection.
     * @param source The source list - this will be the base signature list, which connections in the complex refers to.
     * @param minReads The minimum count of reads supporting.
     */
    private static List<StructuralVariant> createVariants (Set<SignatureLinkage> complex, SignatureList source, int minReads) {
        // Self mapped linkages are keyed by their first index, so each signature has at most one.
        // Any unknown evidence type throws.
        List<StructuralVariant> result = new LinkedList<>();
        Map<Integer, SignatureLinkage> selfmapped = new HashMap<>();
        Set<SignatureLinkage> closelinked = new HashSet<>();
        Set<SignatureLinkage> crossmapped = new HashSet<>();

        for (SignatureLinkage linkage : complex) {
            switch (linkage.getEvidence()) {
                case CLOSE_BREAKPOINTS:
                    closelinked.add(linkage);
                    break;
                case CROSS_MAP:
                    crossmapped.add(linkage);
                    break;
                case SELF_MAPPED:
                    selfmapped.put(linkage.getIndex1(), linkage);
                    break;
                default:
                    throw new IllegalStateException("Unknown linkage evidence type");
            }
        }

        // Cross mapped linkages are handled first. Any close linkage or self mapped entry touching
        // either of their signatures is removed, so those signatures are not reported again.
        if (crossmapped.size() > 0) {
            for (SignatureLinkage linkage : crossmapped) {
                SignatureUnalignedEnd breakpoint1 = (SignatureUnalignedEnd)source.get(linkage.getIndex1());
                SignatureUnalignedEnd breakpoint2 = (SignatureUnalignedEnd)source.get(linkage.getIndex2());

                StructuralVariant var = VariantTools.createCrossMappedBreakpoint(breakpoint1, breakpoint2, linkage);
                // Make sure no close linkage and no self mapped linkage remains for these signatures:
                removeCloseLinkage(linkage, closelinked);
                selfmapped.remove(linkage.getIndex1());
                selfmapped.remove(linkage.getIndex2());
                addVariantIfEnoughReads(result, var, minReads);
            }
        }

        if (closelinked.size() > 0) {
            for (SignatureLinkage linkage : closelinked) {
                SignatureUnalignedEnd breakpoint1 = (SignatureUnalignedEnd)source.get(linkage.getIndex1());
                SignatureUnalignedEnd breakpoint2 = (SignatureUnalignedEnd)source.get(linkage.getIndex2());
                StructuralVariant variant = VariantTools.createCloseBreakpoint(breakpoint1, breakpoint2);
                // Self mapped breakpoints are added back as self mapped linkages, so they are
                // still reported on their own.
                if (variant == null) {
                    // No close breakpoint variant; fall back to the self mapped signatures.
                    if (breakpoint1.isSelfMapped()) {
                        selfmapped.put(linkage.getIndex1(), SignatureLinkage.createSelfMapped(linkage.getIndex1()));
                    }
                    if (breakpoint2.isSelfMapped()) {
                        selfmapped.put(linkage.getIndex2(), SignatureLinkage.createSelfMapped(linkage.getIndex2()));
                    }
                } else {
                    addVariantIfEnoughReads(result, variant, minReads);
                    // Only the remainders should count
                    selfmapped.remove(linkage.getIndex1());
                    selfmapped.remove(linkage.getIndex2());
                }
            }
        }

        if (selfmapped.size() > 0) {
            for (SignatureLinkage linkage : selfmapped.values()) {
                SignatureUnalignedEnd breakpoint1 = (SignatureUnalignedEnd)source.get(linkage.getIndex1());
                List<StructuralVariant> variants = VariantTools.createSelfMapped(breakpoint1);
                // Exactly one self mapped variant is expected per signature. More than one throws.
                if (variants.size() > 1)
                    throw new IllegalArgumentException("Encountered guidance variant" + breakpoint1);
                addVariantIfEnoughReads(result, variants.get(0), minReads);
            }
        }

        return result;
    }


    private static void addVariantIfEnoughReads (List<StructuralVariant> result, StructuralVariant var, int minReads) {
        // A null variant is skipped. A read count equal to minReads is enough.
        if (var != null && var.getNumberOfReads() >= minReads) {
            result.add(var);
        }
    }


    private static void removeCloseLinkage (SignatureLinkage crossmapped, Set<SignatureLinkage> close) {
        if (close.isEmpty()) return;
        for (Iterator<SignatureLinkage> it = close.iterator(); it.hasNext();) {
            SignatureLinkage sl = it.next();
            // A close linkage is removed if either of its indexes equals either index of the cross
            // mapped linkage, in any position.
            if (sl.getIndex1() == crossmapped.getIndex1() ||
                sl.getIndex2() == crossmapped.getIndex1() ||
                sl.getIndex1() == crossmapped.getIndex2() ||
                sl.getIndex2() == crossmapped.getIndex2()) {
                it.remove();
            }
        }
    }
}
