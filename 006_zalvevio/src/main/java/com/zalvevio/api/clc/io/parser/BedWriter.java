/*
 * Writes the features of a track as tab-separated, twelve-column BED lines, one line per feature,
 * walking the chromosomes of the track's genome in order. writeBed works out each feature's score
 * from a "score" annotation, or from its expression value on expression tracks, or else uses 0.
 * Features on circular chromosomes go through circularFeatureToBed, which reorders a two-interval
 * region that wraps the origin before passing it to featureToBed. featureToBed clamps the score,
 * cleans the name and writes block sizes and starts relative to the feature start. Problems it can
 * work around are added to the caller's warnings collection, while blocks that do not line up
 * raise ExportException.
 */
package com.zalvevio.api.clc.io.parser;

import com.zalvevio.api.base.io.ExportException;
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

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This class contains utility methods related to writing to Bed files.
 *
 */
public class BedWriter {
	public static final String SCORE = "score";
	public static final String EMPTY_FIELD = ".";

	static final String ERROR_BLOCK_FINAL = "The final 'block start' position plus the final 'block size' value did not equal 'chromosome end' minus 'chromosome start'.";
	static final String ERROR_BLOCK_START_ZERO = "The first 'block start' was non-zero. This would produce invalid BED output.";
	static final String ERROR_CIRCULAR_MULTI_INTERVAL = "Regions with multiple intervals wrapping around circular chromosomes cannot be correctly exported in BED format.";
	static final String WARNING_SCORE = "Some scores were out of range [0, 1000]. Values smaller than 0 have been changed to 0 " +
                                            "and values greater than 1000 have been changed to 1000.";
	static final String WARNING_NAME = "Some feature names contained tabs, these are replaced by a space in the bed file.";
	static final String WARNING_STRAND = "Some features contained multiple intervals with different strand information. This information cannot be exported to a bed file.";
	static final String WARNING_OPEN = "Some features contained intervals with undefined boundaries. The largest possible intervals were exported.";
	static final String WARNING_EMPTY = "Please check input, no relevant annotations that can be exported!";

	// fields
	private static final String NEW_LINE = Platform.getLineSeparator();
	private static final String COLUMN_SEPARATOR = "\t";
	private static final String WHITESPACE_REGEXP = "\\s+";
	private static final int MAX_SCORE = 1000;

	/**
	 * The writer wraps out and is flushed but never closed here, so the caller keeps ownership of
	 * the stream. An InterruptedException from pm.checkStop ends the export early, keeps the lines
	 * already written and becomes a warning instead of propagating.
	 */
	public static final void writeBed(Track<Feature> ft,
			OutputStream out, Activity pm, Collection<String> warnings )
			throws IOException, ExportException {

		BufferedWriter writer = new BufferedWriter( new OutputStreamWriter(out) );
		boolean exportedSth = false;

		try {
			Genome genome = ft.getGenome();
			// Computed once before writing, as a separate full pass over every feature, and only
			// for expression tracks; it is non-null exactly when calculateScore is reached below.
			ExpressionMinMax expressionMinMax = null;
			if (ft instanceof ExpressionTrack ) {
				expressionMinMax = ExpressionMinMax.of((ExpressionTrack)ft);
			}
			long genomeLength = genome.getLength();
			long chromosomeCounter = 0;
			for( Chromosome chromosome : genome ) {
				String chr = chromosome.getName();
				pm.checkStop();
				TrackCursor<Feature> cursor = ft.getTracklet( chromosome ).getCursor();

				while( cursor.hasNext() ) {
					Feature feature = cursor.next().get();
					Object annotation = feature.getFirstAnnotation(SCORE);
					int score;
					if (annotation == null) {
						if (ft instanceof ExpressionTrack){
							score = calculateScore(feature, expressionMinMax);
						} else {
							score = 0;
						}
					} else {
						String annotationAsString = annotation.toString();
						// A non-integer annotation such as "12.5" falls back to 0 with a warning;
						// integers outside [0, 1000] are clamped later in featureToBed.
						try {
							score = Integer.parseInt(annotationAsString);
						} catch (NumberFormatException e) {
							score = 0;
							warnings.add("Found invalid score: "+annotationAsString);
						}
					}

					if (chromosome.isCircular()) {
						circularFeatureToBed(chr, chromosome.getLength(), feature, score, writer, warnings);
					} else {
						featureToBed( chr, feature, score, writer, warnings );
					}
					// featureToBed writes no terminator, so the line separator is added here once
					// per feature.
					writer.write( NEW_LINE );
					exportedSth = true;

				}
				// Progress advances a whole chromosome at a time; for example, after a first
				// chromosome of 100 in a genome of 400 it reports 100 of 400.
				chromosomeCounter += chromosome.getLength();
				pm.setProgress(chromosomeCounter, genomeLength);
			}

		} catch (InterruptedException e) {
			warnings.add("Error occurred while exporting bed file: " + e.getMessage());
		}
		writer.flush();
		if( !exportedSth ) {
			warnings.add( WARNING_EMPTY );
		}
	}

