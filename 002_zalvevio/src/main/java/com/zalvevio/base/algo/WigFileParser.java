/*
 * Parses a wiggle-style text file into blocks of DataPoint objects and hands each block to a
 * WigCallback. A fixedStep or variableStep declaration line starts a new block and sets the
 * chromosome, span and, for fixed steps, start and step; the data lines that follow become points
 * appended through an IoListBuffer into an IoList. Before each new declaration and at end of file
 * the current block is flushed and passed to handleSteps with its lowest and highest covered
 * positions. Positions are converted from one-based input to zero-based values, malformed or
 * headerless lines go to skippedLine, and progress and stop requests pass through the Activity.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.formats.ChromosomeRangeViolationException;
import com.zalvevio.api.clc.formats.FormatReaderSkippedEntry;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WigFileParser {

	/**
	 * Given precedence over the plain variableStep pattern, whose greedy chrom group would also
	 * match a trailing span=25 and absorb it into the chromosome name.
	 */
	private static final Pattern variableSpanPattern = Pattern.compile(
			"\\s*variableStep\\s+chrom=(.+)\\s+span=(\\d+)\\s*",
			Pattern.CASE_INSENSITIVE);;
	private static final Pattern variableStepPattern = Pattern.compile(
			"\\s*variableStep\\s+chrom=(.+)\\s*", Pattern.CASE_INSENSITIVE);;
	/**
	 * Group 5 holds the optional span value; group 4 is the whole optional span clause.
	 */
	private static final Pattern fixedStepPattern = Pattern
			.compile(
					"\\s*fixedStep\\s+chrom=(.+)\\s+start=(\\d+)\\s+step=(\\d+)(\\s+span=(\\d+))?\\s*",
					Pattern.CASE_INSENSITIVE);
	/**
	 * Accepts an optional sign and decimal point, so 501 -0.5 and 501 .5 match, but exponent
	 * notation does not.
	 */
	private static final Pattern variableDataPattern = Pattern
			.compile("\\s*(\\d+)\\s+((\\+|-)?\\d*\\.?\\d+)\\s*");
	private static final Pattern fixedDataPattern = Pattern
			.compile("\\s*((\\+|-)?\\d*\\.?\\d+)\\s*");

	public static void parseWigFile(final File file,
			final WigCallback callback, Activity activity)
			throws IOException, InterruptedException,
			ChromosomeRangeViolationException {

		final LineNumberReader reader = new LineNumberReader(
				FileUtil.getBufferedReader(file));
		long accumulatedSize = 0;
		long fileSize = FileUtil.getUncompressedLength(file);

		activity.setCurrentActivity("Parsing files");

		try {
			StepType stepType = null;

			String currentChromosome = null;
			Integer start = null;
			Integer step = null;
			Integer span = 1;
			IoList<DataPoint> stepList = null;
			IoListBuffer<DataPoint> stepListBuffer = null;
			int currentMinPosition = 0;
			int currentMaxPosition = 0;

			// Counts data lines since the last fixedStep header, including rejected ones, so each
			// value keeps the position given by its order.
			int fixedEntry = 0; // fixed is easy, no need to store offset

			for (String line = reader.readLine(); line != null; line = reader
					.readLine()) {
				try {
					activity.checkStop();
				} catch (InterruptedException e) {
					// On a stop request the buffered points are flushed and the list cleared
					// before the interruption is rethrown.
					stepListBuffer.flush();
					stepList.clear();
					throw e;
				}

				String trimmedLine = line.trim();

				// Blank lines are ignored and do not add to progress.
				if (!"".equalsIgnoreCase(trimmedLine)) {

					Matcher fixedMatcher = fixedStepPattern
							.matcher(trimmedLine);
					boolean hasFixedStep = fixedMatcher.matches();
					Matcher variableSpanMatcher = variableSpanPattern
							.matcher(trimmedLine);
					boolean hasVariableStepSpan = variableSpanMatcher
							.matches();
					Matcher variableMatcher = variableStepPattern
							.matcher(trimmedLine);
					boolean hasVariableStep = variableMatcher.matches();

					/*
					 * We have a new step specified or a change of region,
					 * buffer the current step list and start a new one.
					 */
					if (hasFixedStep || hasVariableStepSpan || hasVariableStep) {

						// Nothing is flushed before the first declaration, when no block exists
						// yet.
						if (stepType != null) {

							flushSteps(currentChromosome, callback, stepList,
									stepListBuffer, currentMinPosition,
									currentMaxPosition);

						}

						if (hasFixedStep) {
							stepType = StepType.FIXED;
							currentChromosome = fixedMatcher.group(1);
							start = Integer.parseInt(fixedMatcher.group(2));
							step = Integer.parseInt(fixedMatcher.group(3));
							span = fixedMatcher.group(5) == null ? 1
									: Integer.parseInt(fixedMatcher.group(5));
							fixedEntry = 0;
						} else if (hasVariableStepSpan) {
							stepType = StepType.VARIABLE;
							currentChromosome = variableSpanMatcher.group(1);
							span = Integer.parseInt(variableSpanMatcher
									.group(2));
						} else if (hasVariableStep) {
							stepType = StepType.VARIABLE;
							currentChromosome = variableMatcher.group(1);
							span = 1;
						}

						// Each block gets its own list; the minimum starts at Integer.MAX_VALUE so
						// the first point lowers it.
						stepList = new DefaultIoList<DataPoint>();
						stepListBuffer = new IoListBuffer<DataPoint>(stepList);
						currentMinPosition = Integer.MAX_VALUE;
						currentMaxPosition = 0;

					} else {

						DataPoint p = null;

						if (StepType.FIXED.equals(stepType)) { // Fixed step

							Matcher fixedDataMatcher = fixedDataPattern
									.matcher(trimmedLine);
							if (fixedDataMatcher.matches()) {
								
								// Zero-based position from start, step and entry index: with
								// start=100 and step=10, the third entry gives 100 + 2*10 - 1 =
								// 119.
								p = new DataPoint(start
										+ fixedEntry * step - 1
										, Double.parseDouble(fixedDataMatcher
												.group(1)));
							} else {
								callback.skippedLine(new FormatReaderSkippedEntry(
										trimmedLine, reader.getLineNumber(),
										file.getName(),
										"Invalid fixed step data entry", ""));
							}

							fixedEntry++;

						} else if (StepType.VARIABLE.equals(stepType)) { // Variable
																			// step

							Matcher variableDataMatcher = variableDataPattern
									.matcher(trimmedLine);
							if (variableDataMatcher.matches()) {
								// Variable-step lines carry their own one-based position, so 501
								// 2.5 becomes position 500 with value 2.5.
								p = new DataPoint(Integer
										.parseInt(variableDataMatcher.group(1))
										- 1, Double
										.parseDouble(variableDataMatcher
												.group(2)));
							} else {
								callback.skippedLine(new FormatReaderSkippedEntry(
										trimmedLine, reader.getLineNumber(),
										file.getName(),
										"Invalid variable step data entry", ""));
							}

						} else if (trimmedLine != null
								&& !"".equalsIgnoreCase(trimmedLine.trim())) {

							// Data before any declaration has no block to join and is reported as
							// missing a header.
							callback.skippedLine(new FormatReaderSkippedEntry(
									trimmedLine, reader.getLineNumber(),
									file.getName(),
									"Missing header for line", ""));
						}

						if (p != null) {
							
							if (p.position < currentMinPosition) {
								currentMinPosition = p.position;
							}
							// The covered range reaches the last base of the span: position 119
							// with span 5 extends the maximum to 123.
							if ((p.position + span - 1) > currentMaxPosition) {
								currentMaxPosition = p.position + span - 1;
							}
							stepListBuffer.add(p);

							// With a span above one, a second point with the same value marks the
							// end of the span.
							if (span > 1)
								stepListBuffer.add(new DataPoint(p.position
										+ span - 1, p.value));

						}
					}

					// Counts trimmed characters plus one, so progress is approximate when lines
					// carry surrounding whitespace.
					accumulatedSize += trimmedLine.length() + 1;
					reportProgress(activity, accumulatedSize, fileSize);
				}
			}

			// Hands over the last block, which no later declaration flushed.
			if (stepType != null) {
				flushSteps(currentChromosome, callback, stepList,
						stepListBuffer, currentMinPosition, currentMaxPosition);
			}

		} finally {
			reader.close();
		}
	}

	/**
	 * The list is handed over only after the buffer is flushed, so it holds every point; a block
	 * without valid data lines is still passed, with start Integer.MAX_VALUE and stop 0.
	 */
	private static void flushSteps(String currentChromosome,
			final WigCallback callback, IoList<DataPoint> stepList,
			IoListBuffer<DataPoint> stepListBuffer, int currentMinPosition,
			int currentMaxPosition) throws ChromosomeRangeViolationException {

		stepListBuffer.flush(); // make sure data is transfered to list

		callback.handleSteps(currentChromosome, stepList, currentMinPosition,
				currentMaxPosition);

	}

	private static void reportProgress(Activity monitor, long accumulatedSize,
			long fileSize) {

		// Reports the fraction of the uncompressed length consumed so far.
		monitor.setProgress((double) accumulatedSize / fileSize);

	}

	/**
	 * Selects which data-line pattern applies to lines after the last declaration.
	 */
	private enum StepType {
		FIXED, VARIABLE
	}
}
