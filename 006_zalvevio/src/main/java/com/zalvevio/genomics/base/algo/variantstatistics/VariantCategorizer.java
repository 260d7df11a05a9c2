/*
 * Defines three ways to sort a variant into one of a fixed list of category strings: by alteration
 * type, by the "Non-synonymous" annotation, and by whether a "Splice effect" annotation is
 * present. getCategorizers keeps only those categorizers whose annotation the track carries. Each
 * constant supplies the categories, report identifier and caption for its section.
 * Constants.KEY_TO_ID maps every category string to its report table row.
 */
package com.zalvevio.genomics.base.algo.variantstatistics;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlterationType;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Used for categorizing variants into a finite set of classes based on the variants annotation and
 * sequence alteration type. Each class is assigned a unique identifier.
 */
enum VariantCategorizer {

    /**
     * A null annotation key makes hasAnnotation always pass, so this categorizer is kept for any
     * track with at least one variant.
     */
    TYPES(
            null,
            true,
            List.of(Constants.SNV, Constants.MNV, Constants.INSERTION, Constants.DELETION, Constants.REPLACEMENT),
            VariantTrackStatisticsReportIdentifiers.TYPES,
            "Variant types") {
        @Override
        public String categorize(Variant variant) {
            return variant.getSequenceAlteration().getType().getDisplayName();
        }
    },
    AA_CHANGES(
            "Non-synonymous",
            true,
            List.of(Constants.NOT_EXON, Constants.SYNONYMOUS, "Non-synonymous"),
            VariantTrackStatisticsReportIdentifiers.AA_CHANGES,
            "Amino acid changes") {
        @Override
        public String categorize(Variant variant) {
            // Only the first annotation value is read. Casting to Object makes String.valueOf turn
            // a null element into "null", which falls to the default branch and throws. A value of
            // "Yes" yields "Non-synonymous".
            String nonSynAnnot = String.valueOf((Object) variant.getAnnotation("Non-synonymous")[0]);
            switch (nonSynAnnot) {
                case "-":
                    return Constants.NOT_EXON;
                case "Yes":
                    return "Non-synonymous";
                case "No":
                    return Constants.SYNONYMOUS;
                default:
                    throw new IllegalStateException("Unknown nonsynonymous annotation: " + nonSynAnnot);

            }
        }
    },
    /**
     * Passing false means the track check succeeds as soon as any variant carries a splice
     * annotation.
     */
    SPLICE_SITE_EFFECTS(
            "Splice effect",
            false,
            List.of(Constants.SPLICE_DISRPUTION, Constants.NO_SPLICE_DISRPUTION),
            VariantTrackStatisticsReportIdentifiers.SPLICE_EFFECT,
            "Splice site effect") {
        @Override
        public String categorize(Variant variant) {
            Object[] annotation = variant.getAnnotation("Splice effect");
            // Any non-empty annotation counts as a disruption, whatever its content; a missing or
            // empty one yields the other category.
            if (annotation != null && annotation.length > 0) {
                return Constants.SPLICE_DISRPUTION;
            }
            return Constants.NO_SPLICE_DISRPUTION;
        }
    };

    private String annotationKey;

    /**
     * When true, hasAnnotation decides from the first variant it finds, taking the annotation on
     * that variant as standing for all variants.
     */
    private boolean isAnnotationOnAllVariants;

    private List<String> categories;

    private ReportElementIdentifier identifier;

    private String caption;

    VariantCategorizer(String annotationKey, boolean isAnnotationOnAllVariants, List<String> categories, ReportElementIdentifier identifier, String caption) {
        this.annotationKey = annotationKey;
        this.isAnnotationOnAllVariants = isAnnotationOnAllVariants;
        this.categories = categories;
        this.identifier = identifier;
        this.caption = caption;
    }

    /**
     * Must return one of getCategories(), because counters seed only those keys before
     * incrementing them.
     */
    public abstract String categorize(Variant variant);

    public String getAnnotationKey() {
        return annotationKey;
    }

    public boolean isAnnotationOnAllVariants() {
        return isAnnotationOnAllVariants;
    }

    public List<String> getCategories() {
        return categories;
    }

    public ReportElementIdentifier getIdentifier() {
        return identifier;
    }

