/*
 * Reads and creates expression features. Expression values are looked up under a current
 * annotation key, falling back to an older one. An enum names and describes the columns of
 * expression output, and its labels are also gathered into a description map.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.HashMap;

/**
 * Helper methods and constants for accessing expression values of features
 */
public class ExpressionFeature {

    /**
     * Feature type given to features made by createFeature.
     */
    public static final String FEATURE_TYPE = "Expression";
    /**
     * Current annotation key that extractExpressionValue reads first.
     */
    public static final String EXPRESSION_VALUE_KEY = "Expression values";
    /**
     * Older annotation key, read only when the current key has no value.
     */
    public static final String EXPRESSION_VALUE_KEY_OLD = "VAL";

    /**
     * getName returns the display label, which differs from the constant's Enum.name(); for
     * example RELATIVE_RPKM.getName() is "Relative RPKM".
     */
    public enum ExpressionFeatureColumns implements Named, Described {

        RPKM("RPKM", "Reads Per Kilobase of exon model per Million mapped reads"),
        TPM("TPM", "Transcripts Per Million"),
        RELATIVE_RPKM("Relative RPKM", "The RPKM for the transcript divided by the maximum of the RPKM values among all "
                + "transcripts of the same gene"),
        TRANSCRIPTS_ANNOTATED("Transcripts annotated", "The number of transcripts annotated for the gene"),
        DETECTED_TRANSCRIPTS("Uniquely identified transcripts", "The number of transcripts with at least one mapped read that matches only that transcript and no others"),
        GENE_NAME("Gene name", "Gene name"),
        GENE_LENGTH("Gene length", "Gene length"),
        UNIQUE_GENE_READS("Unique gene reads", "The number of mapped reads that match only the gene or its transcripts"),
        TOTAL_GENE_READS("Total gene reads", "The total number of reads mapped to a gene or its transcripts"),
        RATIO_UNIQUE_TOTAL_TRANSCRIPT("Ratio of unique to total (transcript reads)", "The value of the \"Unique transcript reads\" field divided by the value of the \"Total transcript reads\" field"),
        UNIQUE_TRANSCRIPT_READS("Unique transcript reads", "The number of reads in the gene mapping that match only this transcript"),
        TOTAL_TRANSCRIPT_READS("Total transcript reads", "The total number of reads assigned to the transcript"),
        UNIQUE_EXON_READS("Unique exon reads", "The number of reads that match only this gene and map to an exon or exon-exon junction"),
        TOTAL_EXON_READS("Total exon reads", "The total number of reads assigned to an exon or exon-exon junction of this gene"),
        RATIO_UNIQUE_TOTAL_EXON("Ratio of unique to total (exon reads)", "The value of the \"Unique exon reads\" field divided by the value of the \"Total exon reads\" field"),
        UNIQUE_EXON_EXON_READS("Unique exon-exon reads", "The number of reads that match only this gene and which map across an exon-exon junction"),
        TOTAL_EXON_EXON_READS("Total exon-exon reads", "The total number of reads mapped across an exon-exon junction of the gene"),
        UNIQUE_INTRON_EXON_READS("Unique intron-exon reads", "The number of reads that match only this gene and which map across an intron-exon junction"),
        TOTAL_INTRON_EXON_READS("Total intron-exon reads", "The total number of reads mapped across an intron-exon junction of the gene"),
        UNIQUE_INTRON_READS("Unique intron reads", "The number of reads that match only this gene and which map to an intron"),
        TOTAL_INTRON_READS("Total intron reads", "The total number of reads that map to an intron of the gene"),
        RATIO_INTRON_TOTAL_GENE("Ratio of intron to total gene reads", "The value of the \"Total intron reads\" field divided by the value in the \"Total gene reads\" field"),
        EXONS("Exons", "Number of exons of the gene"),
        TRANSCRIPT_LENGTH("Transcript length", "Total length of the transcript");

        private final String name;

        private final String description;

        ExpressionFeatureColumns(String name, String description) {
            this.name = name;
            this.description = description;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

    }

    /**
     * Keyed by display label, not constant name, so look up "Relative RPKM" rather than
     * "RELATIVE_RPKM"; filled once from every enum constant when the class loads.
     */
    public static final HashMap<String, String> DESCRIPTION = new HashMap<>();

    static {
        // Every label is distinct, so the map ends up with one entry per constant, 24 in all.
        for (ExpressionFeatureColumns e : ExpressionFeatureColumns.values()) {
            DESCRIPTION.put(e.getName(), e.getDescription());
        }
    }

    /**
     * Returns expression value of {@link Feature}
     *
     * @param f the feature
     * @return expression value or {@code Double.NaN} if no expression value is annotated to the feature.
     */
    public static double extractExpressionValue(Feature f) {
        Object val = f.getFirstAnnotation(EXPRESSION_VALUE_KEY);
        if (val == null) {
            // A value under the current key wins; the old key is consulted only when the current
            // one gives null.
            val = f.getFirstAnnotation(EXPRESSION_VALUE_KEY_OLD);
        }
        // Numbers of any boxed type are widened to double; for example an Integer 3 gives 3.0.
        if (val instanceof Number) {
            return ((Number) val).doubleValue();
        }
        if (val instanceof String) {
            try {
                // Text such as "12.5" is parsed to 12.5.
                return Double.parseDouble((String)val);
            } catch (NumberFormatException e) {
                // Unparsable text such as "n/a" gives NaN, the same result as a missing value,
                // instead of throwing.
                return Double.NaN;
            }
        }
        // Any other type, and a missing annotation, also gives NaN.
        return Double.NaN;
    }

    /**
     * Returns a new feature representing the gene expression
     * @param gene expression gene
     * @return expression feature
     */
    public static Feature createFeature(Feature gene) {
        // Only the gene's name and region are passed, with the type set to FEATURE_TYPE.
        return new Feature(gene.getName(), gene.getRegion(), FEATURE_TYPE);
    }
    
}
