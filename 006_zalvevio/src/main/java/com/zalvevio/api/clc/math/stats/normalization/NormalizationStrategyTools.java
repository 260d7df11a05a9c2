package com.zalvevio.api.clc.math.stats.normalization;

import com.zalvevio.api.base.util.MathArrayTools;
import com.zalvevio.api.clc.math.stats.glm.Responses;
import com.zalvevio.api.clc.math.stats.glm.TagSpecificInfoContainer;

import java.util.List;
import java.util.stream.Collectors;

public abstract class NormalizationStrategyTools {

    /**
     * Converts a list of gene lists into a list of Responses arrays for easier calculations.
     * 
     * @param geneLists
     *            list with one gene list per test.
     * @return list for easier internal access.
     */
    static List<Responses> getResponses(List<TagSpecificInfoContainer> geneLists) {
        return geneLists.stream().map(x -> x.getResponses()).collect(Collectors.toList());
    }

    /**
     * Extracts the absolute expression for each of the tags in the list
     * 
     * @param tagResults
     * @return array of length number of samples. Inner arrays are of length number of tags
     */
    static double[][] extractCountsTable(List<Responses> tagResults) {
        int nGenes = tagResults.size();
        // The sample count comes from the first entry, so the list must not be empty and every
        // entry should have that many values.
        int nSamples = tagResults.get(0).getValues().length;
        double[][] countsTable = new double[nGenes][nSamples];
        // Rows become the Responses value arrays themselves, replacing the preallocated ones.
        for (int gene = 0; gene < nGenes; gene++) {
            //inner arrays are genes. 
            countsTable[gene] = tagResults.get(gene).getValues();
        }
        // Transposing gives the [sample][gene] layout the normalization code expects.
        return MathArrayTools.transpose(countsTable);
    }

    /**
     * Returns one array per sample. Each array contains counts, one value per gene.
     */
    public static double[][] extractCounts(List<TagSpecificInfoContainer> geneListContainers) {
        // Result is indexed [sample][gene].
        return extractCountsTable(getResponses(geneListContainers));
    }

}
