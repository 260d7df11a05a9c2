/*
 * Builds, for a given ploidy, one site type for each unordered genotype over five alleles (gap, A,
 * C, G, T), plus optional two-allele types whose minor allele has weight altProb. Alongside them
 * it builds report types: one per genotype, one per homozygous allele plus N, and five "has
 * allele" groups listing the site types that contain that allele. simpleSiteTypes and
 * simpleReportTypes are indexed by symbol plus one, so the gap maps to 0. The counting methods
 * pair site types by position with another model of the same layout, such as a clone, and pass the
 * ErrorContext along.
 */
package com.zalvevio.api.genomics.base.algo.variation.probabilistic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SnpModel implements Cloneable {

    private static String[] nucNames = {"A","C","G","T"};
    /**
     * Shifts symbol -1 (gap) to index 0 of the simple lists.
     */
    private static final int SYMBOL_INDEX_OFFSET = 1;
    public int ploidy;
    public List<SiteType> siteTypes;
    private List<SiteType> simpleSiteTypes;
    public List<ReportType> reportTypes;
    public ErrorContext context;
    private List<ReportType> simpleReportTypes;

    public SnpModel(int ploidy, double altProb, ErrorContext context) {
        this.ploidy = ploidy;
        this.context = context;
        double delProb;
        double[] nucProbs = new double[4];
        // Current genotype as non-decreasing allele codes. Starting all at -1 makes the all-gap
        // genotype the first. ploidy must be at least 1.
        byte[] nucs = new byte[ploidy];
        // -1 stands for a gap
        for (int i = 0; i < ploidy; i++) {
            nucs[i] = -1;
        }
        siteTypes = new ArrayList<>();
        simpleSiteTypes = new ArrayList<>();
        reportTypes = new ArrayList<>();
        simpleReportTypes = new ArrayList<>();
        // Indexed by allele plus one: has -, has A, has C, has G, has T.
        List<ReportType> hasNucReportTypes = new ArrayList<>();
        ReportType reportType = new ReportType("has -", false);
        reportType.setAcceptGap();
        hasNucReportTypes.add(reportType);
        for (int i = 0; i < 4; i++) {
            reportType = new ReportType("has " + nucNames[i], false);
            reportType.setAcceptSymbol(i);
            hasNucReportTypes.add(reportType);
        }
        do {
            delProb = 0;
            for (int i = 0; i < nucProbs.length; i++) {
                nucProbs[i] = 0;
            }
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < ploidy; i++) {
                if (i > 0) {
                    sb.append("/");
                }
                if (nucs[i] == -1) {
                    // Each copy adds 1/ploidy, so for ploidy 2 the genotype A/C gives A 0.5 and C
                    // 0.5.
                    delProb += 1 / (double) ploidy;
                    sb.append("-");
                } else {
                    nucProbs[nucs[i]] += 1 / (double) ploidy;
                    sb.append(nucNames[nucs[i]]);
                }
                // Because the alleles are sorted, repeats are adjacent, so each distinct allele
                // registers this genotype only once.
                if (i == 0 || nucs[i] != nucs[i - 1]) {
                    hasNucReportTypes.get(nucs[i] + 1).addIndex(siteTypes.size());
                }
            }
            // The report type's index equals the index this genotype's site type is about to take.
            reportType = new ReportType(sb.toString(), true, siteTypes.size());
            for (int i = 0; i < ploidy; i++) {
                if (nucs[i] == -1) {
                    reportType.setAcceptGap();
                } else {
                    reportType.setAcceptSymbol(nucs[i]);
                }
            }
            SiteType type;
            // In sorted order, the first equals the last only when every copy is the same allele.
            // These homozygous types arrive in allele order -1 to 3, which getSimpleSiteType
            // relies on.
            if (nucs[0] == nucs[ploidy - 1]) {
                type = new SimpleSiteType(sb.toString(), nucProbs, delProb, true, nucs[0]);
                simpleSiteTypes.add(type);
                simpleReportTypes.add(reportType);
            } else {
                type = new SimpleSiteType(sb.toString(), nucProbs, delProb, false, (byte) -2);
            }
            siteTypes.add(type);
            reportTypes.add(reportType);

            // advance to the next sorted combination of alleles
            for (int i = 0; i < ploidy; i++) {
                if (i < ploidy - 1 && nucs[i] == nucs[i + 1]) {
                    nucs[i] = -1;
                } else {
                    nucs[i]++;
                    break;
                }
            }
        } while (nucs[ploidy - 1] != 4);
        // Index 5 of simpleReportTypes, returned for symbols above 3.
        reportType = new ReportType("N", true);
        simpleReportTypes.add(reportType);
        if (altProb > 0) {
            // Every ordered pair of distinct alleles, 20 in all, gets a type with weight 1-altProb
            // on the first and altProb on the second, named like A(C). It is simple, with the
            // first allele as its symbol, but is not added to simpleSiteTypes.
            for (byte i = -1; i <= 3; i++) {
                for (byte j = -1; j <= 3; j++) {
                    if (j != i) {
                        StringBuffer sb = new StringBuffer();
                        delProb = 0;
                        for (int k = 0; k < nucProbs.length; k++) {
                            nucProbs[k] = 0;
                        }
                        if (i == -1) {
                            delProb = (1 - altProb);
                            sb.append("-");
                        } else {
                            nucProbs[i] = (1 - altProb);
                            sb.append(nucNames[i]);
                        }
                        sb.append("(");
                        if (j == -1) {
                            delProb = altProb;
                            sb.append("-");
                        } else {
                            nucProbs[j] = altProb;
                            sb.append(nucNames[j]);
                        }
                        sb.append(")");
                        // Registered under the main allele's homozygous report type and under its
                        // has-allele group.
                        simpleReportTypes.get(i + 1).addIndex(siteTypes.size());
                        hasNucReportTypes.get(i + 1).addIndex(siteTypes.size());
                        SiteType type = new SimpleSiteType(sb.toString(), nucProbs, delProb, true, i);
                        siteTypes.add(type);
                    }
                }
            }
        }
        // The has-allele groups follow the genotype report types.
        reportTypes.addAll(hasNucReportTypes);
        for (SiteType desc : siteTypes) {
            // Each type gets the prior 1/(n-1) for n types, and then the first, all-gap type is
            // set to 1. With ploidy 2 and no alt types, each type gets 1/14.
            desc.setProb(1d / (siteTypes.size() - 1));
        }
        siteTypes.get(0).setProb(1);

    }

    public SiteType getSimpleSiteType(byte symbol) {
        // Returns the homozygous type: -1 gives all-gap, 0 gives all-A, and so on.
        return simpleSiteTypes.get(symbol + SYMBOL_INDEX_OFFSET);
    }
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone shares ploidy, reportTypes and simpleReportTypes with the original; the site
        // types and the context are copied.
        SnpModel model = (SnpModel) super.clone();
        model.siteTypes = new ArrayList<>();
        model.simpleSiteTypes = new ArrayList<>();

        Iterator<SiteType> iterator = simpleSiteTypes .iterator();
        SiteType nextSimple = null;
        if (iterator.hasNext()) {
            nextSimple = iterator.next();
        }
        // simpleSiteTypes is an in-order subsequence of siteTypes, so walking both together by
        // identity rebuilds it from the new copies.
        for (SiteType type : siteTypes) {
            SiteType newType = type.clone();
            model.siteTypes.add(newType);
            if (type == nextSimple) {
                model.simpleSiteTypes.add(newType);
                if (iterator.hasNext()) {
                    nextSimple = iterator.next();
                }
            }
        }
        model.context = context.clone();

        return model;
    }

    public void addBaseCounts(SnpModel snpModel) {
        // Walks both lists in step, so snpModel must have at least as many site types, in the same
        // order.
        Iterator<SiteType> iterator = snpModel.siteTypes.iterator();
        for (SiteType type : siteTypes) {
            type.addBaseCount(iterator.next().getBaseCount());
        }
        context.transferBaseCounts(snpModel.context);
    }
    /**
     * Uses the same pairing as addBaseCounts, applied to the non-base counters.
     */
    public void addNonBaseCounts(SnpModel snpModel) {
        Iterator<SiteType> iterator = snpModel.siteTypes.iterator();
        for (SiteType type : siteTypes) {
            type.addCount(iterator.next().getNonBaseCount());
        }
        context.transferNonBaseCounts(snpModel.context);
    }
    public void clearCounts() {
        for (SiteType type : siteTypes) {
            type.clearCount();
        }
        context.resetNonBaseCounts();
    }
    public void clearBaseCounts() {
        for (SiteType type : siteTypes) {
            type.clearBaseCount();
        }
        context.resetBaseCounts();
    }

    public ReportType getNucReportType(byte symbol) throws CloneNotSupportedException {
        // Symbols 4 and up reach the N entry at index 5; -1 to 3 reach their homozygous report
        // type.
        if (symbol > 4) {
            return (ReportType) simpleReportTypes.get(5);
        } else {
            return (ReportType) simpleReportTypes.get(symbol + 1);
        }
    }

}
