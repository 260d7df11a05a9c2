/*
 * Classifies a copy-number region along three axes: consequence (gain or loss, from isGain),
 * significance (p-value at or below a level) and effect size (absolute adjusted log ratio against
 * the log2 of a threshold chosen by direction). It also turns these into report text and column
 * identifiers. createBasicImpact builds instances from model data, while the static list helpers
 * build instances from enum combinations to list every label or identifier a report can show.
 * Instances are immutable, and UNKNOWN carries the unknown value on all three axes.
 */
package com.zalvevio.plugins.cnvdetection.cnv.impact;

import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.report.identifiers.CnvReportIdentifiers;
import com.zalvevio.plugins.cnvdetection.cnv.CnvRegionModelData;

import java.util.ArrayList;
import java.util.List;

public class Impact {

    private final Consequence consequence;
    private final Significance significance;
    private final EffectSize effectSize;

    private Impact(Consequence consequence, Significance significance, EffectSize effectSize) {
        this.significance = significance;
        this.consequence = consequence;
        this.effectSize = effectSize;
    }

    private Impact(Consequence consequence, Significance significance) {
        this(consequence, significance, EffectSize.UNKNOWN);
    }
    
    private Impact(EffectSize effectSize) {
    	this(Consequence.UNKNOWN, Significance.UNKNOWN, effectSize);
    }
    
    /**
     * Natural log of 2, used to turn a ratio threshold into log2 units as Math.log(t) / LOG2.
     */
    private static final double LOG2 = Math.log(2);;

    public static final Impact UNKNOWN = new Impact(Consequence.UNKNOWN, Significance.UNKNOWN, EffectSize.UNKNOWN);

    public static Impact createBasicImpact(
            final CnvRegionModelData modelData,
            final double significanceLevel,
            final double strengthThresholdAmplification,
            final double strengthThresholdDeletion) {
        // Consequence and effect size both branch on isGain, so a region that is not a gain is
        // treated as a loss and never gets Consequence.UNKNOWN here.
        final Consequence consequence = getConsequence(modelData);
        final Significance significance = getSignificance(modelData, significanceLevel);
        final EffectSize effectSize = getEffectSize(modelData, strengthThresholdAmplification, strengthThresholdDeletion);

        return new Impact(consequence, significance, effectSize);
    }

    /**
     * Gives the consequence label only for a significant impact and an empty string otherwise, so
     * regions that are not significant show no label.
     */
    public String getConsequenceSignificanceText() {
        if (significance == Significance.SIGNIFICANT)
            return consequence.getName();
        else
            return "";

    }

    /**
     * Only a significant LOSS or GAIN maps to its own identifier; every other combination,
     * including any impact that is not significant, falls back to CnvReportIdentifiers.UNKNOWN.
     */
    public ReportTableColumnIdentifier getConsequenceSignificanceIdentifier() {
        if (significance == Significance.SIGNIFICANT) {
            switch (consequence) {
                case LOSS:
                    return CnvReportIdentifiers.LOSS;
                case GAIN:
                    return CnvReportIdentifiers.GAIN;
                default:
                    return CnvReportIdentifiers.UNKNOWN;
            }
        } else
            return CnvReportIdentifiers.UNKNOWN;

    }

    public String getEffectSizeText() {
        return effectSize.getName();
    }

    public boolean hasSignificance() {
        return significance.hasSignificance();
    }

    public boolean isSignificant() {
        return significance.equals(Significance.SIGNIFICANT);
    }

    private boolean hasConsequence() {
        return consequence.hasConsequence();
    }
    
    public boolean isStrong() {
    	return effectSize.isStrong();
    }

    /**
     * Walks every significance and consequence pair and keeps only SIGNIFICANT with LOSS or GAIN,
     * so the result follows enum declaration order: "Loss", then "Gain". Effect size is left
     * UNKNOWN because only the consequence text is read.
     */
    public static List<String> getConsequenceSignificanceTextsToDisplay() {
        List<String> result = new ArrayList<String>();

        for (Significance s : Significance.values()) {
            for (Consequence c : Consequence.values()) {
                Impact i = new Impact(c, s);
                if (i.hasSignificance() && i.hasConsequence())
                    result.add(i.getConsequenceSignificanceText());
            }
        }
        return result;
    }

