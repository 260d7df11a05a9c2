package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqFeatureIdStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Links transcripts to gene indexes by gene name or gene ID annotation. The strategy's link modes
 * decide which are tried.
 */
public class RnaSeqGeneIndexLookup {

    /**
     * The annotation on genes holding the ID that transcripts link to.
     */
    public static final String ANNOTATION_ON_GENE_FOR_TRANSCRIPT_LINKING = "ID";
    private final RnaSeqFeatureIdStrategy featureIdStrategy;
    private final  MapOfLists<String, Integer> geneNamesToIndex = MapOfLists.createEmpty();
    private final  MapOfLists<String, Integer> geneIdsToIndex = MapOfLists.createEmpty();

    private final List<GeneEntry> geneEntries = new ArrayList<>();

    /**
     * Creates the gene to index.
     *
     * @param featureIdStrategy The strategy to use for gene/transcript IDs
     */
    public RnaSeqGeneIndexLookup(RnaSeqFeatureIdStrategy featureIdStrategy) {
        this.featureIdStrategy = featureIdStrategy;
    }

    /**
     * Genes must be added with indexes 0, 1, 2... in order. The position in geneEntries then
     * equals the gene index.
     */
    public void addGene(int chromosomeIndex, Feature gene, int geneIndex) {
        String geneName = gene.getName();
        geneNamesToIndex.add(geneName, geneIndex);

        Object gff3Id = gene.getFirstAnnotation(ANNOTATION_ON_GENE_FOR_TRANSCRIPT_LINKING);
        // Only String ID annotations are indexed for linking.
        if (gff3Id != null && gff3Id instanceof String) {
            String gffID = (String) gff3Id;
            geneIdsToIndex.add(gffID, geneIndex);
        }

        if (geneIndex != geneEntries.size()) {
            throw new IllegalArgumentException("Unexpected geneIndex " + geneIndex + ", should be " + geneEntries.size());
        }

        Region region = gene.getRegion();
        geneEntries.add(new GeneEntry(chromosomeIndex, region));
    }

    public Map<String, List<Integer>> getGeneNamesToIndex() {
        return geneNamesToIndex.asMap();
    }

    /**
     * Returns null when no gene matches. A single candidate is returned without checking
     * chromosome or region.
     */
    public Integer getGeneIndex(int chromosomeIndex, Feature transcript) {
        List<Integer> geneIndices = getPossibleGeneIndices(transcript);

        if (geneIndices.isEmpty()) {
            return null;
        }
        if (geneIndices.size() == 1) {
            return geneIndices.get(0);
        }
        /**
         * Whenever the name does not provide an unambiguous match, it is necessary to test the transcript against the
         * gene.
         *
         * The transcript must be contained within a gene. The transcript must have the same chromosome as the gene index.
         * There can be several of these, but the first one found is used.
         */
        Region tr = transcript.getRegion();

        // Among several candidates, the first in list order on the same chromosome that contains
        // the transcript wins. For exact-match transcripts, the regions must be equal instead.
        for (int geneIndex : geneIndices) {
            GeneEntry geneEntry = geneEntries.get(geneIndex);

            if (chromosomeIndex == geneEntry.chromosomeIndex) {
                if (isRegionMustMatchExactly(transcript)) {
                    if (geneEntry.region.equals(tr)) {
                        return geneIndex;
                    }
                } else if (geneEntry.isContaining(tr)) {
                    return geneIndex;
                }
            }
        }
        return null;
    }

    private List<Integer> getPossibleGeneIndices(Feature transcript) {
        List<Integer> geneIndices = new ArrayList<>();

        List<RnaSeqFeatureIdStrategy.TranscriptToGeneLinkMode> linkModes = featureIdStrategy.getTranscriptToGeneLinkModes();
        // Modes are tried in the strategy's order. The first mode yielding any candidate decides,
        // and the rest are skipped.
        for (RnaSeqFeatureIdStrategy.TranscriptToGeneLinkMode linkMode : linkModes) {
            if (!geneIndices.isEmpty()) {
                // Stop searching as soon as something was found.
                break;
            }

            switch (linkMode) {
                case NAME:
                    String name = transcript.getName();
                    List<Integer> geneIndicesForName =  geneNamesToIndex.get(name);
                    if (geneIndicesForName != null) {
                        geneIndices.addAll(geneIndicesForName);
                    }
                    break;
                case ID_ON_TRANSCRIPT:
                    List<Integer> geneIndicesByTag = getPossibleGeneIndicesUsingParentTag(transcript);
                    geneIndices.addAll(geneIndicesByTag);
                    break;
            }
        }
        return geneIndices;
    }

    private List<Integer> getPossibleGeneIndicesUsingParentTag(Feature transcript) {
        Collection<String> geneIds = featureIdStrategy.getGeneIdsOnTranscript(transcript);

        if (geneIds.size() > 0) {
            List<Integer> geneIndices = new ArrayList<>();
            // Candidates from all IDs are combined and may repeat.
            for (String geneId :geneIds) {
                List<Integer>  indexesForGeneId = geneIdsToIndex.get(geneId);
                if (indexesForGeneId != null) {
                    geneIndices.addAll(indexesForGeneId);
                }
            }
            return geneIndices;
        }

        return Collections.emptyList();
    }

    /**
     * When considering the transcript belonging to a gene, this specifies if the transcript must match the genes exactly.
     *
     * @param transcript    the transcript
     * @return  false by default.
     */
    protected boolean isRegionMustMatchExactly(Feature transcript) {
        return false;
    }

    /**
     * Holds the chromosome index and the region of a gene.
     */
    private static class GeneEntry {
        /** The chromosome index of the gene. */
        private final int chromosomeIndex;
        /** The region containing the gene. */
        private final Region region;

        /**
         * The constructor.
         * @param chromosomeIndex   the chromosome index of the gene
         * @param region            the region the gene encompasses
         */
        public GeneEntry(int chromosomeIndex, Region region) {
            this.chromosomeIndex = chromosomeIndex;
            this.region = region;
        }
        
        /**
         * Determines if transcriptRegion falls within the region.
         * @param transcriptRegion the test transcriptRegion.
         * @return                 true if so.
         */
        boolean isContaining(Region transcriptRegion) {
            return RnaSeqRegionUtils.isContaining(region, transcriptRegion);
        }


    }
}
