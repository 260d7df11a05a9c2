/*
 * Exports the features of a genome track as tab-separated BED lines, one per feature, going
 * chromosome by chromosome in genome order. writeBed walks each chromosome's cursor and hands each
 * feature to featureToBed. featureToBed clamps and cleans the values, appends 6, 9 or 12 columns
 * to any Appendable, and adds warning messages to the caller's collection instead of failing. For
 * expression tracks, a first pass over the whole track finds the finite minimum and maximum
 * expression values. Each feature's score is then log-scaled between them into 0 to 1000; other
 * tracks get score 0.
 */
package com.zalvevio.api.clc.io.parser;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionFeature;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.Iterator;

public class BedWriter {

    /**
     * Warning message listing
     */
    public static final String WARNING_SCORE;
    public static final String WARNING_NAME;
    public static final String WARNING_STRAND;
    public static final String WARNING_OPEN;
    public static final String WARNING_EMPTY;

    private static final String NEW_LINE;
    private static final String COLUMN_SEPARATOR;

    /**
     * Maximum score value for expression data when exported to a BED file
     */
    private static final int MAX_SCORE = 1000;

    public static final void writeBed(Track<Feature> track, OutputStream out, Activity activity, Collection<String> warnings) throws IOException {
        // Stays true until a feature line has been written; it decides whether the empty-output
        // warning is added at the end.
        boolean empty = true;
        // The writer is only flushed, never closed, so out stays open for the caller; with no
        // charset given, the platform default encoding is used.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
        try {

            Genome genome = track.getGenome();
            DoubleDouble minMax = null;
            // The extra pass is made only for expression tracks; minMax stays null otherwise and
            // is read only under the same instanceof test below.
            if (track instanceof ExpressionTrack) {
                minMax = calculateMinAndMaxExpressionValue((ExpressionTrack) track);
            }
            for (Chromosome chromosome : genome) {
                final String chrName = chromosome.getName();
                final double length = (double) chromosome.getLength();
                // Each chromosome gets a share of the progress equal to its length over the genome
                // length, e.g. a chromosome of length 50 in a genome of length 200 gets 0.25.
                Activity childActivity = activity.getChildActivity(length / genome.getLength());
                childActivity.checkStop();

                TrackCursor cursor = track.getTracklet(chromosome).getCursor();

                while (cursor.hasNext()) {

                    final Feature feature = (Feature) cursor.next().get();
                    // score for expression track
                    // in case of a different track just submit a score 0
                    int score = 0;
                    if (track instanceof ExpressionTrack) {
                        score = calculateScore(feature, minMax.d1, minMax.d2);
                    }
                    // No colour is passed, so multi-interval features get colour column 0 and
                    // single-interval features stop after the strand column.
                    featureToBed(chrName, feature, score, null, writer, warnings);
                    writer.write(NEW_LINE);
                    empty = false;

                }
                childActivity.setProgress(1);
            }
        } catch (InterruptedException ie) {
            // A stop surfacing as InterruptedException ends the export early and turns the message
            // into a warning; lines already written are still flushed below.
            warnings.add("Error occurred while exporting bed file: " + ie.getMessage());
        }
        writer.flush();

        if (empty) {
            warnings.add(WARNING_EMPTY);
        }

    }

    /**
     * NaN and infinite values are skipped so they cannot stretch the range; if no finite value
     * exists, min stays Double.MAX_VALUE and max stays -Double.MAX_VALUE.
     */
    private static DoubleDouble calculateMinAndMaxExpressionValue(final ExpressionTrack track) {

        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;

        for (Chromosome chromosome : track.getGenome()) {

            TrackCursor cursor = track.getTracklet(chromosome).getCursor();

            while (cursor.hasNext()) {

                Feature feature = (Feature) cursor.next().get();
                double value = ExpressionFeature.extractExpressionValue(feature);
                if (!Double.isFinite(value)) {
                    continue;
                }

                if (value < min) {
                    min = value;
                }
                if (value > max) {
                    max = value;
                }

            }
        }

        return DoubleDouble.with(min, max);

    }

