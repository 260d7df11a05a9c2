/*
 * Decides whether an info provider prototype is hidden for a canvas, based on the alphabet type of
 * the editor model. When a prototype id is set, the filter applies to that provider only and never
 * excludes any other. A set requiredType takes precedence: the provider is excluded unless the
 * alphabet has that type. Otherwise excludedType is used, so at least one of the two must be
 * non-null. The static factories build the protein and RNA variants.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

public final class AlphabetInfoProviderGroupFilter implements InfoProviderGroupFilter {
    private final String prototypeId;
    private final String requiredType;
    private final String excludedType;


    public AlphabetInfoProviderGroupFilter(String prototypeId, String requiredType, String excludedType) {
        this.prototypeId = prototypeId;
        this.requiredType = requiredType;
        this.excludedType = excludedType;
    }


    public boolean excludeInfoProvider(InfoProvider prototype, SequenceTypeCanvasRendererContext canvasRendererContext) {
        // Providers with another id are left to other filters.
        if (prototypeId != null && !prototype.getId().equals(prototypeId)) {
            return false;
        }

        if (requiredType != null) {
            // For example, a "require protein" filter excludes its provider on a non-protein
            // alphabet.
            return !(requiredType.equals(canvasRendererContext.getEditorModel().getAlphabet().getType()));
        }
        else {
            // excludedType must be non-null on this path.
            return excludedType.equals(canvasRendererContext.getEditorModel().getAlphabet().getType());
        }
    }


    @Override
    public String toString() {
        return getClass().getSimpleName() + "["+prototypeId+", "+requiredType+", "+excludedType+"]";
    }


    public static AlphabetInfoProviderGroupFilter createExcludeProteinInstance() {
        return new AlphabetInfoProviderGroupFilter(null, null, AlphabetTools.PROTEINTYPE);
    }


    public static AlphabetInfoProviderGroupFilter createExcludeProteinInstance(InfoProvider prototype) {
        return new AlphabetInfoProviderGroupFilter(prototype.getId(), null, AlphabetTools.PROTEINTYPE);
    }

    public static AlphabetInfoProviderGroupFilter createRequireProteinInstance() {
        return new AlphabetInfoProviderGroupFilter(null, AlphabetTools.PROTEINTYPE, null);
    }

    public static AlphabetInfoProviderGroupFilter createRequireProteinInstance(InfoProvider prototype) {
        return new AlphabetInfoProviderGroupFilter(prototype.getId(), AlphabetTools.PROTEINTYPE, null);
    }

    public static AlphabetInfoProviderGroupFilter createRequireRnaInstance(InfoProvider prototype) {
        return new AlphabetInfoProviderGroupFilter(prototype.getId(), AlphabetTools.RNATYPE, null);
    }
}
