/*
 * Named bundles of MethylationContext values that are detected together, each with a display label
 * and a description served through Named and Described.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;

public enum MethylationPreset implements Named, Described {

    /**
     * Every preset except EXHAUSTIVE lists ANY last, after its specific contexts.
     */
    STANDARD_LITE("Standard: CpG only", "Detects 5-methylated cytosines in CpG contexts only.",
            MethylationContext.CG, MethylationContext.ANY),
    STANDARD_FULL("Standard: CpG, CHG & CHH", "Detects 5-methylated cytosines in CpG, CHG and CHH contexts).",
            MethylationContext.CG, MethylationContext.CHG, MethylationContext.CHH, MethylationContext.ANY),
    NOME_LITE("NOMe-seq: GCH & HCG", "Detects enzymatic (GCH) and endogenous methylation (HCG).",
            MethylationContext.GCH, MethylationContext.HCG, MethylationContext.ANY),
    NOME_FULL("NOMe-seq: GCH, HCG & GCG", "Detects enzymatic (GCH), endogenous (HCG) and ambiguous (GCG) methylation.",
            MethylationContext.GCH, MethylationContext.HCG, MethylationContext.GCG, MethylationContext.ANY),
    EXHAUSTIVE("Exhaustive (context independent)", "Detects 5-methylated cytosines irrespective of their surroundings.",
            MethylationContext.EXHAUSTIVE);

    private final String label;
    private final String description;
    private final MethylationContext[] contexts;

    MethylationPreset(String label, String description, MethylationContext... contexts) {
        this.label = label;
        this.description = description;
        // The varargs array is kept as passed; only getContexts guards it.
        this.contexts = contexts;
    }

    @Override public String getName() {
        return label;
    }

    @Override public String getDescription() {
        return description;
    }

    public MethylationContext[] getContexts() {
        // Returns a copy, so callers cannot change the array that the enum constant shares.
        return contexts.clone();
    }
}