    /**
     * Computes log(expr - min + 1) / log(max - min + 1) * 1000, truncated to int; e.g. min 0, max
     * 99, expr 9 gives ln 10 / ln 100 = 0.5, so score 500. NaN and a flat range (min equal to max)
     * score 0, +infinity scores 1000 and -infinity 0, since the range holds only finite values.
     */
    private static int calculateScore(Feature feature, double min, double max) {
        double expr = ExpressionFeature.extractExpressionValue(feature);

        // logarithmic scaling of the expression value into [0, MAX_SCORE]
        int score = 0;
        if (!Double.isNaN(expr) && min != max) {
            if (expr == Double.POSITIVE_INFINITY) {
                score = MAX_SCORE;
            } else if (expr == Double.NEGATIVE_INFINITY) {
                score = 0;
            } else {
                // Adding 1 makes the logarithm 0 at the minimum itself, so the minimum scores 0
                // and the maximum scores exactly 1000.
                final double log = Math.log(expr - min + 1.0d); //we always have expr >= min
                final double log2 = Math.log(max - min + 1.0d);
                double ret = (log / log2) * 1000.0d;
                score = (int) ret;

            }
        }
        return score;
    }

    /**
     * Returns "+" if the strand is Plus, "-" if the strand is Minus and "." if isn't known.
     */
    public static final String getStrand(Region.Strand strand) {
        if (strand == null) {
            return ".";
        } else {
            switch (strand) {
                case MINUS:
                    return "-";
                case PLUS:
                    return "+";
                default:
                    return ".";
            }
        }
    }

    /**
     * Writes a plain six-column line with score 0 and no colour; neither overload appends a line
     * separator.
     */
    public static final void featureToBed(String chromosome, Feature feature, Appendable output, Collection<String> warnings) throws IOException {
        featureToBed(chromosome, feature, 0, null, output, warnings);
    }

