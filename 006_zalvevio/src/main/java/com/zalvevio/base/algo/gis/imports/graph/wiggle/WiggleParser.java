/*
 * Parses wiggle text into sections and hands each section's values to a WiggleParserCallback. A
 * fixedStep or variableStep header line starts a section and sets the chromosome, span and, for
 * fixed step, start and step. Data lines become WigglePositionValue entries whose positions are
 * one less than in the file. These are buffered in an IoListBuffer and flushed to the section's
 * list when the next header arrives, at end of file or on a stop. Malformed lines and data before
 * any header go to skipLine.
 */
package com.zalvevio.base.algo.gis.imports.graph.wiggle;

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

/***************************************************************************
 * Parser of wiggle files
 ***************************************************************************/
public class WiggleParser {
	/**
	 * Any line whose first non-space character is a digit, optionally signed, counts as data;
	 * every other line must be a header or is rejected.
	 */
	private static final Pattern DATA_IDENTIFICATION_PATTERN = Pattern.compile("\\s*(\\+|-)?\\d.*");

	/**
	 * The without-span pattern also matches a header with a span, because chrom=(.+) can swallow
	 * it, so the with-span match is checked first below.
	 */
	private static final Pattern VARIABLE_STEP_HEADER_PATTERN_WITH_SPAN = Pattern.compile("\\s*variableStep\\s+chrom=(.+)\\s+span=(\\d+)\\s*", Pattern.CASE_INSENSITIVE);
	private static final Pattern VARIABLE_STEP_HEADER_PATTERN_WITHOUT_SPAN = Pattern.compile("\\s*variableStep\\s+chrom=(.+)\\s*", Pattern.CASE_INSENSITIVE);

	/**
	 * Groups: 1 chromosome, 2 start, 3 step, 5 optional span.
	 */
	private static final Pattern FIXED_STEP_HEADER_PATTERN = Pattern.compile("\\s*fixedStep\\s+chrom=(.+)\\s+start=(\\d+)\\s+step=(\\d+)(\\s+span=(\\d+))?\\s*", Pattern.CASE_INSENSITIVE);

	/**
	 * The value allows a sign and an optional integer part before a decimal point; exponent
	 * notation does not match.
	 */
	private static final Pattern VARIABLE_STEP_DATA_PATTERN = Pattern.compile("\\s*(\\d+)\\s+((\\+|-)?\\d*\\.?\\d+)\\s*");
	private static final Pattern FIXED_STEP_DATA_PATTERN = Pattern.compile("\\s*((\\+|-)?\\d*\\.?\\d+)\\s*");
	
	private static final int DEFAULT_SPAN_VALUE = 1;
	
	private enum LineEntryFormat {
		FIXED, VARIABLE
	}