	/**
	 * Maps the value onto a log scale over the track's finite range: (int)(1000 * ln(v - min + 1)
	 * / ln(max - min + 1)). With min 0 and max 99, v = 9 gives ln 10 / ln 100 = 0.5, so 500; v =
	 * max gives 1000 and v = min gives 0. The cast truncates toward zero.
	 */
	private static int calculateScore(Feature feature, ExpressionMinMax expressionMinMax) {
		double expressionValue = ExpressionFeature.extractExpressionValue(feature);

		// Equal min and max would make logOfRange ln 1 = 0, so this check avoids dividing by zero.
		if (Double.isNaN(expressionValue) || (expressionMinMax.min == expressionMinMax.max)) {
			return 0;
		}

		if (expressionValue == Double.POSITIVE_INFINITY) {
			return MAX_SCORE;
		}
		if (expressionValue == Double.NEGATIVE_INFINITY) {
			return 0;
		}

		double value = Math.log(expressionValue - expressionMinMax.min + 1) / expressionMinMax.logOfRange;
		return (int) (value * MAX_SCORE);
	}

	/**
	 * Holds the finite expression range of a track, with the denominator of calculateScore
	 * precomputed in logOfRange.
	 */
	private static class ExpressionMinMax {
		private final double min;
		private final double max;
		private final double logOfRange;

		private ExpressionMinMax(double minExpressionValue, double maxExpressionValue) {
			this.min = minExpressionValue;
			this.max = maxExpressionValue;
			this.logOfRange = Math.log(maxExpressionValue - minExpressionValue + 1);
		}

		/**
		 * Starts from opposite extreme sentinels and skips NaN and infinite values, so those
		 * values cannot widen the range; calculateScore handles them separately.
		 */
		private static ExpressionMinMax of(ExpressionTrack expressionTrack) {
			double minExpressionValue = Double.MAX_VALUE;
			double maxExpressionValue = - Double.MAX_VALUE;

			for( Chromosome chromosome : expressionTrack.getGenome() ) {
				TrackCursor<Feature> cursor = expressionTrack.getTracklet( chromosome ).getCursor();

				while( cursor.hasNext() ) {
					Feature feature = cursor.next().get();

					double expressionValue = ExpressionFeature.extractExpressionValue(feature);

					if (Double.isFinite(expressionValue)) {

						if (expressionValue < minExpressionValue) {
							minExpressionValue = expressionValue;
						}
						if (expressionValue > maxExpressionValue) {
							maxExpressionValue = expressionValue;
						}
					}
				}
			}
			return new ExpressionMinMax(minExpressionValue, maxExpressionValue);
		}
	}

	/**
	 * Null, and any strand other than PLUS or MINUS, give ".".
	 */
	static final String getStrand( Region.Strand strand ) {
		if( strand == null )
			return EMPTY_FIELD;
		switch( strand ) {
		case MINUS:
			return "-";
		case PLUS:
			return "+";
		default:
			return EMPTY_FIELD;
		}
	}

	static final void featureToBed( String chromosomeName, Feature feat,
			Appendable out, Collection<String> warnings ) throws IOException,
			ExportException {
		featureToBed(chromosomeName, feat, 0, out, warnings);
	}

