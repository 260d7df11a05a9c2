/*
 * Defines the circular-wrap option shared by the SAM/BAM export parameters, and decides when that
 * option is enabled for a given input. newCircularWrapUnmappedKey returns an unfinished builder,
 * so each caller still places the key in its own group and calls done(), as SamExporter's
 * parameter class does. isCircularWrapUnmappedKeyEnabled is the matching check that those
 * parameter classes consult from isKeyEnabled.
 */
package com.zalvevio.genomics.base.io.ngsexport.sam;

import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;

public class SamBamExporterParameterCommons {

    /**
     * The key is mandatory and defaults to true, so reads crossing the origin are exported as
     * unmapped unless the user unchecks it.
     */
    public static BooleanKeyBuilder newCircularWrapUnmappedKey(AlgoParametersInterpreter params) {
        return Keys.newBooleanKey(params, "circularWrapUnmapped")
                .withOptionKey("circular-unmapped")
                .labelled("Export reads spanning the origin of circular chromosomes as unmapped")
                .describedAs("If checked, reads spanning the origin of a circular reference sequence will be " +
                        "exported as unmapped reads. If unchecked, they will be exported as reads that will " +
                        "extend beyond the length of the reference.").mandatory().defaultsTo(true);
    }

    /**
     * Returns true as soon as one circular reference is found in any input; with no circular
     * reference, or with an empty input, it returns false.
     */
    public static boolean isCircularWrapUnmappedKeyEnabled(AlgoInputSelection input) {
        // While the input is still unknown the option stays enabled, since circularity cannot be
        // checked yet.
        if (!input.isInputKnown()) {
            return true;
        }
        for (ClcObject oneInput : input.getAllInput()) {
            if (oneInput instanceof AssemblySequenceClusterSource) {
                AssemblySequenceClusterSource assemblyCluster = (AssemblySequenceClusterSource) oneInput;
                for (AssemblySequenceCluster cluster : assemblyCluster.getClusters()) {
                    // Cluster sources show circularity as a main sequence that is not linear,
                    // whereas read mappings ask each chromosome directly.
                    if (!cluster.getMainSequence().isLinear()) {
                        return true;
                    }
                }
            } else if (oneInput instanceof ReadMappingObject) {
                ReadMapping readMapping = ((ReadMappingObject) oneInput).asSequenceMapping();
                for (int i = 0; i < readMapping.size(); i++) {
                    Chromosome chromosome = readMapping.getChromosome(i);
                    if (chromosome.isCircular()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
