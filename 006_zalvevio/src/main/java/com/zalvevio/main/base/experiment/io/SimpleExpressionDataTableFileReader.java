/*
 * Reads a delimited expression table whose first non-blank line names the samples and whose later
 * lines each hold a probe id followed by one value per sample, and turns it into one
 * ExpressionArray per sample through ExpressionArrayBuilder. parse buffers the header and the next
 * five non-empty lines, then lets identifySplitter try tab, comma and semicolon in that order. The
 * winning separator is kept in static fields that the rest of parse reads, so detection must
 * finish before any splitting. The buffered lines become the first rows, and the remaining lines
 * are streamed after them, each adding a probe id and a text value to every sample's array at the
 * same row. Comma files go through split, which rejoins quoted fields, while parseOld is a
 * tab-only variant that throws at the first failed check.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.main.base.data.experiment.ExpressionArray;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class SimpleExpressionDataTableFileReader {
    private static final int NUMBER_LINES_TO_CHECK = 5;  // Not counting lines before the first data line
    /**
     * Separator chosen by identifySplitter and used by every later split in parse; as a static
     * field it is shared by all calls to parse, and parseOld does not use it.
     */
    private static String sep = null;
    /**
     * Set to true by identifySplitter only when the comma wins, which makes parse use the
     * quote-aware split helper instead of String.split.
     */
    private static boolean isCommaSep = false;
    
    /**
     * These three patterns are checked only in tryFirstFilePart, after NumberFormat rejects a
     * cell; they decide whether a separator candidate is accepted, while the values themselves are
     * stored as text.
     */
    private static final Pattern POSITIVE_INFINITY_PATTERN = Pattern.compile("\\+?inf.*", Pattern.CASE_INSENSITIVE); // Matches "[+]inf[inity]" with inf and infinity case insensitive
    private static final Pattern NEGATIVE_INFINITY_PATTERN = Pattern.compile("-inf.*", Pattern.CASE_INSENSITIVE); // Matches "-inf[inity]" with inf and infinity case insensitive
    private static final Pattern NAN_PATTERN = Pattern.compile("NaN.*", Pattern.CASE_INSENSITIVE); // Matches "NaN.*" with NaN insensitive
    
    private SimpleExpressionDataTableFileReader() {}

    /** 
    * Parses a generic expression data table, detecting a tab, comma or semicolon separator.
    */
    public static List<ExpressionArray> parse(BufferedReader r, ApplicationContext ctx, Activity progressMeasurer) throws IOException, ParseException, PersistenceException {
        ExpressionArrayBuilder builder = new ExpressionArrayBuilder();
        
        String line = r.readLine();
        // Leading lines that are empty or only whitespace are skipped; a stream with nothing else
        // yields null rather than an empty list.
        while (line != null && line.trim().length() == 0)
            line = r.readLine();
        if (line == null)
            return null;
        
        String headerLine = line;
        List<String> firstCoupleOfLinesAfterHeader = new ArrayList<String>();
        line = r.readLine();
        // Buffers up to five non-empty lines for separator detection; a line of only spaces counts
        // here because only its length is tested. When the loop ends, line already holds the next
        // unread line, which the streaming loop below must handle first instead of reading again.
        while (line != null && firstCoupleOfLinesAfterHeader.size() < NUMBER_LINES_TO_CHECK) {
            if (line.length() > 0) {
                firstCoupleOfLinesAfterHeader.add(line);
            }
            line = r.readLine();
        }
        // Must run before any split below because it sets sep and isCommaSep; it throws
        // ParseException when fewer than five data lines were buffered.
        boolean dataFileSeemsValid = identifySplitter(headerLine,firstCoupleOfLinesAfterHeader);
        if(!dataFileSeemsValid) {
        	throw new ParseException("Found no valid splitter for the first part of the file",0);
        }
        
        // String.split drops trailing empty fields, so counts cover only up to the last field with
        // text; for the tab header probe, S1, S2 and the data line p1, 1.0, 2.0 both counts are 3.
        final int headerLineLengthAfterSplit = isCommaSep ? split(headerLine,sep).length : headerLine.split(sep).length;
        final int firstDataLineLengthAfterSplit = (isCommaSep ? split(firstCoupleOfLinesAfterHeader.get(0),sep).length : firstCoupleOfLinesAfterHeader.get(0).split(sep).length);
        // One sample per data column after the probe id, so three fields give two sample names.
        final String[] sampleNames = new String[firstDataLineLengthAfterSplit - 1];
        
        String[] splitInput = isCommaSep ? split(headerLine,sep) : headerLine.split(sep);
        // Equal counts mean the first header cell labels the probe column, so names start at
        // header index 1; in the example above the names are S1 and S2.
        if (headerLineLengthAfterSplit == firstDataLineLengthAfterSplit) {
            for (int i = 0; i < sampleNames.length; i++) {
                sampleNames[i] = StringTools.removeQuotes(splitInput[i + 1]);
            }
        } else if (headerLineLengthAfterSplit == firstDataLineLengthAfterSplit - 1) { // Check whether expected number of samples are specified
            for (int i = 0; i < sampleNames.length; i++) {
                sampleNames[i] = StringTools.removeQuotes(splitInput[i + 1]).trim();
            }
        } else {
            throw new ParseException("could not set column headings", 0);
        }
        
        
        // Each sample array gets two columns, probe id then expression value, matching the column
        // indexes 0 and 1 passed to addData.
        List<SampleColumnEnum<?>> columnEnums = CreateList.of(SampleColumnEnum.PROBE_ID, SampleColumnEnum.EXPR_VAL);
        for (int i = 0; i < sampleNames.length; i++) {
            builder.addExpressionArray(sampleNames[i], columnEnums);
        }
        
        // Now, read data
        int row = 0;
        // The buffered lines become rows 0 to 4; tryFirstFilePart has already checked that each
        // has as many fields as the first data line.
        for (String data : firstCoupleOfLinesAfterHeader) {
            splitInput = isCommaSep ? split(data,sep) : data.split(sep);
        	
            // The probe id is repeated into column 0 of every sample's array, so each array
            // carries its own probe ids.
            String probeId = StringTools.removeQuotes(splitInput[0]);
            for (int i = 0; i < splitInput.length - 1; i++) {
                builder.addData(sampleNames[i], row, 0, probeId);
                builder.addData(sampleNames[i], row, 1, StringTools.removeQuotes(splitInput[i + 1]));
            }
            // Fill missing trailing values with empty strings
            for (int i = splitInput.length-1; i < sampleNames.length; i++) {
                builder.addData(sampleNames[i], row, 0, probeId);
                builder.addData(sampleNames[i], row, 1, "");

            }

            row++;           
        }
        
        // Streamed rows continue numbering after the buffered ones, so row indexes stay contiguous
        // in every array.
        int rowCounter = row;
        while (line != null) {
            if (line.length() > 0) {
                splitInput = isCommaSep ? split(line,sep) : line.split(sep);
                // A line whose field count differs from the sample count plus one is skipped
                // without using a row index, so it leaves no gap; values on streamed lines are not
                // checked as numbers.
                if (splitInput.length == sampleNames.length + 1) {
                    final String probeId = StringTools.removeQuotes(splitInput[0]);
                    for (int i = 0; i < splitInput.length - 1; i++) {
                        builder.addData(sampleNames[i], rowCounter, 0, probeId);
                        builder.addData(sampleNames[i], rowCounter, 1, StringTools.removeQuotes(splitInput[i + 1]));
                    }
					// Fill missing trailing values with empty strings
                    for (int i = splitInput.length-1; i < sampleNames.length; i++) {
                        builder.addData(sampleNames[i], rowCounter, 0, probeId);
                        builder.addData(sampleNames[i], rowCounter, 1, "");
                    }

                    rowCounter++;
                }
            }
            line = r.readLine();
        }

        return builder.createExpressionArrays("Imported from Generic expression data table format file", ctx);
    }


	/**
	 * Tries tab, comma, then semicolon, and keeps the first separator that passes both
	 * tryHeaderSplit and tryFirstFilePart. The order matters: a tab file whose sample names
	 * contain commas still resolves to tab. On success it writes sep, and for the comma also
	 * isCommaSep, and returns true.
	 */
	private static boolean identifySplitter(
			String headerLine, List<String> firstCoupleOfLinesAfterHeader) throws ParseException {
		
	    	// Detection needs all five buffered lines, so a table with fewer than five non-empty
	    	// data lines is rejected here.
	    	if(firstCoupleOfLinesAfterHeader.size() < NUMBER_LINES_TO_CHECK) {
	            throw new ParseException("Did not find enough non-empty lines to check genric expression data table format" , 0);
	    	}
	
		    //Identify splitter
		    //Tab
			String splitter = "\t";
			if(tryHeaderSplit(headerLine, splitter)) {
		    	if(tryFirstFilePart(headerLine, splitter, firstCoupleOfLinesAfterHeader)) {
		        	sep = splitter;
		        	return true;
		    	}
			}
			
		    //Comma
			splitter = ",";
			if(tryHeaderSplit(headerLine, splitter)) {		    
		    	if(tryFirstFilePart(headerLine, splitter, firstCoupleOfLinesAfterHeader)) {
		        	sep = splitter;
		        	isCommaSep = true;
		        	return true;
		    	}
			}
			
			
		    //Semicolon
			splitter = ";";
			if(tryHeaderSplit(headerLine, splitter)) {
		    	if(tryFirstFilePart(headerLine, splitter, firstCoupleOfLinesAfterHeader)) {
		        	sep = splitter;
		        	return true;
		    	}
			}
			return false;
	}


	/**
	 * The header must yield at least three fields under the candidate separator, enough for a
	 * probe label and two samples; tab, comma and semicolon are not special regex characters, so
	 * String.split treats them literally.
	 */
	private static boolean tryHeaderSplit(String line, String sep) {
		if(sep == ",") {
			return split(line, sep).length > 2;
		} else {
			return line.split(sep).length > 2;
		}
	}


	/**
	 * Accepts a candidate only if the first data line has three or more fields, the header has the
	 * same count or one more, every buffered line has the first line's count, and every cell after
	 * the first parses as a number or matches an infinity or NaN pattern.
	 */
	private static boolean tryFirstFilePart(String headerLine,
			String sep,
			List<String> firstCoupleOfLinesAfterHeader) throws ParseException {
		boolean isCommaSep = sep == ",";
		
        final int headerLineLengthAfterSplit = isCommaSep ? split(headerLine,sep).length : headerLine.split(sep).length;
        final int firstDataLineLengthAfterSplit = (isCommaSep ? split(firstCoupleOfLinesAfterHeader.get(0),sep).length : firstCoupleOfLinesAfterHeader.get(0).split(sep).length);

        // Check number of columns
        if (firstDataLineLengthAfterSplit < 3) {
            return false;
        }

        if (headerLineLengthAfterSplit != firstDataLineLengthAfterSplit && headerLineLengthAfterSplit - 1 != firstDataLineLengthAfterSplit) { // Header must have as many columns as the data, or one more
            return false;
        }
        
        // Check data consistency
        String[] splitInput = isCommaSep ? split(headerLine,sep) : headerLine.split(sep);
        // NumberFormat.getInstance follows the default locale, so whether a decimal point or comma
        // counts as numeric depends on where it runs; parse also reads only from the start of the
        // text, so a cell such as 1.5x passes as 1.5.
        NumberFormat nf = NumberFormat.getInstance();
        for (String dataline : firstCoupleOfLinesAfterHeader) {
            // Check number of columns
        	splitInput = isCommaSep ? split(dataline,sep) :  dataline.split(sep);
            if (splitInput.length != firstDataLineLengthAfterSplit) {
                return false;
            }
            // Check decimal format
            for (int i = 1; i < splitInput.length; i++) {
            	String s = splitInput[i];
            	try {
                    // Only the exception matters; the parsed number is discarded.
                    nf.parse(StringTools.removeQuotes(s)).doubleValue();
                } catch (ParseException e) {
                    // Fallback for cells that NumberFormat rejects; the patterns are tested on the
                    // cell with its quotes still on.
                    if (!(POSITIVE_INFINITY_PATTERN.matcher(s).matches() || NEGATIVE_INFINITY_PATTERN.matcher(s).matches() || NAN_PATTERN.matcher(s).matches())) {
                        return false;
                    }
                }				
			}
        }
        
		return true;
	}

	// Splits on commas, joining back quoted fields that contain commas
	private static String[] split(String line,
			String sep) {
		// Non-comma separators fall back to String.split, so only the comma path understands
		// quotes.
		if(!sep.equals(",")) {
			return line.split(sep);
		} else {
			String[] commaSplit = line.split(",");	
			List<String> correctSplit = new ArrayList<String>();
			String insideQuoteString = null;
			boolean isInsideQuotes = false;
			for (int i = 0; i < commaSplit.length; i++) {
				// A piece that opens a quote without closing it starts a buffered field, and later
				// pieces are appended until one ends with a quote. For the input "x,y",1 the comma
				// split gives three pieces; the first two rejoin as "x, y", with the quotes kept
				// and a space added, and the result has two fields.
				if(commaSplit[i].startsWith("\"") && !commaSplit[i].endsWith("\"")) {
					insideQuoteString = commaSplit[i];
					isInsideQuotes = true;
				} else {
					if(isInsideQuotes) {
						insideQuoteString = insideQuoteString.concat(", " + commaSplit[i]);
						if(commaSplit[i].endsWith("\"")) {
							// If no later piece ends with a quote, the buffered text is never
							// added, so that field and every piece after it are missing from the
							// result.
							correctSplit.add(insideQuoteString);
							isInsideQuotes = false;
						}
					} else {
						correctSplit.add(commaSplit[i]);
					}
				}
			}
			return correctSplit.toArray(new String[0]);
		}
	}
	



    /**
     * Tab-only variant of parse: it runs the same checks but throws at the first failure, with the
     * column counts or line index in the message, and parses values with Double.valueOf.
     */
    public static List<ExpressionArray> parseOld(BufferedReader r, ApplicationContext ctx, Activity progressMeasurer) throws IOException, ParseException, PersistenceException {
        ExpressionArrayBuilder builder = new ExpressionArrayBuilder();
        
        // Find header line
        String line = null;
        while (line == null) {
            line = r.readLine();
        }
        // Unlike parse, blank lines are not skipped, so an empty first line becomes the header and
        // fails the length check below.
        String headerLine = line;
        final int headerLineLengthAfterSplit = headerLine.split("\t").length;
        if (headerLineLengthAfterSplit < 3) {
            throw new ParseException("Length of header line too short to contain table data" , 0);
        }
        
        // Find first data line and check whether data to continue exists
        List<String> firstCoupleOfLinesAfterHeader = new ArrayList<String>();
        line = r.readLine();
        while (line != null && firstCoupleOfLinesAfterHeader.size() < NUMBER_LINES_TO_CHECK) {
            if (line.length() > 0) {
                firstCoupleOfLinesAfterHeader.add(line);
            }
            line = r.readLine();
        }
        if (firstCoupleOfLinesAfterHeader.size() < NUMBER_LINES_TO_CHECK) {
            throw new ParseException("Did not find enough non-empty lines to check simple tab-delim expression data table format" , 0);
        }
        final int firstDataLineLengthAfterSplit = firstCoupleOfLinesAfterHeader.get(0).split("\t").length;
        if (firstDataLineLengthAfterSplit < 3) {
            throw new ParseException("Length of first data line too short to contain table data. Length: " + firstDataLineLengthAfterSplit , 0);
        }
        
        // Sanity checks
        if (headerLineLengthAfterSplit != firstDataLineLengthAfterSplit && headerLineLengthAfterSplit - 1 != firstDataLineLengthAfterSplit) { // Header must have as many columns as the data, or one more
            throw new ParseException("Length of header line and first data line do not comply. header: " + headerLineLengthAfterSplit + "  firstDataLine: " + firstDataLineLengthAfterSplit, 0);
        }
        String[] splitInput = headerLine.split("\t");
        int lineNumber = 0;
        for (String dataline : firstCoupleOfLinesAfterHeader) {
            // Check number of columns
            splitInput = dataline.split("\t");
            if (splitInput.length != firstDataLineLengthAfterSplit) {
                throw new ParseException("Length of data line (" + lineNumber + ") and first data line (" + firstDataLineLengthAfterSplit + ") do not comply" , 0);
            }
            // Check decimal format
            for (int i = 1; i < splitInput.length; i++) {
                try {
                    // Double.valueOf is stricter than the NumberFormat check in parse: the whole
                    // trimmed cell must be a Java double literal such as 1.5, 1e3, Infinity or
                    // NaN, so inf or a decimal comma fails.
                    Double.valueOf(StringTools.removeQuotes(splitInput[i]));
                } catch (Exception e) {
                    // Any failure is rethrown as an unchecked NumberFormatException rather than
                    // the ParseException the other checks use; lineNumber counts buffered data
                    // lines from 0.
                    throw new NumberFormatException("Not a double: " + StringTools.removeQuotes(splitInput[i]) + " in line: " + lineNumber);
                }
            }
            lineNumber++;
        }
        
        // Put samples names in ArrayElements
        final String[] sampleNames = new String[firstDataLineLengthAfterSplit - 1];
        splitInput = headerLine.split("\t");
        if (headerLineLengthAfterSplit == firstDataLineLengthAfterSplit) {
            for (int i = 0; i < sampleNames.length; i++) {
                sampleNames[i] = StringTools.removeQuotes(splitInput[i + 1]);
            }
        } else if (headerLineLengthAfterSplit == firstDataLineLengthAfterSplit - 1) { // Check whether expected number of samples are specified
            for (int i = 0; i < sampleNames.length; i++) {
                sampleNames[i] = StringTools.removeQuotes(splitInput[i + 1]).trim();
            }
        } else {
            throw new ParseException("could not set column headings", 0);
        }
        
        List<SampleColumnEnum<?>> columnEnums = CreateList.of(SampleColumnEnum.PROBE_ID, SampleColumnEnum.EXPR_VAL);
        for (int i = 0; i < sampleNames.length; i++) {
            builder.addExpressionArray(sampleNames[i], columnEnums);
        }
        
        // Now, read data
        int row = 0;
        for (String data : firstCoupleOfLinesAfterHeader) {
            splitInput = data.split("\t");
            String probeId = StringTools.removeQuotes(splitInput[0]);
            for (int i = 0; i < splitInput.length - 1; i++) {
                builder.addData(sampleNames[i], row, 0, probeId);
                builder.addData(sampleNames[i], row, 1, StringTools.removeQuotes(splitInput[i + 1]));
            }

            for (int i = splitInput.length - 1; i < sampleNames.length; i++) {
                builder.addData(sampleNames[i], row, 0, probeId);
                builder.addData(sampleNames[i], row, 1, "");
            }

            row++;
            
        }
        
        // Same streaming as in parse, with tab as the fixed separator; lines with the wrong field
        // count are skipped.
        int rowCounter = row;
        while (line != null) {
            if (line.length() > 0) {
                splitInput = line.split("\t");
                if (splitInput.length == sampleNames.length + 1) {
                    final String probeId = StringTools.removeQuotes(splitInput[0]);
                    for (int i = 0; i < splitInput.length - 1; i++) {
                        builder.addData(sampleNames[i], rowCounter, 0, probeId);
                        builder.addData(sampleNames[i], rowCounter, 1, StringTools.removeQuotes(splitInput[i + 1]));
                    }
                    for (int i = splitInput.length - 1; i < sampleNames.length; i++) {
                        builder.addData(sampleNames[i], rowCounter, 0, probeId);
                        builder.addData(sampleNames[i], rowCounter, 1, "");
                    }
                    rowCounter++;
                }
            }
            line = r.readLine();
        }
        
        return builder.createExpressionArrays("Imported from simple data table file", ctx);
    }
}
