/*
 * Holds one called peak: its chromosome, region, 0-based center and a mutable score, with a
 * one-sided z-test p-value derived on demand. asFeature and fromFeature carry a peak to and from a
 * Feature, storing the center 1-based under the annotation name that both methods use. Length and
 * p-value are written out but never read back. The natural ordering puts higher scores first,
 * while getAscendingStartComparator orders peaks by genome position instead.
 */
package com.zalvevio.api.clc.algo.peakshape;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algo.peakshape.util.MachineLearningUtils;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Comparator;
import java.util.regex.Matcher;

/**
 * A simple class that holds the important results of a peak calling run.
 */
public final class PKSPeak implements Comparable<PKSPeak> {

    private final Chromosome chr;
    private final Region region;
    private final int center;
    /**
     * Not final and part of hashCode and equals, so changing it through setScore changes the
     * peak's hash and equality.
     */
    private double score;

    public PKSPeak(Chromosome chr, Region region, int center, double score) {
        this.chr = chr;
        this.region = region;
        this.center = center;
        setScore(score);
    }

    /**
     * @param score the score to set
     */
    public void setScore(double score) {
        this.score = score;
    }


    /**
     * @return the score
     */
    public double getScore() {
        return this.score;
    }

    public double getPValue() {
        // The score itself is passed as the statistic of a one-sided z test.
        return MachineLearningUtils.getOneSidedZtestPvalue((double) this.score);
    }

    /**
     * Returns the chromosome the peak belongs to.
     */
    public Chromosome getChromosome() {
        return this.chr;
    }

    /**
     * Converts this PKSPeak to a feature.
     */
    public Feature asFeature() {
        // create feature
        @SuppressWarnings("deprecation")
		Feature feature = new Feature("Peak", this.region, PKSTools.PKS_PEAK_FEATURE_TYPE);

        // add annotations
        feature.addAnnotation("Center of peak", (int) (this.center + 1));
        feature.addAnnotation("Length", this.region.getSize());
        feature.addAnnotation("Peak shape score", this.score);
        feature.addAnnotation("P-value", this.getPValue());

        return feature;
    }

    /**
     * Static factory method. Use to reconstitute a PKSPeak from a feature.
     */
    public static PKSPeak fromFeature(Chromosome chromosome, Feature feature) {
        Region region = feature.getRegion();
        // Without a center annotation, the region midpoint is built 1-based and then shifted back:
        // first min 100 and last max 200 give 1 + 150 = 151, minus 1 is 150.
        int center = parseFeatureAnnotationInt(feature, "Center of peak", 1 + (region.getFirstPos().getMin() + region.getLastPos().getMax()) / 2) - 1;
        // A missing or non-numeric score annotation becomes NaN.
        double score = parseFeatureAnnotationDouble(feature, "Peak shape score", Double.NaN);
        return new PKSPeak(chromosome, region, center, score);
    }

    /**
     * Returns the center of the peak, 0-based.
     */
    public int getCenter() {
        return this.center;
    }

    /**
     * Returns the region on the chromosome
     */
    public Region getRegion() {
        return this.region;
    }

    private static int parseFeatureAnnotationInt(Feature feature, String annotationName, int defaultValue) {
        Object o = feature.getFirstAnnotation(annotationName);
        if (o == null)
            return defaultValue;
        // Integer values are returned directly; other Number values are truncated by intValue, so
        // 3.7 gives 3.
        if (o instanceof Integer)
            return (int) o;
        if (o instanceof Number)
            return ((Number) o).intValue();
        String s = o.toString();
        // A string that passes the integer check but that Integer.parseInt still rejects raises
        // IllegalStateException; any other string falls back to the default.
        if (StringTools.isJavaInteger(s)) {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                throw new IllegalStateException("Failed to parse int");
            }
        }
        return defaultValue;
    }

    static double parseFeatureAnnotationDouble(Feature feature, String annotationName, double defaultValue) {
        Object o = feature.getFirstAnnotation(annotationName);
        if (o == null)
            return defaultValue;
        if (o instanceof Double)
            return (double) o;
        if (o instanceof Number)
            return ((Number) o).doubleValue();
        String s = o.toString();
        // Only strings matching the Java double pattern are parsed; the rest yield the default.
        Matcher m = StringTools.JAVA_DOUBLE_PATTERN.matcher(s);
        if (m.matches()) {
            try {
                return Double.parseDouble(s);
            } catch (NumberFormatException e) {
                throw new IllegalStateException("Failed to parse double");
            }
        }
        return defaultValue;
    }

    @Override
    public int compareTo(PKSPeak o) {
        // The arguments are reversed so higher scores sort first; ties fall to chromosome order,
        // then ascending center.
        int c = Double.compare(o.score, this.score);
        if (c != 0)
            return c;
        c = this.chr.compareTo(o.chr);
        if (c != 0)
            return c;
        c = this.center - o.center;
        return c;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.center;
        result = prime * result + ((this.chr == null) ? 0 : this.chr.hashCode());
        result = prime * result + ((this.region == null) ? 0 : this.region.hashCode());
        long temp;
        // Comparing bit patterns here and in equals makes NaN scores equal to each other and keeps
        // 0.0 apart from -0.0, and both methods agree on this.
        temp = Double.doubleToLongBits(this.score);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        PKSPeak other = (PKSPeak) obj;
        if (this.center != other.center) {
            return false;
        }
        if (this.chr == null) {
            if (other.chr != null) {
                return false;
            }
        } else if (!this.chr.equals(other.chr)) {
            return false;
        }
        if (this.region == null) {
            if (other.region != null) {
                return false;
            }
        } else if (!this.region.equals(other.region)) {
            return false;
        }
        if (Double.doubleToLongBits(this.score) != Double.doubleToLongBits(other.score)) {
            return false;
        }
        return true;
    }

    static final Comparator<PKSPeak> getAscendingStartComparator(final Genome genome) {
        return new Comparator<PKSPeak>() {

            @Override
            public int compare(PKSPeak p1, PKSPeak p2) {
                // Orders by the chromosome's position in the genome, then by center and region
                // start, then by ascending score and p-value.
                int c = indexOfChromosome(genome, p1.getChromosome())
                        - PKSPeak.indexOfChromosome(genome, p2.getChromosome());
                if (c != 0)
                    return c;
                c = p1.getCenter() - p2.getCenter();
                if (c != 0)
                    return c;
                c = Region.ASCENDING_START_COMPARATOR.compare(p1.getRegion(), p2.getRegion());
                if (c != 0)
                    return c;
                c = Double.compare(p1.getScore(), p2.getScore());
                if (c != 0)
                    return c;
                c = Double.compare(p1.getPValue(), p2.getPValue());
                return c;
            }
        };
    }

    static int indexOfChromosome(Genome genome, Chromosome chr) {
        int idx = genome.indexOf(chr);
        // When the chromosome object is not found directly, the lookup is retried with the
        // genome's compatible chromosome, and the result of that second lookup is returned as is.
        if (idx < 0) {
            chr = genome.getCompatibleChromosome(chr);
            idx = genome.indexOf(chr);
        }
        return idx;
    }

    @Override
    public String toString() {
        // The center is printed 1-based, matching the Feature annotation.
        return String.format("[PKSPeak: chromosome=%s, center=%d region=%s, score=%.5f]",
                this.chr.getName(), this.center + 1, this.region.toUserString(), this.score);
    }
}
