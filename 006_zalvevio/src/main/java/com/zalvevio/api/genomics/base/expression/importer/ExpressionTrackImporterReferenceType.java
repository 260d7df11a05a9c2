package com.zalvevio.api.genomics.base.expression.importer;

import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;

/**
 * The type of data in the reference sequence space of an expression import job. Matching and import is done for one of
 * these three types.
 *
 */
public enum ExpressionTrackImporterReferenceType implements Named, Described {
    /**
     * Genes with accompanying transcripts. An import is done against features annotated as genes. Transcripts on those
     * genes are used for estimating the lengths of the genes.
     */
    GENES_AND_TRANSCRIPTS(
            "Genes with accompanying transcripts",
            "Match imported data against genes. The transcripts are used to get the exon lengths for computing RPKM and TPM."
    ),
    /**
     * Genes. An import is done against genes. RPKM and TPM will be based on gene lengths.
     */
    GENES_ONLY(
            "Genes",
            "Match imported data against genes. RPKM and TPM will be based on gene lengths."
    ),
    /**
     * Transcripts. An import is done against transcript features directly, no attempt to collapse into genes is made.
     */
    TRANSCRIPTS_ONLY(
            "Transcripts",
            "Match imported data against transcripts"
    );

    /**
     * Display label returned by getName(); it is separate from Enum.name(), so code that stores or
     * looks up the constant by its name should use name() or valueOf, not this label.
     */
    private final String name;

    private final String description;

    private ExpressionTrackImporterReferenceType(
        String name,
        String description
    ) {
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

    /**
     * Returns the same constant on every call. Changing it changes which reference type callers
     * that do not choose one will use.
     */
    public static ExpressionTrackImporterReferenceType getDefault() {
        return ExpressionTrackImporterReferenceType.GENES_AND_TRANSCRIPTS;
    }
}
