package com.zalvevio.api.genomics.base.immune.sankey;

/**
 * The mode decides where stacks and elements come from. That in turn decides whether same-named
 * elements in different stacks are treated as one element.
 */
public enum ClonotypesSankeyPlotStacksMode {
    /**
     * Generate multiple stacks as configured in {@link ClonotypesSankeyPlotSetup#getClonotypeStackingProperty}, and has
     * plot elements as defined in {@link ClonotypesSankeyPlotSetup#getClonotypePropertyElements}.
     * <p>
     * Since it has multiple stacks and plot elements for multiple give properties, this means that elements across
     * stacks may not be equivalent.
     * <p>
     * For example, if elements come from {@link ClonotypesSankeyPlotOneClonotypeProperty#JUNCTION_FREE_AA_VALUE} and
     * stacks from {@link ClonotypesSankeyPlotOneClonotypeProperty#IS_IN_FRAME}, then
     * elements in stacks for "In-frame" clonotypes (e.g. "TCAT") would not be the same as elements in stacks
     * for "Out-of-frame" clonotypes (e.g. "CIL"). We are getting different amino acids in the two different
     * frames.
     */
    CLONOTYPE_PROPERTIES {
        @Override
        public boolean isEquivalentElementsAcrossStacks() {
            // Elements and stacks come from two different properties, so the same name may stand
            // for different things in different stacks.
            return false;
        }
    },

    /**
     * Generate multiple stacks as configured in {@link ClonotypesSankeyPlotSetup#getClonotypesGroupingProperty()},
     * and has plot elements as defined in {@link ClonotypesSankeyPlotSetup#getGroupValues()}.
     * <p>
     * Elements across stacks are then equivalent.
     * <p>
     * For example, the "VDJC" elements should be present in all stacks.
     */
    CLONOTYPE_VALUES {
        @Override
        public boolean isEquivalentElementsAcrossStacks() {
            // Every stack draws its elements from the same group values, so a name refers to one
            // element across all stacks.
            return true;
        }
    };

    /**
     * In Sankey plots, it is possible for elements to have the same name in several stacks. There are then two options:
     * <ul>
     * <li> 1. The elements are equivalent across the stacks. For example, we have plots over several cancer clones in
     * different patients and these clones is what we call an element. Thus, we have the same elements in different
     * stacks.</li>
     * <li> 2. The elements are not equivalent across stacks. For example, we have plots over different chains but the
     * name of the chain is not saved in the element. Here we observe different elements in different samples.</li>
     * </ul>
     *
     * @return True if elements with the same name should be interpreted as equivalent elements.
     */
    public abstract boolean isEquivalentElementsAcrossStacks();

    /**
     * Gets the stack mode by default. This should represent the common case.
     *
     * @return The default mode.
     */
    public static ClonotypesSankeyPlotStacksMode getDefault() {
        // The default treats elements as not equivalent across stacks. Callers that need
        // equivalence must choose CLONOTYPE_VALUES.
        return CLONOTYPE_PROPERTIES;
    }
}
