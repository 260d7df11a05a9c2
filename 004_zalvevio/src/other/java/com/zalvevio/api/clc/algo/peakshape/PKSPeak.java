/*
 * Represents one scored peak on a chromosome, holding its region, a 0-based center and a score
 * that can be changed. asFeature writes the center 1-based, together with the length, the score
 * and a p-value derived from the score. fromFeature reads these back, falling back to the region
 * midpoint for the center and to NaN for the score. The natural ordering puts higher scores first,
 * while getAscendingStartComparator orders peaks by position within a Genome. The score takes part
 * in equals and hashCode, so setScore changes both.
 */
package com.zalvevio.api.clc.algo.peakshape;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algo.peakshape.util.MachineLearningUtils;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Comparator;

/*
 * A predicted peak on a chromosome.
 */
public final class PKSPeak implements Comparable<PKSPeak> {

    private final Chromosome chr;
    private final Region region;
    private final int center;
    /**
     * This is the only field that is not final; it is set through setScore, including from the
     * constructor.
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
    public double getPValue()
    {
    	
    	// The p-value is recomputed on each call, treating the score as a z statistic for a
    	// one-sided test.
    	return MachineLearningUtils.getOneSidedZtestPvalue(score);
    }
    
    
    public Chromosome getChromosome() {
        return chr;
    }
    
    /**
     * Converts a Peak to a Feature.
     */
    public Feature asFeature() {
        Feature f = new Feature("Peak", region, PKSTools.PKS_PEAK_FEATURE_TYPE);
        // The stored center is 0-based, so one is added for the annotation; fromFeature subtracts
        // it again.
        f.addAnnotation("Center of peak", center + 1);
        f.addAnnotation("Length", region.getSize());
        f.addAnnotation("Peak shape score", score);
        f.addAnnotation("P-value", getPValue());
        return f;
    }
    
    /**
     * Generates a Peak object from a Feature.
     * This method searches for the following annotations:
     * "Center of peak" - integer specifying the center of the peak.
     * "Peak shape score" - numeric score used for comparing peaks
     */
    public static PKSPeak fromFeature(Chromosome c, Feature f) {
        Region region = f.getRegion();
        // For example, a region spanning 100 to 200 with no annotation gives (300/2+1)-1 = 150. An
        // annotation of 151 also gives 150.
        int centerOfPeak = parseFeatureAnnotationInt(f, "Center of peak", (region.getFirstPos().getMin() + region.getLastPos().getMax()) / 2 + 1) - 1;
        // A missing or unparsable score becomes NaN, and getPValue then works from that NaN.
        double score = parseFeatureAnnotationDouble(f, "Peak shape score", Double.NaN);
        return new PKSPeak(c, region, centerOfPeak, score);
    }

    /**
     * @return the center
     */
    public int getCenter() {
        return center;
    }

    /**
     * @return the region
     */
    public Region getRegion() {
        return region;
    }

    /**
     * Resolution order is: a missing annotation gives the default, an Integer is used directly,
     * and any other Number is truncated (151.7 becomes 151). Anything else is parsed from its
     * string form.
     */
    private static int parseFeatureAnnotationInt(Feature f, String name, int defaultValue) {
        Object o = f.getFirstAnnotation(name);
        if (o == null) {
            return defaultValue;
        }
        if (o instanceof Integer) {
            return ((Integer) o).intValue();
        }
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        String n = o.toString();
        // A string that fails isJavaInteger gives the default. A string that passes it but is
        // still rejected by Integer.parseInt reaches the IllegalStateException.
        if (!StringTools.isJavaInteger(n)) {
            return defaultValue;
        }
        try {
            int ret = Integer.parseInt(n);
            return ret;
        } catch (NumberFormatException ex) {
        }
        throw new IllegalStateException("Failed to parse int");
    }

    /**
     * Mirrors parseFeatureAnnotationInt for doubles, screening strings with JAVA_DOUBLE_PATTERN
     * before calling Double.parseDouble.
     */
    static double parseFeatureAnnotationDouble(Feature f, String name, double defaultValue) {
        Object o = f.getFirstAnnotation(name);
        if (o == null) {
            return defaultValue;
        }
        if (o instanceof Double) {
            return ((Double) o).doubleValue();
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        String n = o.toString();
        if (!StringTools.JAVA_DOUBLE_PATTERN.matcher(n).matches()) {
            return defaultValue;
        }
        try {
            double ret = Double.parseDouble(n);
            return ret;
        } catch (NumberFormatException ex) {
        }
        throw new IllegalStateException("Failed to parse double");
    }

    @Override
    public int compareTo(PKSPeak p) {
        // The arguments are swapped so that higher scores sort first: for scores 5 and 3, the peak
        // scoring 5 comes before. Ties are broken by chromosome and then by ascending center.
        int t = Double.compare(p.score, score);
        if (t != 0) {
            return t;
        }
        t = chr.compareTo(p.chr);
        if (t != 0) {
            return t;
        }
        return center - p.center;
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
        // The score's 64 bits are folded into 32 in the same way as Double.hashCode, which stays
        // consistent with the bitwise comparison in equals.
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
        final PKSPeak other = (PKSPeak) obj;
        if (center != other.center) {
            return false;
        }
        if (chr == null) {
            if (other.chr != null) {
                return false;
            }
        } else if (!chr.equals(other.chr)) {
            return false;
        }
        if (region == null) {
            if (other.region != null) {
                return false;
            }
        } else if (!region.equals(other.region)) {
            return false;
        }
        // Comparing bit patterns makes NaN equal to NaN but treats 0.0 and -0.0 as different.
        if (Double.doubleToLongBits(score) != Double.doubleToLongBits(other.score)) {
            return false;
        }
        return true;
    }

    static final Comparator<PKSPeak> getAscendingStartComparator(final Genome genome) {
        return new Comparator<PKSPeak>() {

            @Override
            public int compare(PKSPeak o1, PKSPeak o2) {
                // Chromosomes are ordered by their index in the genome, not by name. Within a
                // chromosome the order is by center, then region start, then score, then p-value.
                int t = indexOfChromosome(genome, o1.getChromosome()) - indexOfChromosome(genome, o2.getChromosome());
                if (t != 0) {
                    return t;
                }
                t = o1.getCenter() - o2.getCenter();
                if (t != 0) {
                    return t;
                }
                t = Region.ASCENDING_START_COMPARATOR.compare(o1.getRegion(), o2.getRegion());
                if (t != 0) {
                    return t;
                }
                t = Double.compare(o1.getScore(), o2.getScore());
                if (t != 0) {
                    return t;
                }
                return Double.compare(o1.getPValue(), o2.getPValue());
            }
        };
    }

    static int indexOfChromosome(Genome genome, Chromosome chrom) {
        int index = genome.indexOf(chrom);
        if (index >= 0) {
            return index;
        }
        // When the chromosome is not in the genome, its compatible counterpart is looked up.
        // Whatever indexOf returns for that counterpart is used as is.
        Chromosome chrom2 = genome.getCompatibleChromosome(chrom);
        return genome.indexOf(chrom2);
    }

    @Override
    public String toString() {
        // The center is printed 1-based, matching the annotation written by asFeature.
        return String.format("[PKSPeak: chromosome=%s, center=%d region=%s, score=%.5f]", chr.getName(), center + 1, region.toUserString(), score);
    }
}
