/*
 * Writes the features of a genome track as tab-separated BED lines, one per feature, walking the
 * genome's chromosomes in order and reporting progress after each one. For expression tracks, a
 * first pass finds the finite minimum and maximum expression values, and a second pass scales each
 * feature's value to a 0–1000 score on a log scale. On circular chromosomes, a feature that wraps
 * the origin is accepted only as two intervals touching both ends of the chromosome. Problems that
 * still allow output go into the warnings collection, while features that BED cannot express raise
 * ExportException.
 */
package com.zalvevio.api.clc.io.parser;

import com.zalvevio.api.base.io.ExportException;
import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionFeature;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.IntervalTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BedWriter {

    private static final String NEW_LINE = Platform.getLineSeparator();
    private static final String COLUMN_SEPARATOR = "\t";
    public static final String EMPTY_FIELD = ".";
    private static final String WHITESPACE_REGEXP = "\\s+";
    /**
     * Upper bound of BED scores: calculateScore maps the highest expression to it, and
     * featureToBed clamps every score into 0..MAX_SCORE.
     */
    private static final int MAX_SCORE = 1000;





    /**
     * The writer wraps the caller's stream and is flushed but not closed, so closing stays with
     * the caller. An InterruptedException raised in the loop ends the export with a warning
     * instead of propagating, and the lines already written are still flushed.
     */
    public static final void writeBed(Track<Feature> track, OutputStream outputStream, Activity activity, Collection<String> warnings) throws IOException, ExportException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream));
        boolean anythingWritten = false;
        try{
            Genome genome = track.getGenome();

            DoubleDouble minAndMax = null;
            // Only expression tracks get scores; features of other tracks are written with score
            // 0.
            if(track instanceof ExpressionTrack) {
                minAndMax = calculateMinAndMaxExpressionValue((ExpressionTrack)track);
            }
            long totalGenomeLength = genome.getLength();
            long totalGenomePosition = 0L;
            for(Chromosome chromosome : genome) {
                String chromosomeName = chromosome.getName();
                activity.checkStop();
                TrackCursor cursor = track.getTracklet(chromosome).getCursor();
                while(cursor.hasNext()) {
                    Feature feature = (Feature) cursor.next().get();

                    int score = 0;
                    if(track instanceof ExpressionTrack) {
                        score = calculateScore(feature, minAndMax.d1, minAndMax.d2);
                    }

                    if(chromosome.isCircular()) {
                        circularFeatureToBed(chromosomeName, chromosome.getLength(), (Feature)feature, score, null, writer, warnings);
                    } else {
                        featureToBed(chromosomeName, (Feature)feature, score, null, writer, warnings);
                    }
                    // featureToBed does not end the line, so the separator is added here after
                    // each feature.
                    writer.write(NEW_LINE);
                    anythingWritten = true;
                }
                totalGenomePosition += chromosome.getLength();
                // Progress is the summed length of the finished chromosomes out of the total
                // genome length.
                activity.setProgress(totalGenomePosition , totalGenomeLength);
            }
        } catch (InterruptedException e) {
            warnings.add("Error occurred while exporting bed file: " + e.getMessage());
        }
        writer.flush();
        if(!anythingWritten) {
            warnings.add("Please check input, no relevant annotations that can be exported!");
        }
    }

    /**
     * NaN and infinite values are skipped so they cannot stretch the range; if no finite value
     * exists, min stays at MAX_VALUE and max at -MAX_VALUE.
     */
    private static DoubleDouble calculateMinAndMaxExpressionValue(ExpressionTrack expressionTrack) {
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        Genome genome = expressionTrack.getGenome();
        for(Chromosome chromosome : genome) {
            TrackCursor expressionTrackCursor = expressionTrack.getTracklet(chromosome).getCursor();
            while(expressionTrackCursor.hasNext()) {
                Feature feature = (Feature) expressionTrackCursor.next().get();
                double expr = ExpressionFeature.extractExpressionValue(feature);
                if(!Double.isFinite((double)expr)) continue;
                if(expr < min) {
                    min = expr;
                }
                // Max is updated only when expr is strictly greater; equal or smaller values skip
                // to the next feature.
                if(!(expr > max)) continue;
                max = expr;
            }
        }
        return DoubleDouble.with((double)min, (double)max);
    }

    /**
     * Score is log(expr - min + 1) / log(max - min + 1) times 1000, truncated. E.g. with min 0 and
     * max 99, expr 9 gives log 10 / log 100 = 0.5, so 500; expr at min gives 0 and at max gives
     * 1000. Equal min and max would make the denominator log 1 = 0, so 0 is returned instead.
     */
    private static int calculateScore(Feature feature, double minExprValue, double maxExprValue){
        final double expressionValue = ExpressionFeature.extractExpressionValue(feature);
        if (Double.isNaN(expressionValue) || minExprValue == maxExprValue) {
            return 0;
        }
        // Infinite values lie outside the finite range, so they are pinned to the top or bottom
        // score.
        if (expressionValue == Double.POSITIVE_INFINITY) {
            return MAX_SCORE;
        }
        if (expressionValue == Double.NEGATIVE_INFINITY) {
            return 0;
        }
        double score = Math.log((expressionValue - minExprValue + 1)) / Math.log((maxExprValue - minExprValue + 1));
        return (int) (score * 1000);
    }

    /**
     * Null and any strand other than PLUS or MINUS become the BED empty field.
     */
    static final String getStrand(Region.Strand strand) {
        if (strand == null)
            return EMPTY_FIELD;
        switch (strand) {
            case MINUS:
                return "-";
            case PLUS:
                return "+";
            default:
                return EMPTY_FIELD;
        }
    }

    static void circularFeatureToBed(String chromosomeName, int chromosomeSize, final Feature feature, int score, final Color color, final Appendable appendable, Collection<String> warnings) throws IOException, ExportException {
        final Region region = feature.getRegion();
        final Interval boundingInterval = region.getBoundingInterval();
        // A feature wraps when its bounding interval starts before its first listed interval, i.e.
        // that interval is not the leftmost one.
        final boolean featureWrapsCircularChromosome = boundingInterval.getFirstPos().getMin() < region.getIntervalAt(0).getFirstPos().getMin();
        if(!region.isSimple() && featureWrapsCircularChromosome) {
            // After sorting by start, the first interval must begin at 0 and the second must end
            // at the chromosome size; the feature is then rewritten with its intervals in
            // ascending order and spans the whole chromosome in one BED line.
            if(region.numIntervals() == 2) {
                List<Interval> listOfIntervals = CreateList.from(region.getIntervalIterator());
                Collections.sort(listOfIntervals, IntervalTools.ASCENDING_FIRST_POSITION_COMPARATOR);
                int blockStart = listOfIntervals.get(0).getFirstPos().getMin() - 0;
                int chromosomeEnd = listOfIntervals.get(1).getLastPos().getMax();
                if(blockStart == 0 && chromosomeEnd == chromosomeSize) {
                    featureToBed(chromosomeName, feature.getFeatureWithRegion(new Region(listOfIntervals)), score, color, appendable, warnings);
                    return;
                }
                // throwException never returns, so this path and a count other than two both end
                // in ExportException.
                throwException(feature, "The first 'block start' was non-zero. This would produce invalid BED output.");
            }
            throwException(feature, "Regions with multiple intervals wrapping around circular chromosomes cannot be correctly exported in BED format.");
        }else{
            // Simple regions and regions that do not wrap take the same path as on linear
            // chromosomes.
            featureToBed(chromosomeName, feature, score, color, appendable, warnings);
        }
    }

    /**
     * Appends one BED line with no line separator: chrom, start, end, name, score, strand,
     * thickStart and thickEnd equal to start and end, RGB or 0, block count, then block sizes and
     * block starts, each list ending with a comma.
     */
    static final void featureToBed(String chromosomeName, Feature feature, int score, Color color, final Appendable appendable, Collection<String> warnings) throws IOException, ExportException {
        Region region = feature.getRegion();
        // Scores are clamped, e.g. -5 becomes 0 and 1200 becomes 1000, and the same warning text
        // is added for each clamped feature.
        if(score < 0) {
            score = 0;
            warnings.add("Some scores were out of range [0, 1000]. Values smaller than 0 have been changed to 0 and values greater than 1000 have been changed to 1000.");
        }
        if(score > MAX_SCORE) {
            score = MAX_SCORE;
            warnings.add("Some scores were out of range [0, 1000]. Values smaller than 0 have been changed to 0 and values greater than 1000 have been changed to 1000.");
        }
        String featureName = feature.getName();
        if(Null.isEmpty(featureName)) {
            featureName = EMPTY_FIELD;
        }
        // Each run of whitespace in a name becomes one underscore, so the name cannot break the
        // tab-separated columns; e.g. "my  gene" becomes "my_gene".
        if(featureName.matches(".*"+WHITESPACE_REGEXP+".*")) {
            featureName = featureName.replaceAll(WHITESPACE_REGEXP, "_");
            warnings.add("Some feature names contained tabs, these are replaced by a space in the bed file.");
        }
        // Mixed strands only produce a warning; the strand that is written comes from
        // region.getStrand().
        if(!region.isSingleInterval()) {
            Iterator<Interval> intervalIter = region.getIntervalIterator();
            Region.Strand strand = intervalIter.next().getStrand();
            while(intervalIter.hasNext()) {
                if(intervalIter.next().getStrand() == strand) continue;
                warnings.add("Some features contained multiple intervals with different strand information. This information cannot be exported to a bed file.");
            }
        }
        // Uses the widest bounds of possibly uncertain positions, the min of the first and the max
        // of the last, and warns when either position is not exact.
        int chromStart = region.getFirstPos().getMin();
        int chromEnd = region.getLastPos().getMax();
        if(region.getFirstPos().getMax() != chromStart || chromEnd != region.getLastPos().getMin()) {
            warnings.add("Some features contained intervals with undefined boundaries. The largest possible intervals were exported.");
        }
        appendable.append(chromosomeName).append(COLUMN_SEPARATOR);
        appendable.append(String.valueOf(chromStart)).append(COLUMN_SEPARATOR);
        appendable.append(String.valueOf(chromEnd)).append(COLUMN_SEPARATOR);
        appendable.append(featureName).append(COLUMN_SEPARATOR);
        appendable.append(String.valueOf(score)).append(COLUMN_SEPARATOR);
        String strand = getStrand(region.getStrand());
        appendable.append(strand).append(COLUMN_SEPARATOR);
        appendable.append(String.valueOf(chromStart)).append(COLUMN_SEPARATOR);
        appendable.append(String.valueOf(chromEnd)).append(COLUMN_SEPARATOR);
        if(color != null) {
            appendable.append(String.valueOf(color.getRed())).append(",");
            appendable.append(String.valueOf(color.getGreen())).append(",");
            appendable.append(String.valueOf(color.getBlue()));
        } else
            appendable.append(String.valueOf(0));
        appendable.append(COLUMN_SEPARATOR).append(String.valueOf(region.numIntervals())).append(COLUMN_SEPARATOR);

        // Block sizes come from each interval's getMaxLength; the last one is kept for the end
        // check below.
        Iterator<Interval> intervalIterator = region.getIntervalIterator();
        int value = 0;
        while(intervalIterator.hasNext()) {
            Interval interval = intervalIterator.next();
            value = interval.getMaxLength();
            appendable.append(String.valueOf(value)).append(",");
        }
        int lastBlockSize = value;
        appendable.append(COLUMN_SEPARATOR);
        intervalIterator = region.getIntervalIterator();
        // Block starts are relative to chromStart, and the first must be 0.
        value = intervalIterator.next().getFirstPos().getMin() - chromStart;
        if(value != 0) {
            throwException(feature, "The first 'block start' was non-zero. This would produce invalid BED output.");
        }
        appendable.append(String.valueOf(value));
        appendable.append(",");
        while(intervalIterator.hasNext()) {
            Interval interval = intervalIterator.next();
            value = interval.getFirstPos().getMin() - chromStart;
            appendable.append(String.valueOf(value));
            appendable.append(",");
        }
        // The last block must end exactly at chromEnd; e.g. start 100, end 200, last block start
        // 80 and size 20 passes, since 80 + 20 = 200 - 100.
        if(value + lastBlockSize != chromEnd - chromStart) {
            throwException(feature, "The final 'block start' position plus the final 'block size' value did not equal 'chromosome end' minus 'chromosome start'.");
        }
    }

    /**
     * Always throws, so callers can use it to stop exporting the current feature.
     */
    static void throwException(Feature feature, String cause) throws ExportException {
        throw new ExportException("Unable to export ["+(Object)feature.toUserString()+"]"+". "+cause);
    }
}