	/**
	 * Clamping adds a warning once per out-of-range feature, so the same message can appear many
	 * times if warnings keeps duplicates.
	 */
	static final void featureToBed( String chromosomeName, Feature feat, int score,
			Appendable out, Collection<String> warnings ) throws IOException,
			ExportException {
		Region reg = feat.getRegion();
		// score : within 0 and 1000
		if( score < 0 ) {
			score = 0;
			warnings.add( WARNING_SCORE );
		}
		if( score > 1000 ) {
			score = 1000;
			warnings.add( WARNING_SCORE );
		}

		String name = feat.getName();

		if( Null.isEmpty(name) )
			name = EMPTY_FIELD;
		// Each run of whitespace, including tabs that would shift the columns, becomes one
		// underscore; for example, "my  gene" becomes "my_gene".
		if( name.matches(".*"+ WHITESPACE_REGEXP + ".*") ) {
			name = name.replaceAll( WHITESPACE_REGEXP, "_" );
			warnings.add( WARNING_NAME );
		}

		// A strand mismatch only warns, once per differing interval; column 6 still uses the
		// strand of the whole region.
		if( ! reg.isSingleInterval() ) {
			Iterator<Interval> it = reg.getIntervalIterator();
			Region.Strand st = it.next().getStrand();
			while( it.hasNext() ) {
				if( !( it.next().getStrand()== st)  ) {
					warnings.add( WARNING_STRAND );
				}
			}
		}

		// Open-ended positions are widened to the outermost bounds: the minimum of the first
		// position and the maximum of the last. The warning is added when either end is not an
		// exact position.
		int chromosomeStart = reg.getFirstPos().getMin();
		int chromosomeEnd = reg.getLastPos().getMax();
		if( reg.getFirstPos().getMax() != chromosomeStart || chromosomeEnd != reg.getLastPos().getMin() ) {
			warnings.add( WARNING_OPEN );
		}

		// Thick start and end repeat the feature bounds, the colour is always 0 and the block
		// count is the number of intervals.
		out
		.append(chromosomeName).append(COLUMN_SEPARATOR)												// 1. chromosome
		.append(String.valueOf(chromosomeStart)).append(COLUMN_SEPARATOR)	// 2. chromosome start
		.append(String.valueOf(chromosomeEnd)).append(COLUMN_SEPARATOR)		// 3. chromosome end
		.append(name).append(COLUMN_SEPARATOR) 						// 4. Name
		.append(String.valueOf(score)).append(COLUMN_SEPARATOR) 	// 5. Score between 0 and 1000
		.append(getStrand( reg.getStrand() )).append(COLUMN_SEPARATOR)	// 6. Orientation: + or -
		.append(String.valueOf(chromosomeStart)).append(COLUMN_SEPARATOR)	// 7. Start of where display thick (start codon)
		.append(String.valueOf(chromosomeEnd)).append(COLUMN_SEPARATOR)		// 8. End of where display thick (stop codon)
		.append(String.valueOf(0)).append(COLUMN_SEPARATOR) 		// 9. RGB value: 0 means black
		.append(String.valueOf(reg.numIntervals())).append(COLUMN_SEPARATOR) 	// 10. Blocks
		;
		// write block sizes
		Iterator<Interval> it = reg.getIntervalIterator();
		// After the loop, length holds the size of the last block, which the final end check uses.
		int length=0;
		while( it.hasNext() ) {
			length = it.next().getMaxLength();
			out.append(String.valueOf(length)).append(",");
		}
		out.append("\t"); // end 11. block sizes

		// write block starts
		it = reg.getIntervalIterator();
		// The first block must start at the feature start. Intervals whose iteration order does
		// not begin at the leftmost one fail here, after columns 1 to 11 have already been
		// appended to out.
		int start = it.next().getFirstPos().getMin()-chromosomeStart;
		if( start != 0 ) {
			throwException( feat, ERROR_BLOCK_START_ZERO );
		}
		out.append(String.valueOf(start)).append(",");
		// After the loop, start holds the offset of the last block. The check that follows
		// requires the last start plus the last size to equal end minus start; for example, a
		// feature from 100 to 200 whose last block starts at 60 with size 40 passes.
		while( it.hasNext() ) {
			start = it.next().getFirstPos().getMin()-chromosomeStart;
			out.append(String.valueOf(start)).append(",");
		}
		// end 12. block starts
		// check end
		if( length+start != chromosomeEnd-chromosomeStart )
			throwException( feat, ERROR_BLOCK_FINAL );
	}

	static void circularFeatureToBed(String chromosomeName, int length, Feature feat, int score,
									 Appendable out, Collection<String> warnings) throws IOException, ExportException {
		Region region = feat.getRegion();

		// The feature wraps around the chromosome origin if its bounding
		//   interval starts before its first interval.
		boolean wrapped = region.getBoundingInterval().getFirstPos().getMin()
						< region.getIntervalAt(0).getFirstPos().getMin();

		// Simple regions and multi-interval regions that do not wrap need no reordering.
		if(region.isSimple() || !wrapped) {
			featureToBed(chromosomeName, feat, score, out, warnings);
		} else {
			// A wrapping region is accepted only with exactly two intervals that, once sorted by
			// start, begin at 0 and end at the chromosome length. They are then written in
			// ascending order as one feature spanning the chromosome with two blocks.
			if (region.numIntervals() == 2) {
				List<Interval> sortedIntervals = CreateList.from(region.getIntervalIterator());
				Collections.sort(sortedIntervals, IntervalTools.ASCENDING_FIRST_POSITION_COMPARATOR);
				if (sortedIntervals.get(0).getFirstPos().getMin() == 0 &&
						sortedIntervals.get(1).getLastPos().getMax() == length) {
					Feature sortedFeature = feat.getFeatureWithRegion(new Region(sortedIntervals));
					featureToBed(chromosomeName, sortedFeature, score, out, warnings);
				} else {
					throwException(feat, ERROR_BLOCK_START_ZERO);
				}
			} else {
				throwException(feat, ERROR_CIRCULAR_MULTI_INTERVAL);
			}

		}
	}

	/**
	 * Always throws, naming the feature by its user string followed by the given reason.
	 */
	static void throwException( Feature feat, String reason ) throws ExportException {
		throw new ExportException("Unable to export ["+feat.toUserString()+"]. "+reason );
	}
}
