/*
 * Defines the cytosine methylation contexts a bisulfite tool can target, each constant carrying a
 * display name and a description exposed through Named and Described. getAll hands out every
 * constant in declaration order as one list, so callers can list or offer the choices without
 * touching the enum's values array.
 */
package com.zalvevio.api.genomics.base.bisulfitesequencing.algo.tools.methylationcontext;

import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;

import java.util.List;

public enum MethylationContext implements Named, Described
{
    CG("CpG", "Detects 5-methylated cytosines in CpG contexts."),
    CHG("CHG", "Detects 5-methylated cytosines in CHG contexts (H = A/C/T)."),
    CHH("CHH", "Detects 5-methylated cytosines in CHH contexts (H = A/C/T)."),
    GCH("Enzymatic methylation (GCH)", "Detects enzymatic methylation in GCH contexts (H = A/C/T)."),
    HCG("Endogenous methylation (HCG)", "Detects endogenous methylation in HCG contexts (H = A/C/T)."),
    GCG("Ambiguous methylation (GCG)", "Detects ambiguous methylation in GCG contexts (H = A/C/T)."),
    EXHAUSTIVE("Exhaustive", "Detects 5-methylated cytosines independently of their nucleotide-context."),
    /**
     * ANY and C are declared last, so they come last in values() and in getAll; code that reads by
     * position relies on that order.
     */
    ANY("Any", "Detects 5-methylated cytosines in unspecific nucleotide-contexts"), C("C", "Detects 5-methylated cytosines independently of their nucleotide-context.");

    private final String name;
    private final String description;

    private MethylationContext(String name, String description)
    {
        this.name = name;
        this.description = description;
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

    public static List<MethylationContext> getAll()
    {
        // values() returns a fresh array on each call and List.of wraps it as an unmodifiable
        // list, so callers can neither reorder nor change the constants that other callers see.
        return List.of(values());
    }
}
