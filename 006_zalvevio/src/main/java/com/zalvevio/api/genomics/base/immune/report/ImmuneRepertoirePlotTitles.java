/*
 * Builds display titles for the repertoire plots by combining the chain's name plus "-chain",
 * taken from ImmuneRepertoirePlots.getForTitle, with the kind of plot.
 */
package com.zalvevio.api.genomics.base.immune.report;

import com.zalvevio.api.genomics.base.immune.compare.ComparableChain;
import com.zalvevio.api.genomics.base.immune.references.Chain;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;

public class ImmuneRepertoirePlotTitles {
    public static String getClonotypeScatterPlotTitle(Chain chain) {
        return "Clonotype frequencies for " + ImmuneRepertoirePlots.getForTitle(chain);
    }

    /**
     * Gives the same text as ImmuneRepertoirePlots.getCdr3LengthDistributionPlotTitle, which the
     * input builder uses for its default title. The two methods are separate, so wording changes
     * must be made in both.
     */
    public static String getCdr3LengthDistributionPlotTitle(ComparableChain chain) {
        return ImmuneRepertoirePlots.getForTitle(chain) + " CDR3 length distribution";
    }

    public static String getCumulativeFrequenciesPlotTitle(ComparableChain chain) {
        return ImmuneRepertoirePlots.getForTitle(chain) + " cumulative frequencies";
    }

    public static String getRarefactionPlotTitle(ComparableChain chain) {
        return ImmuneRepertoirePlots.getForTitle(chain) + " rarefaction";
    }

    public static String getSegmentUsagePlotTitle(ComparableChain chain, SegmentType segmentType) {
        return ImmuneRepertoirePlots.getForTitle(chain) + " " + segmentType.getSymbol() + "-segment";
    }
}
