package com.zalvevio.api.genomics.base.transcript;

import com.zalvevio.api.clc.algorithms.variation.PrioritizedTranscriptTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * Utility class that captures some information about gene transcripts; priority, RefSeq and Ensembl status.
 *
 */
public class TranscriptQualityState {

    static final String PROTEIN_CODING = "protein_coding";

    static final String TRANSCRIPT_SUPPORT_LEVEL = "transcript_support_level";

    private final Feature feature;
    private final Number priority;
    private final RefSeqQuality refSeqQuality;
    private final boolean ensemblProteinCoding;
    private final Integer ensemblTranscriptSupportLevel;

    /**
     * All derived fields are computed once here. Later changes to the feature's name or
     * annotations are not reflected in this state.
     */
    public TranscriptQualityState(Feature feature) {
        this.feature = feature;
        priority = PrioritizedTranscriptTools.getPriority(feature);
        refSeqQuality = tryGetQualityAssumingRefSeq(feature);
        ensemblProteinCoding = determineEnsemblProteinCoding(feature);
        ensemblTranscriptSupportLevel = tryGetEnsemblTranscriptSupportLevel(feature);
    }

    public Feature getFeature() {
        return feature;
    }

    Number getPriority() {
        return priority;
    }

    RefSeqQuality getRefSeqQuality() {
        return refSeqQuality;
    }

    boolean isEnsemblProteinCoding() {
        return ensemblProteinCoding;
    }

    Integer getEnsemblTranscriptSupportLevel() {
        return ensemblTranscriptSupportLevel;
    }

    @Override
    public String toString() {
        return feature.toString();
    }





    /**
     * Tries to find the transcripts RefSeq quality from the prefix of its name. It makes no effort to validate RefSeq ID format.
     *
     * @param f transcript to find quality for
     * @return null if the name has no known RefSeq prefix
     */
    private static RefSeqQuality tryGetQualityAssumingRefSeq(Feature f) {
        String name = f.getName();

        // Only the case-sensitive prefix is checked, so "NM_" gives HIGH, "nm_" gives null, and
        // any name without one of these six prefixes gives null. The comparator ranks null after
        // LOW.
        if (name.startsWith("NM_") || name.startsWith("NR_") || name.startsWith("NP_")) {
            return RefSeqQuality.HIGH;
        }
        if (name.startsWith("XM_") || name.startsWith("XR_") || name.startsWith("XP_")) {
            return RefSeqQuality.LOW;
        }

        return null;
    }

    private static boolean determineEnsemblProteinCoding(Feature f) {
        Object biotypeValue = f.getFirstAnnotation("transcript_biotype");

        if (biotypeValue == null) {
            return false;
        }

        // The annotation value must equal this exact String. A value of any other type never
        // matches.
        return PROTEIN_CODING.equals(biotypeValue);
    }

    /**
     * @return the number before the first space in the first transcript support level annotation, or null if there is no such annotation or it does not start with a number.
     */
    private static Integer tryGetEnsemblTranscriptSupportLevel(Feature f) {
        Object supportLevelValue = f.getFirstAnnotation(TRANSCRIPT_SUPPORT_LEVEL);

        if (supportLevelValue == null) {
            return null;
        }

        String s = supportLevelValue.toString();
        // "1 (assigned to previous version 5)" gives 1, and a value without a space is parsed
        // whole. "NA" or any other non-integer text gives null.
        String beforeSpace = StringUtils.substringBefore(s, " ");
        try {
            int i = Integer.parseInt(beforeSpace);
            return i;
        } catch (NumberFormatException e) {
            return null;
        }

    }


    public static TranscriptQualityState of(Feature f) {
        return new TranscriptQualityState(f);
    }

    public static List<TranscriptQualityState> fromFeatures(Collection<? extends Feature> fs) {
        // The output keeps the input's iteration order, one state per feature.
        List<TranscriptQualityState> result = new ArrayList<TranscriptQualityState>(fs.size());

        for (Feature feature : fs) {
            result.add(of(feature));
        }

        return result;
    }

    public static List<Feature> toFeatures(Collection<? extends TranscriptQualityState> tqss) {
        List<Feature> result = new ArrayList<Feature>(tqss.size());

        for (TranscriptQualityState transcriptQualityState : tqss) {
            result.add(transcriptQualityState.getFeature());
        }

        return result;
    }


    /**
     * HIGH must stay declared before LOW. doCompareLowIsGood uses the enum's natural order, so
     * reordering these constants would make low-quality RefSeq IDs preferred.
     */
    enum RefSeqQuality {
        HIGH,
        LOW;
    }
}