    /**
     * Only appends columns; the caller ends the line. Most problems become warnings, but block
     * layouts that BED cannot express throw IllegalStateException.
     */
    public static final void featureToBed(String chromosome, Feature feature, int score, Color color, Appendable output, Collection<String> warnings) throws IOException {

        Region region = feature.getRegion();

        // The score is clamped into 0 to 1000, and the warning is added again for each feature
        // that needs clamping.
        if (score < 0) {
            score = 0;
            warnings.add(WARNING_SCORE);
        }
        if (score > 1000) {
            score = 1000;
            warnings.add(WARNING_SCORE);
        }

        String name = feature.getName();
        // remove problematic tab character inside the bed file format
        if (name.contains("\t")) {

            name = name.replaceAll("\t", " ");
            warnings.add(WARNING_NAME);
        }

        // BED supports multiple Intervals but all intervals must have same strand info
        if (!region.isSingleInterval()) {
            Iterator<Interval> intvIt = region.getIntervalIterator();
            Region.Strand strand = intvIt.next().getStrand();
            while (intvIt.hasNext()) {
                if (intvIt.next().getStrand() != strand) {
                    warnings.add(WARNING_STRAND);
                }
            }
        }

        // Positions carry a min and a max; the outermost values are taken, so an uncertain
        // boundary is widened to the largest span.
        int chromosomeStart = region.getFirstPos().getMin();
        int chromosomeEnd = region.getLastPos().getMax();
        // A boundary counts as open when its min and max differ.
        if (region.getFirstPos().getMax() != chromosomeStart || chromosomeEnd != region.getLastPos().getMin()) {
            warnings.add(WARNING_OPEN);
        }

        // first 6 columns of es-bed are compatible with the regular bed format
        // valid bed file requires at least 3 columns: chromosome, start, end or
        // the first 4 columns (chromosome, start, end, name)
        output.append(chromosome).append(COLUMN_SEPARATOR)
                .append(String.valueOf(chromosomeStart)).append(COLUMN_SEPARATOR)
                .append(String.valueOf(chromosomeEnd)).append(COLUMN_SEPARATOR)
                .append(name).append(COLUMN_SEPARATOR)
                .append(String.valueOf(score)).append(COLUMN_SEPARATOR)
                .append(getStrand(region.getStrand()));

        // next 3 columns are essential for proper bed file (track) display
        if (color != null || !region.isSingleInterval()) {

            // Thick start and end always span the whole feature; these columns must be present
            // whenever colour or blocks follow, because BED columns are positional.
            output
                    .append(COLUMN_SEPARATOR)
                    .append(String.valueOf(chromosomeStart)).append(COLUMN_SEPARATOR) // thickstart
                    .append(String.valueOf(chromosomeEnd)).append(COLUMN_SEPARATOR); // thickend
            // color has precedence over structure (if set)
            if (color != null) {
                output.append(String.valueOf(color.getRed())).append(",")
                        .append(String.valueOf(color.getGreen())).append(",")
                        .append(String.valueOf(color.getBlue()));
            } else {
                // 0 is written as the colour placeholder so the block columns after it stay in
                // their positions.
                output.append(String.valueOf(0));
            }

        }

        // These columns are for block regions
        if (!region.isSingleInterval()) {

            // number of blocks (numIntervals() in the case of Region/Intervals) 
            output.append(COLUMN_SEPARATOR).append(String.valueOf(region.numIntervals())).append(COLUMN_SEPARATOR);
            // length of each block (const +getMaxLength+ in case of Interval) 
            Iterator<Interval> intervalIterator = region.getIntervalIterator();
            // Block sizes come from each interval's maximum length; the last one is kept for the
            // closing check below.
            int maxIntervalLength = intervalIterator.next().getMaxLength();
            output.append(String.valueOf(maxIntervalLength));
            while (intervalIterator.hasNext()) {
                maxIntervalLength = intervalIterator.next().getMaxLength();
                output.append(",").append(String.valueOf(maxIntervalLength));
            }
            output.append(COLUMN_SEPARATOR);

            // starting position of each block
            int relativeBlockStart;
            intervalIterator = region.getIntervalIterator();
            // Block starts are offsets from chromosomeStart; e.g. with chromosomeStart 100 and
            // intervals starting at 100 and 300, the column reads 0,200.
            relativeBlockStart = -chromosomeStart + intervalIterator.next().getFirstPos().getMin();
            // check that #relativeBlockStart == 0 (provided bed compatibility)
            if (relativeBlockStart != 0) {
                throw new IllegalStateException("BedWriter: first 'block start' was non-zero. This would produce invalid BED output.");
            }
            output.append(String.valueOf(relativeBlockStart));
            while (intervalIterator.hasNext()) {
                relativeBlockStart = -chromosomeStart + intervalIterator.next().getFirstPos().getMin();
                output.append(",").append(String.valueOf(relativeBlockStart));
            }
            // check that #relativeBlockStart + blockSize(lastInterval) == (chromosomeEnd-chromosomeStart) (provided bed compatibility)
            if (!(relativeBlockStart + maxIntervalLength == chromosomeEnd - chromosomeStart)) {
                // The last block must end at the feature end: in the example above, chromosomeEnd
                // 450 requires a last block size of 150 (200 + 150 = 450 - 100). Columns already
                // appended for this feature stay in the output when either check throws.
                throw new IllegalStateException("BedWriter: the final 'block start' position plus the final 'block size' value did not equal 'chromosome end' minus 'chromosome start'.");
            }

        }
    }

    static {

        WARNING_SCORE = "Some scores were out of range [0, 1000]. Values smaller than 0 have been changed to 0 and values greater than 1000 have been changed to 1000.";
        WARNING_NAME = "Some feature names contained tabs, these are replaced by a space in the bed file.";
        WARNING_STRAND = "Some features contained multiple intervals with different strand information. This information cannot be exported to a bed file.";
        WARNING_OPEN = "Some features contained intervals with undefined boundaries. The largest possible intervals were exported.";
        WARNING_EMPTY = "Please check input, no relevant annotations that can be exported!";

        // The separator comes from the platform, so lines end differently on different systems.
        NEW_LINE = Platform.getLineSeparator();
        COLUMN_SEPARATOR = "\t";
    }
}
