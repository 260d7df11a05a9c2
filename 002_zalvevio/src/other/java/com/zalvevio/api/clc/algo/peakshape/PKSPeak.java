/*
 * Represents a scored peak on one chromosome, with a region and a zero-based center, and converts
 * to and from an annotated Feature. asFeature writes center, length, score and p-value
 * annotations. fromFeature reads the center and score back, falling back to the region midpoint
 * and NaN. The natural ordering ranks peaks by descending score, while getAscendingStartComparator
 * orders them by genome position.
 */
package com.zalvevio.api.clc.algo.peakshape;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algo.peakshape.util.MachineLearningUtils;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Comparator;

/**
 * A peak.
 */
public final class PKSPeak implements Comparable<PKSPeak> {

    private final Chromosome chr;

    private final Region region;

    private final int center;

    /**
     * This is the only mutable field, and it feeds both hashCode and equals. Rescoring a peak
     * while it sits in a hash-based collection therefore changes its hash.
     */
    private double score;

    public PKSPeak(Chromosome chr, Region region, int center, double score) {
        this.chr = chr;
        this.region = region;
        this.center = center;
        this.setScore(score);
    }

    public void setScore(double score) {
        this.score = score;
    }

    public double getScore() {
        return score;
    }

    /**
     * Computed on each call from the current score through the one-sided z-test helper, so it
     * follows any setScore change.
     */
    public double getPValue() {
        return MachineLearningUtils.getOneSidedZtestPvalue(score);
    }

    public Chromosome getChromosome() {
        return chr;
    }

    public Feature asFeature() {
        Feature peak = new Feature("Peak", region, PKSTools.PKS_PEAK_FEATURE_TYPE);
        // The stored center is zero-based and the annotation is one-based, so center 15 is written
        // as 16. fromFeature subtracts the 1 again.
        peak.addAnnotation("Center of peak", center + 1);
        peak.addAnnotation("Length", region.getSize());
        peak.addAnnotation("Peak shape score", score);
        peak.addAnnotation("P-value", getPValue());
        return peak;
    }

    public static PKSPeak fromFeature(Chromosome chr, Feature feature) {
        Region region = feature.getRegion();
        // The default is one past the midpoint of the region's extremes: 10 and 20 give 16, so
        // with no annotation the subtraction below yields 15.
        int center = (1 + (region.getFirstPos().getMin() + region.getLastPos().getMax()) / 2);
        center = parseFeatureAnnotationInt(feature, "Center of peak", center) - 1;
        // A missing or unparsable score annotation leaves the score NaN.
        double score = parseFeatureAnnotationDouble(feature, "Peak shape score", Double.NaN);
        return new PKSPeak(chr, region, center, score);
    }

    public int getCenter() {
        return center;
    }

    public Region getRegion() {
        return region;
    }

    /**
     * Takes an Integer directly and truncates any other Number through intValue. Strings that
     * StringTools accepts as Java integers are parsed. Null or any other text returns defValue,
     * while a string that passes the check but fails Integer.parseInt raises
     * IllegalStateException.
     */
    private static int parseFeatureAnnotationInt(Feature feature, String annotation, int defValue) {
        Object obj = feature.getFirstAnnotation(annotation);
        if (obj == null)
            return defValue;
        if (obj instanceof Integer)
            return (Integer) obj;
        if (obj instanceof Number)
            return ((Number) obj).intValue();
        String str = obj.toString();
        if (StringTools.isJavaInteger(str)) {
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException nfe) {
                throw new IllegalStateException("Failed to parse int");
            }
        }
        return defValue;
    }

    /**
     * Uses the same resolution order as the int variant: Double, then other Number, then strings
     * matching JAVA_DOUBLE_PATTERN, otherwise defValue.
     */
    static double parseFeatureAnnotationDouble(Feature feature, String annotation, double defValue) {
        Object obj = feature.getFirstAnnotation(annotation);
        if (obj == null)
            return defValue;
        if (obj instanceof Double)
            return (Double) obj;
        if (obj instanceof Number)
            return ((Number) obj).doubleValue();
        String str = obj.toString();
        if (StringTools.JAVA_DOUBLE_PATTERN.matcher(str).matches()) {
            try {
                return Double.parseDouble(str);
            } catch (NumberFormatException nfe) {
                throw new IllegalStateException("Failed to parse double");
            }
        }
        return defValue;
    }

    @Override
    public int compareTo(PKSPeak that) {
        // The arguments are swapped so that higher scores sort first: this=3.0 and that=1.0 gives
        // -1. Double.compare ranks NaN above every number, so NaN scores come first.
        int rc = Double.compare(that.score, score);
        if (rc != 0)
            return rc;
        rc = chr.compareTo(that.chr);
        if (rc != 0)
            return rc;
        return center - that.center;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + center;
        result = prime * result + ((chr == null) ? 0 : chr.hashCode());
        result = prime * result + ((region == null) ? 0 : region.hashCode());
        long temp;
        temp = Double.doubleToLongBits(score);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PKSPeak other = (PKSPeak) obj;
        if (center != other.center)
            return false;
        if (chr == null) {
            if (other.chr != null)
                return false;
        } else if (!chr.equals(other.chr))
            return false;
        if (region == null) {
            if (other.region != null)
                return false;
        } else if (!region.equals(other.region))
            return false;
        // Comparing bit patterns makes NaN equal to NaN, consistent with hashCode, but keeps 0.0
        // and -0.0 distinct.
        if (Double.doubleToLongBits(score) != Double.doubleToLongBits(other.score))
            return false;
        return true;
    }

    /**
     * Orders by the chromosome's index in the genome, then center, then region start, then
     * ascending score, and finally p-value.
     */
    static final Comparator<PKSPeak> getAscendingStartComparator(final Genome genome) {
        return new Comparator<PKSPeak>() {
            @Override
            public int compare(PKSPeak p1, PKSPeak p2) {
                int rc = indexOfChromosome(genome, p1.getChromosome()) - indexOfChromosome(genome, p2.getChromosome());
                if (rc != 0)
                    return rc;
                rc = p1.getCenter() - p2.getCenter();
                if (rc != 0)
                    return rc;
                rc = Region.ASCENDING_START_COMPARATOR.compare(p1.getRegion(), p2.getRegion());
                if (rc != 0)
                    return rc;
                rc = Double.compare(p1.getScore(), p2.getScore());
                if (rc != 0)
                    return rc;
                return Double.compare(p1.getPValue(), p2.getPValue());
            }
        };
    }

    static int indexOfChromosome(final Genome genome, Chromosome chr) {

        // If this chromosome object is not found in the genome, the genome's compatible
        // counterpart is looked up instead.
        int rc = genome.indexOf(chr);
        if (rc < 0)
            rc = genome.indexOf(genome.getCompatibleChromosome(chr));

        return rc;
    }

    @Override
    public String toString() {
        // Prints the center one-based, as in the feature annotation, and the score to five
        // decimals.
        return String.format("[PKSPeak: chromosome=%s, center=%d region=%s, score=%.5f]", chr.getName(), center + 1,
                region.toUserString(), score);
    }

}
