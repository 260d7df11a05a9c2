/*
 * Holds the coverage counts called at one 0-based position and strand as an immutable value, and
 * converts it to and from a one-base METHYLATION_SITE Feature. Two sites at the same position and
 * strand can be merged by summing their counts. The methylation level is derived from the
 * methylated and context counts rather than stored. toFeature writes the four counts plus the
 * derived level as annotations under the keys below, while fromFeature reads only the four counts
 * back, so the level is recomputed after a round trip.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling;

import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.List;

public class MethylationSite {

    // annotation keys used by toFeature() and fromFeature()
    private static final String ANNOKEY_TOTAL_COVERAGE = "Total coverage".intern();
    /**
     * These keys are shared by toFeature and fromFeature; only the level key is public, and
     * fromFeature never reads it.
     */
    private static final String ANNOKEY_STRAND_COVERAGE = "Strand coverage".intern();
    private static final String ANNOKEY_CONTEXT_COVERAGE = "Context coverage".intern();
    private static final String ANNOKEY_METHYLATED_COVERAGE = "Methylated coverage".intern();
    public static final String ANNOKEY_METHYLATION_LEVEL = "Methylation level".intern();

    /**
     * Every field is fixed at construction, and nothing here checks how the four counts relate to
     * each other.
     */
    private final String name;
    private final int mainPosition;
    private final Region.Strand strand;
    private final int totalCoverage;
    private final int strandCoverage;
    private final int contextCoverage;
    private final int methylatedCoverage;


    /**
     *
     * @param name
     * @param mainPosition          genome position of the main-symbol,  0-based
     * @param strand                 may not be null
     * @param totalCoverage         total coverage on both strands for this site (sum of all positions wrt mainPosition)
     * @param strandCoverage        the coverage (k) on the given strand, <b>without</b> taking into account the context-symbol
     * @param contextCoverage       the coverage (k) on the given strand taking the <b>context</b> into account
     * @param methylatedCoverage    coverage of methylated
     */
    public MethylationSite(String name, int mainPosition, Region.Strand strand, int totalCoverage, int strandCoverage,
                           int contextCoverage, int methylatedCoverage) {
        this.name = name;
        this.mainPosition = mainPosition;
        this.strand = strand;
        this.totalCoverage = totalCoverage;
        this.strandCoverage = strandCoverage;
        this.contextCoverage = contextCoverage;
        this.methylatedCoverage = methylatedCoverage;
    }

    public MethylationSite(final MethylationSite s1, final MethylationSite s2)
    {
        // Name, position and strand come from s1 and each count is the sum of both sites; e.g.
        // context 4 with methylated 3, merged with context 6 with methylated 1, gives 10 and 4, a
        // level of 0.4.
        this(s1.name,
                s1.mainPosition,
                s1.strand,
                s1.totalCoverage + s2.totalCoverage,
                s1.strandCoverage + s2.strandCoverage,
                s1.contextCoverage + s2.contextCoverage,
                s1.methylatedCoverage + s2.methylatedCoverage);

        // Java requires this(...) to come first, so these checks run after the sums are set; a
        // position or strand mismatch throws a plain RuntimeException and the object is never
        // handed back.
        if (s1.mainPosition != s2.mainPosition) throw new RuntimeException();
        if (!s1.strand.equals(s2.strand)) throw new RuntimeException();
    }

    public String getName() {
        return name;
    }

    /**
     * @return the genome position of the main-symbol, 0-based
     */
    public int getMainPosition() {
        return mainPosition;
    }

    public Region.Strand getStrand() {
        return strand;
    }

    public int getTotalCoverage() {
        return totalCoverage;
    }

    public int getStrandCoverage() {
        return strandCoverage;
    }

    public int getContextCoverage() {
        return contextCoverage;
    }

    public int getMethylatedCoverage() {
        return methylatedCoverage;
    }

    public double getMethylationLevel() {
        // Share of context coverage that still shows the main symbol; e.g. 3 methylated of 4 gives
        // 0.75, and a context coverage of zero yields 0 instead of NaN.
        return contextCoverage == 0 ? 0 : (double) methylatedCoverage / (double) contextCoverage;
    }

    @Override
    public String toString() {
        return String.format("%s: %d%s totalCov:%d strandCov:%d contextCov:%d methylatedCov:%d",
                name, mainPosition, strand.toShortString(), totalCoverage, strandCoverage, contextCoverage, methylatedCoverage);
    }

    public Feature toFeature() {
        // Capacity 5 matches the five annotations added below.
        final List<ClcKeyValue> annotations = new ArrayList<ClcKeyValue>(5);
        annotations.add(new ClcKeyValue(ANNOKEY_TOTAL_COVERAGE, totalCoverage));
        annotations.add(new ClcKeyValue(ANNOKEY_STRAND_COVERAGE, strandCoverage));
        annotations.add(new ClcKeyValue(ANNOKEY_CONTEXT_COVERAGE, contextCoverage));
        annotations.add(new ClcKeyValue(ANNOKEY_METHYLATED_COVERAGE, methylatedCoverage));
        annotations.add(new ClcKeyValue(ANNOKEY_METHYLATION_LEVEL, getMethylationLevel()));
        // The region is [mainPosition, mainPosition + 1), a single base, which fromFeature turns
        // back into mainPosition through the region's minimum.
        return new Feature(name, new Region(mainPosition, mainPosition + 1, strand), FeatureTypes.METHYLATION_SITE, annotations);
    }

    public static MethylationSite fromFeature(final Feature feature) {
        // Only the type is checked here; the four coverage annotations are then cast to Integer,
        // so they are expected to hold Integer values.
        if (!FeatureTypes.METHYLATION_SITE.equals(feature.getType()))
            throw new IllegalArgumentException("Not a MethylationLevel-feature");
        return new MethylationSite(
                feature.getName(),
                feature.getRegion().getFirstPos().getMin(), //the min-position corresponds to the (absolute) mainPosition
                feature.getRegion().getStrand(),
                (Integer) feature.getFirstAnnotation(ANNOKEY_TOTAL_COVERAGE),
                (Integer) feature.getFirstAnnotation(ANNOKEY_STRAND_COVERAGE),
                (Integer) feature.getFirstAnnotation(ANNOKEY_CONTEXT_COVERAGE),
                (Integer) feature.getFirstAnnotation(ANNOKEY_METHYLATED_COVERAGE)
        );
    }
}
