/*
 * Parses one or more sample blocks from GEO SOFT text into expression arrays through an
 * ExpressionArrayBuilder. Each block runs from a '^SAMPLE' line, which names it, through its table
 * begin and end markers, and every row between those markers is added to the array of that name.
 * Arrays are created only after the whole input has been read. Running out of lines where more are
 * required raises a ParseException.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.main.base.data.experiment.ExpressionArray;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for parsing sample data from GEO SOFT files.
 */
@SuppressWarnings("nls")
public class GeoSampleSoftReader {
	private static final String SAMPLE = "^SAMPLE";
	private static final String SAMPLE_TABLE_BEGIN = "!sample_table_begin";

	private GeoSampleSoftReader() {
	}

	public static List<ExpressionArray> parse(BufferedReader bufferedReader, 
			ApplicationContext ctx, Activity progressMeasurer) throws IOException, ParseException, PersistenceException {
		ExpressionArrayBuilder builder = new ExpressionArrayBuilder();
		
		// first, find beginning of content
		String line= getNextNonEmptyLine(bufferedReader);
		if (!line.startsWith(SAMPLE))
			throw new ParseException("Invalid header: "+line,0);
		String sampleName=null;
		while (line!=null) {
			// Metadata lines are skipped until the table begin marker, matched without regard to
			// case. A '^SAMPLE = name' line met on the way sets the name from the second
			// '='-separated part, with quotes and surrounding spaces removed.
			while (!line.toLowerCase().startsWith(SAMPLE_TABLE_BEGIN)) {
				if (line.startsWith(SAMPLE)) {
					String[] splitInput = line.split("=");
					if (splitInput.length > 1)
						sampleName = splitInput[1].replaceAll("\"", "").trim();
				} 
				line = getNextNonEmptyLine(bufferedReader);
			}	
			if (sampleName ==null)
				sampleName="no sample name found";
			line = getNextNonEmptyLine(bufferedReader); // column headings now
			// The number of tab-separated headings sets how many fields are read from each data
			// row, while the four column types added below are fixed.
			String[] columnHeadings = line.split("\\t");
			int columnsToRead = columnHeadings.length;
			List<SampleColumnEnum<?>> columnEnums = new ArrayList<SampleColumnEnum<?>>(columnHeadings.length);
			
			columnEnums.add(SampleColumnEnum.PROBE_ID);
			columnEnums.add(SampleColumnEnum.EXPR_VAL);
			columnEnums.add(SampleColumnEnum.ABS_PRES_CALL);
			columnEnums.add(SampleColumnEnum.ABS_PRES_PVALUE);
			builder.addExpressionArray(sampleName, columnEnums);
			
			line = getNextNonEmptyLine(bufferedReader);
			int row=0;
			while (!line.toLowerCase().startsWith("!sample_table_end")) {
				// go through line and read data
				String[] splitInput = line.split("\\t");
				for (int i=0; i<columnsToRead; i++) {
					// Fields that start with a quote have their quotes removed by StringTools; all
					// other fields are stored as they are.
					if (splitInput[i].startsWith("\""))
						builder.addData(sampleName, row, i, StringTools.removeQuotes(splitInput[i]));
					else
						builder.addData(sampleName, row, i, splitInput[i]);
				}
				line = getNextNonEmptyLine(bufferedReader);
				row++;
			}
			// move past the table end; null at end of file
			line = getNextNonEmptyLineOrNull(bufferedReader);
		}
		return builder.createExpressionArrays("Imported from Geo Sample SOFT file", ctx);
	}
	private static String getNextNonEmptyLine(BufferedReader reader) throws IOException, ParseException {
		String line = getNextNonEmptyLineOrNull(reader);
		if (line==null)
			throw new ParseException("Unexpected end of file",0);
		return line;
	}
	/**
	 * Lines that are empty or hold only whitespace are skipped, and null means the end of input.
	 */
	private static String getNextNonEmptyLineOrNull(BufferedReader reader) throws IOException, ParseException {
		String line = null;
		while (true) {
			line = reader.readLine();
			if (line==null) {
				return null;
			}
			if (line.trim().length()==0) {
				continue;
			}
			return line;
		}
	}
}
