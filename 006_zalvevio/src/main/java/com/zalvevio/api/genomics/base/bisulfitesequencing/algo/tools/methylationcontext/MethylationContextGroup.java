/*
 * Bundles MethylationContext values into named presets, each with its own display name and
 * description. Every group except EXHAUSTIVE lists its specific contexts followed by
 * MethylationContext.ANY, while EXHAUSTIVE holds only MethylationContext.EXHAUSTIVE. The
 * constructor stores the varargs array as it is, and getMethylationContexts hands out copies, so
 * the array inside each constant stays fixed for the life of the program.
 */
package com.zalvevio.api.genomics.base.bisulfitesequencing.algo.tools.methylationcontext;

import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;

public enum MethylationContextGroup implements Named, Described
{
    /**
     * The order of the context arguments is the order getMethylationContexts returns; for example
     * STANDARD_FULL yields CG, CHG, CHH, ANY.
     */
    STANDARD_LITE("Standard: CpG only", "Detects 5-methylated cytosines in CpG contexts only.", MethylationContext.CG, MethylationContext.ANY),
    STANDARD_FULL("Standard: CpG, CHG & CHH", "Detects 5-methylated cytosines in CpG, CHG and CHH contexts).", MethylationContext.CG, MethylationContext.CHG, MethylationContext.CHH, MethylationContext.ANY),
    NOME_LITE("NOMe-seq: GCH & HCG", "Detects enzymatic (GCH) and endogenous methylation (HCG).", MethylationContext.GCH, MethylationContext.HCG, MethylationContext.ANY),
    NOME_FULL("NOMe-seq: GCH, HCG & GCG", "Detects enzymatic (GCH), endogenous (HCG) and ambiguous (GCG) methylation.", MethylationContext.GCH, MethylationContext.HCG, MethylationContext.GCG, MethylationContext.ANY),
    EXHAUSTIVE("Exhaustive (context independent)", "Detects 5-methylated cytosines irrespective of their surroundings.", MethylationContext.EXHAUSTIVE);

    private final String name;
    private final String description;
    private final MethylationContext[] methylationContexts;

    private MethylationContextGroup(String name, String description, MethylationContext... methylationContext)
    {
        this.name = name;
        this.description = description;
        // Java builds a new varargs array for each enum constant, so no two groups share the same
        // array.
        this.methylationContexts = methylationContext;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    public MethylationContext[] getMethylationContexts()
    {
        // clone returns a shallow copy, so a caller that writes into the result cannot change the
        // shared contexts of this constant.
        return methylationContexts.clone();
    }
}