	public static void parse(File file, WiggleParserCallback callback, Activity activity) throws IOException, InterruptedException, ChromosomeRangeViolationException {
		LineNumberReader reader = new LineNumberReader(FileUtil.getBufferedReader(file));
		String text;

		long bytesRead = 0;

		long fileSize = getUncompressedSize(file);
		
		activity.setCurrentActivity("Parsing files");
	
		try {
			LineEntryFormat format = null;
			String chromosomeName = null;

			Integer start = null;
			Integer step = null;
			int span = DEFAULT_SPAN_VALUE;
			IoList<WigglePositionValue> values = null;
			IoListBuffer<WigglePositionValue> valuesBuffer = null;
			int lowestPosition = 0;
			int highestPosition = 0;
			
			// Index of the current data line within a fixed-step section, used to derive its
			// position.
			int fixedStepLinesPerSectionCount = 0;
			
			// for each line
			for (text = reader.readLine(); text != null; text = reader.readLine()) {
				
				try {
					activity.checkStop();
				} catch (InterruptedException e) {
					// Buffered values are flushed and the list cleared before the stop is
					// rethrown, so no partial section is left in the list.
					if (valuesBuffer != null) {
						valuesBuffer.flush();
						values.clear();
					}
					throw e;
				}				
				
				// Trimmed once, so every later pattern and the byte count see the trimmed text.
				text = text.trim();

				// skip empty lines
				if ("".equalsIgnoreCase(text)) {
					continue;
				}
				
				// if encountering a data line
				if (DATA_IDENTIFICATION_PATTERN.matcher(text).matches()) {
					
					WigglePositionValue positionValue = null;
					
					if (LineEntryFormat.FIXED.equals(format)) {

						Matcher fixedMatcher = FIXED_STEP_DATA_PATTERN.matcher(text);
						
				        if (fixedMatcher.matches()) {
				        	// Position is start + count*step - 1; with start=101 and step=10 the
				        	// third line (count 2) gives 120.
				        	positionValue = new WigglePositionValue( 
				        			start + fixedStepLinesPerSectionCount*step - 1, 
				        			Double.parseDouble(fixedMatcher.group(1)));
				        } else {
				        	callback.skipLine(new FormatReaderSkippedEntry(text, reader.getLineNumber(), file.getName(), "Invalid fixed step data entry", ""));
				        }
				        
				        // Incremented even for an invalid line, so later lines keep their place in
				        // the step grid.
				        fixedStepLinesPerSectionCount = fixedStepLinesPerSectionCount + 1;
						
					} else if (LineEntryFormat.VARIABLE.equals(format) ) {
						Matcher variableMatcher = VARIABLE_STEP_DATA_PATTERN.matcher(text);
						if (variableMatcher.matches()) {
				        	// The file's position minus one, e.g. "500 1.5" gives position 499.
				        	positionValue = new WigglePositionValue( 
				        			Integer.parseInt(variableMatcher.group(1)) - 1, 
				        			Double.parseDouble(variableMatcher.group(2)));						
				        } else {
				        	callback.skipLine(new FormatReaderSkippedEntry(text, reader.getLineNumber(), file.getName(), "Invalid variable step data entry", null));
				        }
					} else if (text != null && !"".equalsIgnoreCase(text.trim())){
						// Missing format header
				        callback.skipLine(new FormatReaderSkippedEntry(text, reader.getLineNumber(), file.getName(), "Missing header for line", ""));  
					}
					
					// Only set when a header has been seen, so valuesBuffer is not null here.
					if (positionValue != null){
						if (positionValue.position < lowestPosition){
							lowestPosition = positionValue.position;
						}
						// The upper bound covers the whole span: position 120 with span 5 raises
						// highestPosition to 124.
						if( (positionValue.position + span -1) > highestPosition){
							highestPosition = (positionValue.position + span -1); 
						}
						valuesBuffer.add(positionValue);
						
						// also add the value at the end of the span
						if( span > 1 ){
							// For spans above one, a second point carries the same value at the
							// span's last position.
							valuesBuffer.add(new WigglePositionValue(positionValue.position + span - 1, positionValue.value));
						}
					}
				} else {
					Matcher matcherFixedStepHeader = FIXED_STEP_HEADER_PATTERN.matcher(text);
					boolean matchedFixedStepHeader = matcherFixedStepHeader.matches();
					
					Matcher matcherVariableStepHeaderWithSpan = VARIABLE_STEP_HEADER_PATTERN_WITH_SPAN.matcher(text);
					boolean matchedVariableStepHeaderWithSpan = matcherVariableStepHeaderWithSpan.matches();

					Matcher matcherVariableStepHeaderWithoutSpan = VARIABLE_STEP_HEADER_PATTERN_WITHOUT_SPAN.matcher(text);
					boolean matchedVariableStepHeaderWithoutSpan = matcherVariableStepHeaderWithoutSpan.matches();
					
					if( !matchedFixedStepHeader && !matchedVariableStepHeaderWithoutSpan && !matchedVariableStepHeaderWithSpan ){
						// An unrecognised non-data line also advances the fixed-step counter,
						// shifting the position of the next fixed data line by one step.
						fixedStepLinesPerSectionCount = fixedStepLinesPerSectionCount + 1;
						callback.skipLine(new FormatReaderSkippedEntry(text, reader.getLineNumber(), file.getName(), "Invalid line", null));  
						continue;
					}

					// Before creating new values container, previous must be flushed to callback if available
					// and values should reset to make room for new container
					if (format != null){
						// Flushes the previous section before its list and bounds are replaced
						// below.
						flushDataToCallback(chromosomeName, callback, values, valuesBuffer, lowestPosition, highestPosition);
					}
					
					if( matchedFixedStepHeader ){
						format = LineEntryFormat.FIXED;
						chromosomeName = matcherFixedStepHeader.group(1);
			            start = Integer.parseInt(matcherFixedStepHeader.group(2));
			            step = Integer.parseInt(matcherFixedStepHeader.group(3));
			            
			            span = matcherFixedStepHeader.group(5) == null ? DEFAULT_SPAN_VALUE : Integer.parseInt(matcherFixedStepHeader.group(5));
			            
			            // Only a fixed header resets the counter; variable headers keep the old
			            // start and step, which are not used in variable mode.
			            fixedStepLinesPerSectionCount = 0;
					}else if( matchedVariableStepHeaderWithSpan ){
						format = LineEntryFormat.VARIABLE;
						chromosomeName = matcherVariableStepHeaderWithSpan.group(1);
			            span = Integer.parseInt(matcherVariableStepHeaderWithSpan.group(2));
					}else if( matchedVariableStepHeaderWithoutSpan ){
						format = LineEntryFormat.VARIABLE;
						chromosomeName = matcherVariableStepHeaderWithoutSpan.group(1);
			            span = DEFAULT_SPAN_VALUE;
					} 
					
					// Each section gets a fresh list. lowestPosition starts at Integer.MAX_VALUE
					// so the first value sets it.
					values = new DefaultIoList<WigglePositionValue>();
					valuesBuffer = new IoListBuffer<WigglePositionValue>(values);
					lowestPosition = Integer.MAX_VALUE;
					highestPosition = 0;
						
				} 
	
				// increment counter
				bytesRead = bytesRead + text.length() + 1;
	
				// fire event back to monitor
				updateActivityStatus(activity, bytesRead, fileSize);
			}

			// The last section has no following header, so it is flushed here.
			if (format != null) {
				flushDataToCallback(chromosomeName, callback, values, valuesBuffer, lowestPosition, highestPosition);
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * Estimates the text size for progress. For a zip, gz or bz2 file of 1000 bytes reporting 4000
	 * uncompressed, the estimate is 5000. Files above 800000000 bytes always get five times their
	 * length.
	 */
	private static long getUncompressedSize(File file) {
		long fileSize = file.length();

		// try to find the real uncompressed filesize
		String lowerCaseFileName = file.getName().toLowerCase();
		boolean isZipped = lowerCaseFileName.endsWith(".zip") ||
			lowerCaseFileName.endsWith(".gz") ||
			lowerCaseFileName.endsWith(".bz2");
		if (isZipped) {
			long unCompressedFileSize = FileUtil.getUncompressedLength(file);
			
			// The reported uncompressed size is only used when it is not larger
			// than the file itself and the file is not too big; otherwise
			// five times the file size is used as estimate.
			if (fileSize <= 800000000) {
				if (fileSize < unCompressedFileSize) {
					fileSize = fileSize * 5;
				} else {
					fileSize = unCompressedFileSize;
				}
			} else {
				fileSize = fileSize * 5;
			}
		}
		
		return fileSize;
	}

	private static void flushDataToCallback(String chromosomeName, WiggleParserCallback callback, IoList<WigglePositionValue> values,
			IoListBuffer<WigglePositionValue> valuesBuffer, int lowestPosition, int highestPosition) throws ChromosomeRangeViolationException {
		// add values from buffer to values container before handing them to the callback
		valuesBuffer.flush();
		callback.handleSectionData(chromosomeName, values, lowestPosition, highestPosition);
	}

	private static void updateActivityStatus(Activity activity, long bytesRead, long fileSize) {
		// Progress fires only when bytesRead lands exactly on a multiple of max(1, fileSize/100).
		// For fileSize 1000 that is every multiple of 10, so some lines give no update; values
		// past fileSize report 1.
		if ( bytesRead % Math.max(1, fileSize / 100) == 0) {
			if (bytesRead <= fileSize) {
				activity.setProgress((double) bytesRead / fileSize);
			} else {
				activity.setProgress(1);
			}
		}
	}
}
