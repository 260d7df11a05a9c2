/*
 * Hides one info provider for BLAST results whose program name ends with a given suffix. The
 * filter excludes only for BLAST canvas contexts and the one prototype id it was built with; for
 * every other provider or context it returns false.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.info;

import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroupFilter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.BlastCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.BlastEditorModel;

public final class BlastProgramInfoProviderGroupFilter implements InfoProviderGroupFilter {

    private final String prototypeId;
    private final String blastProgramSuffix;

    private BlastProgramInfoProviderGroupFilter(String prototypeId, String blastProgramSuffix) {
        this.prototypeId = prototypeId;
        this.blastProgramSuffix = blastProgramSuffix;
    }

    @Override
    public boolean excludeInfoProvider(InfoProvider prototype, SequenceTypeCanvasRendererContext canvasRendererContext) {
        // The context type is tested first because the casts below depend on it.
        if (!(canvasRendererContext instanceof BlastCanvasRendererContext))
            return false;
        if (!prototype.getId().equals(prototypeId))
            return false;
        // Expects a BLAST context's editor model to be a BlastEditorModel whose cluster is a
        // BlastOutput.
        BlastOutput blastOutput = (BlastOutput) ((BlastEditorModel) ((BlastCanvasRendererContext)canvasRendererContext).getEditorModel()).getCluster();
        // This is a suffix test, so with "blastx" a program named "tblastx" also matches.
        return blastOutput.getProgram().endsWith(blastProgramSuffix);
    }

    @Override
    public String toString() {
        return "BlastxInfoProviderGroupFilter[" + prototypeId + ", " + blastProgramSuffix + "]";
    }

    /**
     * Stores only the prototype's id, so any provider with the same id is excluded for output
     * whose program ends in "blastx".
     */
    public static BlastProgramInfoProviderGroupFilter createBlastxInstance(InfoProvider prototype) {
        return new BlastProgramInfoProviderGroupFilter(prototype.getId(), "blastx");
    }

}