    public String getCaption() {
        return caption;
    }

    public static List<VariantCategorizer> getCategorizers(VariantTrack track) {

        List<VariantCategorizer> categorizers = new ArrayList<>();

        // A null track yields an empty list rather than an exception.
        if (track == null)
            return categorizers;

        for (VariantCategorizer categorizer : values()) {
            // Constants are tested in declaration order, so the returned list keeps that order.
            if (categorizer.hasAnnotation(track))
                categorizers.add(categorizer);
        }

        return categorizers;
    }

    /**
     * Determines whether the passed counts map includes counts for this enumeration.
     *
     * @param counts the map between count category and corresponding counts.
     * @return true if the counts for this enum is included in the passed counts map; false otherwise.
     */
    public boolean isInCounts(Map<String, Long> counts) {
        // A single matching category is enough; the map need not hold all of them.
        for (String category : getCategories()) {
            if (counts.containsKey(category))
                return true;
        }
        return false;
    }

    public boolean hasAnnotation(VariantTrack track) {
        for (VariantTracklet tracklet : track.getTracklets()) {
            // Empty tracklets are skipped. If no tracklet has a variant, the result is false for
            // every categorizer, including TYPES.
            if (tracklet.getVariantCount() > 0) {
                TrackCursor<Variant> cursor = tracklet.getCursor();
                while (cursor.hasNext()) {
                    boolean hasAnnotation = hasAnnotation(cursor.next().get(), getAnnotationKey());

                    // For example, AA_CHANGES returns the answer for the very first variant, while
                    // SPLICE_SITE_EFFECTS keeps scanning until some variant carries the annotation
                    // or the track ends.
                    if (isAnnotationOnAllVariants())
                        return hasAnnotation;

                    if (hasAnnotation)
                        return true;
                }
            }
        }
        return false;
    }

    private static boolean hasAnnotation(Variant variant, String annotationKey) {

        if (annotationKey == null)
            return true;

        Object[] annotation = variant.getAnnotation(annotationKey);

        // An annotation counts as present only if it is non-null and has at least one value.
        return annotation != null && annotation.length > 0;
    }

    public static class Constants {

        public static final String INSERTION = SequenceAlterationType.INSERTION.getDisplayName();
        public static final String DELETION = SequenceAlterationType.DELETION.getDisplayName();
        public static final String SNV = SequenceAlterationType.SNV.getDisplayName();
        public static final String MNV = SequenceAlterationType.MNV.getDisplayName();
        public static final String REPLACEMENT = SequenceAlterationType.REPLACEMENT.getDisplayName();
        public static final String NOT_EXON = "Non-exonic";
        public static final String SYNONYMOUS = "Synonymous";
        public static final String SPLICE_DISRPUTION = "Possible splice site disruption";
        public static final String NO_SPLICE_DISRPUTION = "No splice site disruption";

        /**
         * Each row pairs a category string with its report row identifier; toMap requires all
         * these strings to be distinct.
         */
        public static final Map<String, ReportTableRowIdentifier> KEY_TO_ID = Stream.of(new Object[][]{
                {INSERTION, VariantTrackStatisticsReportIdentifiers.INSERTION},
                {DELETION, VariantTrackStatisticsReportIdentifiers.DELETION},
                {SNV, VariantTrackStatisticsReportIdentifiers.SNV},
                {MNV, VariantTrackStatisticsReportIdentifiers.MNV},
                {REPLACEMENT, VariantTrackStatisticsReportIdentifiers.REPLACEMENT},
                {NOT_EXON, VariantTrackStatisticsReportIdentifiers.NOT_EXON},
                {SYNONYMOUS, VariantTrackStatisticsReportIdentifiers.SYNONYMOUS},
                {"Non-synonymous", VariantTrackStatisticsReportIdentifiers.NON_SYNONYMOUS},
                {SPLICE_DISRPUTION, VariantTrackStatisticsReportIdentifiers.SPLICE_DISRUPTION},
                {NO_SPLICE_DISRPUTION, VariantTrackStatisticsReportIdentifiers.NO_SPLICE_DISRUPTION}
        }).collect(Collectors.toMap(data -> (String) data[0], data -> (ReportTableRowIdentifier) data[1]));


    }
}
