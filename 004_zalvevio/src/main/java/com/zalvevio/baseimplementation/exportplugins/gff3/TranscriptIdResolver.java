/*
 * Resolves IDs and parent links for features described by gene_id and transcript_id annotations
 * instead of ID and Parent. Genes take their ID from gene_id, and features typed transcript take
 * theirs from transcript_id. mRNA and transcript features point to their gene through gene_id,
 * while CDS, exon and UTR parts point to their transcript through transcript_id. Type matching
 * ignores letter case throughout.
 */
package com.zalvevio.baseimplementation.exportplugins.gff3;

import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

final class TranscriptIdResolver extends IdResolver {

    /**
     * Stored in lower case so getParentIds can compare against the lower-cased feature type, which
     * makes the match case-insensitive.
     */
    private static final Set<String> transcriptPartTypes =
            CreateSet.of(FeatureTypes.CDS, FeatureTypes.EXON, "Five_prime_utr", "Three_prime_utr", FeatureTypes.UTR3, FeatureTypes.UTR5)
            .stream()
            .map(s -> s.toLowerCase())
            .collect(Collectors.toSet());

    private static final Set<String> transcriptTypes =
            CreateSet.of(FeatureTypes.MRNA, "transcript")
            .stream()
            .map(s -> s.toLowerCase())
            .collect(Collectors.toSet());

    private static final Set<String> reservedAttributes = Collections.unmodifiableSet(CreateSet.of("transcript_id", "gene_id", "ID", "type", "score", "source"));

    public TranscriptIdResolver() { }

    @Override
    String getId(Feature feature) {
        // Only genes and features typed "transcript", in any case, get an ID here. An mRNA feature
        // gets the empty string, although it still gets a parent from getParentIds.
        if (feature.getType().equalsIgnoreCase(FeatureTypes.GENE))
            return getSingleAnnotation(feature, "gene_id");
        else if (feature.getType().equalsIgnoreCase("transcript"))
            return getSingleAnnotation(feature, "transcript_id");
        else
            return "";
    }

    private String getSingleAnnotation(Feature feature, String annotation) {
        // Each value is cast to String, so a non-string annotation value throws
        // ClassCastException. With several values a MULTIPLE_IDS problem is reported and the first
        // value is used.
        List<String> ids = Arrays.stream(feature.getAnnotation(annotation))
                .map(o -> (String) o)
                .collect(Collectors.toList());
        if (ids.size() > 1)
            reportProblem(ProblemType.MULTIPLE_IDS, "More than one ID found for feature "
                    + feature.getName() + ". Discarding all but the first.");
        if (ids.isEmpty())
            return "";
        return ids.get(0);
    }

    @Override
    Set<String> getReservedAttributes() {
        return reservedAttributes;
    }

    @Override
    List<String> getParentIds(Feature feature) {
        if (transcriptTypes.contains(feature.getType().toLowerCase())) {
            return Arrays.stream(feature.getAnnotation("gene_id")).map(o -> (String) o).collect(Collectors.toList());
        } else if (transcriptPartTypes.contains(feature.getType().toLowerCase())) {
            return Arrays.stream(feature.getAnnotation("transcript_id")).map(o -> (String) o).collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

}
