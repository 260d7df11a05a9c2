/*
 * Wraps the callback in a filter of known sequence ids and in a lookup of length and circularity,
 * lets Gff3FeatureExtractor read the whole file into a Gff3ImportResult, and then hands the
 * features to the callback sequence by sequence. The warnings, the skipped-line count and the
 * skipped FASTA part are posted only after all features are handed on, each prefixed with the file
 * name. The two type checks pass straight through to the extractor.
 */
package com.zalvevio.base.algo.gis.imports.feature.gff3;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.formats.ChromosomeRangeViolationException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.base.algo.gis.imports.feature.FeatureParserCallbackInternal;

import java.io.File;
import java.io.IOException;

/**
 * Reads a GFF3 file and hands its features, per sequence, to a callback. Only lines on sequences
 * that the callback knows are read; the problems that were ignored are posted as messages.
 */
public final class Gff3Parser {

	private Gff3Parser() {
	}

	public static void parse(File file, final FeatureParserCallbackInternal callback, Activity activity,
			AlgoMessenger algoPoster) throws IOException, InterruptedException, AlgoException,
			ChromosomeRangeViolationException {
		// The extractor reads only the lines whose sequence id this filter includes.
		Filter<String> knownSequences = new Filter<String>() {
			@Override
			public boolean doesInclude(String sequenceId) {
				return callback.isKnownChromosome(sequenceId);
			}
		};
		// The extractor asks for length and circularity through this object, and both answers come
		// from the callback.
		Gff3FeatureExtractor.SequenceInformation sequenceInfo = new Gff3FeatureExtractor.SequenceInformation() {
			@Override
			public int getLength(String chromosomeId) {
				return callback.getChromosomeLength(chromosomeId);
			}

			@Override
			public boolean isCircular(String chromosomeId) {
				return callback.isCircular(chromosomeId);
			}
		};
		Gff3ImportResult result = new Gff3FeatureExtractor(file, knownSequences, sequenceInfo).getFeatures(activity);
		for (String sequenceId : result.getSequenceIds()) {
			// A stop is checked once per sequence, not once per feature.
			activity.checkStop();
			for (Feature feature : result.getFeatures(sequenceId)) {
				callback.handleFeature(sequenceId, feature);
			}
		}
		for (String warning : result.getWarnings()) {
			algoPoster.postMessage(file.getName() + ": " + warning);
		}
		// The ids are listed in the order they were first skipped, since the result keeps them in
		// a LinkedHashSet.
		if (result.getSkippedFeatureCount() > 0) {
			algoPoster.postMessage(file.getName() + ": " + result.getSkippedFeatureCount()
					+ " feature line(s) on sequences that the genome does not have were skipped: "
					+ result.getSkippedSequenceIds());
		}
		if (result.isFastaSequenceSkipped()) {
			algoPoster.postMessage(file.getName() + ": the FASTA part of the file was not read");
		}
	}

	public static boolean isGeneLikeType(String type) {
		return Gff3FeatureExtractor.isGeneLikeType(type);
	}

	public static boolean isMrnaLikeType(String type) {
		return Gff3FeatureExtractor.isMrnaLikeType(type);
	}
}