    /**
     * Uses the same enumeration and filter as the text list, so the identifiers come out as LOSS
     * then GAIN and line up position by position with those labels.
     */
    public static List<ReportTableColumnIdentifier> getConsequenceSignificanceIdentifiers() {
        List<ReportTableColumnIdentifier> result = new ArrayList<ReportTableColumnIdentifier>();
        for (Significance s : Significance.values()) {
            for (Consequence c : Consequence.values()) {
                Impact i = new Impact(c, s);
                if (i.hasSignificance() && i.hasConsequence())
                    result.add(i.getConsequenceSignificanceIdentifier());
            }
        }
        return result;
    }

    /**
     * Lists only STRONG and WEAK, giving "Strong" then "Weak"; UNKNOWN is left out because its
     * name is empty.
     */
    public static List<String> getEffectSizeTextsToDisplay() {
        List<String> result = new ArrayList<String>();
        for (EffectSize e : EffectSize.interestingValues()) {
        	Impact i = new Impact(e);
        	result.add(i.getEffectSizeText());
        }
        return result;
    }

    private static Significance getSignificance(final CnvRegionModelData modelData, final double significanceLevel) {
        // The comparison is inclusive, so a p-value equal to the level counts as significant; for
        // example, p = 0.05 with a level of 0.05 gives SIGNIFICANT.
        if (modelData.getPValue() <= significanceLevel)
            return Significance.SIGNIFICANT;
        else
            return Significance.NONE;
    }

    private static EffectSize getEffectSize(final CnvRegionModelData modelData,
                                            final double strengthThresholdAmplification,
                                            final double strengthThresholdDeletion) {

        // Gains are judged against the amplification threshold, and all other regions against the
        // deletion threshold.
        if (modelData.isGain())
            return getEffectSize(modelData, strengthThresholdAmplification);
        else
            return getEffectSize(modelData, strengthThresholdDeletion);
    }

    private static EffectSize getEffectSize(final CnvRegionModelData modelData, final double strengthThreshold) {

        // The ratio threshold is converted to log2 and compared with the magnitude of the adjusted
        // ratio, so negative values for losses are measured the same way. With a threshold of 1.5
        // (log2 ≈ 0.585), |−0.7| gives STRONG and |0.4| gives WEAK; a value exactly equal to the
        // bound counts as STRONG.
        if (Math.abs(modelData.getAdjustedRlr()) < Math.log(strengthThreshold) / LOG2)
            return EffectSize.WEAK;
        else
            return EffectSize.STRONG;
    }

    private static Consequence getConsequence(CnvRegionModelData modelData) {
        if (modelData.isGain())
            return Consequence.GAIN;
        else
            return Consequence.LOSS;
    }

    private enum Consequence implements Named {
        LOSS("Loss"),
        GAIN("Gain"),
        UNKNOWN("");

        private String name;

        private Consequence(final String name) {
            this.name = name;
        }

        public boolean hasConsequence() {
            return equals(LOSS) || equals(GAIN);
        }

        @Override
        public String getName() {
            return name;
        }

    }

    private enum EffectSize implements Named {
        STRONG("Strong"),
        WEAK("Weak"),
        UNKNOWN("");

        private final String name;

        EffectSize(String name) {
            this.name = name;
        }

        /**
         * Returns a new array on each call and leaves out UNKNOWN, which has no display name.
         */
        public static EffectSize[] interestingValues() {
            return new EffectSize[] { EffectSize.STRONG, WEAK };
        }
        
        public boolean isStrong() {
        	return equals(STRONG);
        }

        @Override
        public String getName() {
            return name;
        }
    }

    private enum Significance implements Named {
        SIGNIFICANT("Significant"),
        /**
         * NONE has an empty name like UNKNOWN, and neither counts as having significance.
         */
        NONE(""),
        UNKNOWN("");

        private final String name;

        Significance(final String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        public boolean hasSignificance() {
            return equals(SIGNIFICANT);
        }
    }

    @Override
    public String toString() {
        // A non-significant impact has empty consequence text, so the result then starts with ",
        // ".
        return getConsequenceSignificanceText() + ", " + getEffectSizeText();
    }

}
