/*
 * Builds display captions for clonotype Sankey plot elements. getCaptionForPlot picks one of four
 * results according to the chosen caption format: the element's own caption, that caption with its
 * count or percentage appended in parentheses, or no caption at all. The other static methods
 * return fixed caption and message strings for groupers, chain prefixes and blank group values.
 */
package com.zalvevio.api.genomics.base.immune.sankey;

import com.zalvevio.api.clc.util.string.NumberFormatTools;
import com.zalvevio.api.genomics.base.immune.references.Chain;

public class ClonotypesSankeyPlotTools {
    public static String getCaptionForPlot(ClonotypesSankeyPlotElement element, ClonotypesSankeyPlotElementCaptionFormat format) {
        String caption = element.getCaption();
        switch (format) {
            case BASE:
                // Do nothing
                return caption;

            case COUNT: {
                long count = element.getCount();
                // For example, caption "VJC" with count 42 gives "VJC (42)".
                return getCaptionWithMagnitude(caption, Long.toString(count));
            }

            case FREQUENCY: {
                double frequency = element.getFraction();
                String formattedFraction = NumberFormatTools.formatPercentage(frequency);
                return getCaptionWithMagnitude(caption, formattedFraction);
            }

            case NONE:
                // NONE yields null rather than an empty string.
                return null;

            // This is reached only if a format constant is added without a matching case here.
            default:
                throw new IllegalArgumentException("Unexpected format " + format);
        }
    }

    private static String getCaptionWithMagnitude(String baseCaption, String magnitudeString) {
        return baseCaption + " (" + magnitudeString + ")";
    }

    /**
     * Properties for the groupers
     */
    public static String getAminoAcidCaption() {
        return "CDR3 AA";
    }

    public static String getUnavailableMessageNoGroupBy() {
        return "Nothing selected to group by";
    }

    public static String getCaptionWithChain(Chain chain, String caption) {
        // The chain name and caption are joined by a hyphen. A chain named A with caption "CDR3
        // AA" gives "A-CDR3 AA".
        return chain.getName() + "-" + caption;
    }

    public static String getGroupValueWhenBlank() {
        return "None";
    }

    public static String getVdjcGrouperCaption() {
        return "VDJC";
    }

    public static String getVMaybedjcGrouperCaption() {
        return "V(D)JC";
    }

    public static String getVjcGrouperCaption() {
        return "VJC";
    }
}
