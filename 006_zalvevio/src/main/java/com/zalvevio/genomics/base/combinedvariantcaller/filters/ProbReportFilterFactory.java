/*
 * Decides, per alignment column, whether to report variants from the posterior of the model's site
 * types instead of leaving the call to the base variant filter. Each column filter builds a fresh
 * ProbTypeHelper over the shared cloned model and feeds it every match and delete read. At done,
 * the helper turns its scores into relative weights. If the reference symbol is likely enough, if
 * no selectable report type wins, or if the winner is just the reference, the base class decides.
 * Otherwise the winning type's symbols are reported with its probability and genotype text.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.filters;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;
import com.zalvevio.api.genomics.base.algo.variation.iterator.IteratorResult;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.ReportType;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SiteType;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SnpModel;
import com.zalvevio.genomics.base.combinedvariantcaller.VariantCallerCommons;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.ColumnFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.ColumnFilterFactory;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.VariantFilter;

import java.util.List;

public class ProbReportFilterFactory extends AbstractVariantFilterFactory {
    /**
     * Clone of the model given to the constructor; every column filter reads its site types,
     * report types and ploidy, and the helpers add their posterior counts through its site types.
     */
    private SnpModel par;
    /**
     * The model as passed in, kept so createCopy clones from it again instead of from par.
     */
    private SnpModel origPar;
    /**
     * With p the reference posterior, the base filter decides the column whenever p is at least 1
     * minus this value.
     */
    private final double variantProbability;

    public ProbReportFilterFactory(SnpModel par, List<VariantFilter> filterList, List<MappingVariant>[] fullSnpLists, double variantProbability) {
        super(filterList, fullSnpLists);
        try {
            // A model that cannot be cloned is rejected as an illegal argument.
            this.par = (SnpModel) par.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalArgumentException("Clone not supported");
        }
        origPar = par;
        this.variantProbability = variantProbability;
    }

    @Override
    public ColumnFilterFactory createCopy() {
        // Passes origPar, so the copy clones its own model from the same source.
        return new ProbReportFilterFactory(origPar, filterList, fullSnpLists, variantProbability);
    }

    @Override
    public int getRoundCount() {
        return 1;
    }

    @Override
    public boolean requireOneGap() {
        return false;
    }

    @Override
    public ColumnFilter createColumnFilter() {
        return new ProbReportFilter();
    }

    private class ProbReportFilter extends AbstractVariantFilter {
        private ProbTypeHelper helper;

        @Override
        public void init(int position, int subPosition, int maxInsert, byte mainSymbol) {
            super.init(position, subPosition, maxInsert, mainSymbol);
            // A new helper per column, so scores never carry over from the previous column.
            helper = new ProbTypeHelper(par);
            helper.init();
        }

        @Override
        public void handleMatch(PositionInfo info, int round) {
            super.handleMatch(info, round);
            // Both matches and deletions feed the helper; the helper itself skips conflicting
            // reads.
            helper.handle(info, round);
        }

        @Override
        public void handleDelete(PositionInfo info, int round) {
            super.handleDelete(info, round);
            helper.handle(info, round);
        }

        /**
         * Returns null without reporting for a homozygous call of a non-gap symbol when the
         * reference symbol is unknown; otherwise reports through the base class and, on success,
         * attaches the probability, a fixed annotation and, for ploidy above 1, the genotype text.
         */
        protected MappingVariant reportVariant(byte symbol, double probablility, Zygosity zygosity, String zygosityString) {
            boolean homozygous = zygosity == Zygosity.Homozygous;
            boolean referenceUnknown = VariantCallerCommons.isReferenceUnknown(mainSymbol);
            boolean notGap = symbol != -1;
            if (homozygous && referenceUnknown && notGap)
                return null;
            MappingVariant variant = super.reportVariant(symbol);
            if (variant != null) {
                variant.setProbability(probablility);
                variant.addAnnotation("Hyper-allelic", "no");
                if (par.ploidy > 1) {
                    variant.addAnnotation("Genotype", zygosityString);
                }
            }
            return variant;
        }

        @Override
        public void done(int round) {
            helper.done(round);
            double p = 0;
            // For reference symbols above 3, p stays 0 and falls under the threshold unless
            // variantProbability is at least 1.
            if (mainSymbol <= 3) {
                for (int i = 0; i < par.siteTypes.size(); i++) {
                    SiteType type = par.siteTypes.get(i);
                    if (type.isSimple()) {
                        if (type.getSymbol() == mainSymbol) {
                            p += helper.typeProbsUncorrected[i];
                        }
                    }
                }
            }
            // Weights over total give the posterior: weights 1.0, 0.25 and 0.25, with the first
            // being the reference's simple type, give 1.0/1.5 ≈ 0.667; with variantProbability 0.3
            // that is below 0.7, so the straight report runs.
            p /= helper.total;

            if (p >= 1 - variantProbability) {
                super.done(round); // let super report the variant
                return;
            }

            // Do a straight report
            ReportType maxType = null;
            double maxP = 0;
            // Picks the selectable report type with the largest summed posterior; ties keep the
            // earlier type, and a type needs a posterior above 0 to be picked.
            for (ReportType type : par.reportTypes) {
                p = 0;
                for (int i : (List<Integer>) (List) type.indices) {
                    p += helper.typeProbsUncorrected[i];
                }
                p /= helper.total;
                if (type.isSelectable() && p > maxP) {
                    maxP = p;
                    maxType = type;
                }
            }

            if (maxType == null) {
                super.done(round); // let super report the variant
                return;
            }

            // A single-symbol winner equal to the reference symbol, or to the gap when the
            // reference is a gap, is no variant.
            if (maxType.getTypeCount() == 1) {
                if ((mainSymbol == -1 && maxType.getGapIndex() != -1) || (mainSymbol != -1 && maxType.getSymbolIndex(mainSymbol) != -1)) {
                    super.done(round); // let super report the variant
                    return;
                }
            }

            Zygosity zygosity = Zygosity.Homozygous;
            if (maxType.getTypeCount() > 1) {
                zygosity = Zygosity.Heterozygous;
            }

            boolean reported = false;
            boolean reportMain = false;
            // Non-reference symbols are reported first; the reference symbol of a heterozygous
            // type is reported only if at least one other symbol was.
            for (int i = 0; i < maxType.getTypeCount(); i++) {
                byte symbol = maxType.convertIndex(i);
                if (symbol == mainSymbol) {
                    reportMain = true;
                } else {
                    reported |= reportVariant(symbol, maxP, zygosity, maxType.toString()) != null;
                }
            }
            if (reportMain && reported)
                reportVariant(mainSymbol, maxP, zygosity, maxType.toString());
            // The base filter's done still runs after a straight report.
            super.done(round);
        }

        @Override
        public int getRoundCount() {
            return ProbReportFilterFactory.this.getRoundCount();
        }

        @Override
        public boolean isDone() {
            return false;
        }

        @Override
        protected void free() {
        }
    }

    @Override
    public IteratorResult getResult() {
        return super.getResult();
    }
}
