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
import java.text.ParseException;
import java.util.List;

/**
 * Reads the tab- or multi-space-separated matrix of a GEO Series Matrix SOFT file into one
 * expression array per sample column.
 */
public class GeoSeriesMatrixSoftReader {
	private GeoSeriesMatrixSoftReader() {

	}

	public static List<ExpressionArray> parse(BufferedReader bufferedReader,
			ApplicationContext ctx, Activity progressMeasurer)
			throws IOException, ParseException, PersistenceException {
		ExpressionArrayBuilder builder = new ExpressionArrayBuilder();
		// Search through the file for the line containing 'ID_REF'
		String line = bufferedReader.readLine();
		{ //empty row/rows might come first
			// Leading blank lines are skipped. A file with nothing but blank lines fails with "The
			// file is empty" at offset 0.
			while (line != null && line.trim().isEmpty()) {
				line = bufferedReader.readLine();
			}
			if (line == null) {
				throw new ParseException("The file is empty",0);
			}
		}
		boolean seriesTitleOrAccessionFound = false;
		boolean idRefFound = false;
		// The loop stops on the first line holding a probe-id marker and leaves that line in
		// `line` unconsumed. A series marker counts only if it appears on or before that line.
		while (line != null && !idRefFound) {
			if (!seriesTitleOrAccessionFound &&
					(line.toLowerCase().contains("!series_title") ||
							line.toLowerCase().contains("!series_geo_accession") ||
							line.toLowerCase().contains("!series_matrix_table_begin"))) {
				seriesTitleOrAccessionFound = true;
			}
			// Unlike the lowercased series markers, these probe-id markers are matched
			// case-sensitively.
			if (line.contains("ID_REF") ||
                line.contains("Probe Set ID") || line.contains("Probe_Set_ID") ||
                line.contains("probeset_id") ||
                line.contains("ProbeID") ||
                line.contains("Probe_Id")) {
				idRefFound = true;
			} else {
				line = bufferedReader.readLine();
			}
		}
		if (! seriesTitleOrAccessionFound) {
			throw new ParseException("Did not find line containing 'Series_title', 'Series_geo_accession' or 'series_matrix_table_begin' before line containing 'ID_REF'",0);
		}
		if (! idRefFound) {
			throw new ParseException("Did not find line containing 'ID_REF'",0);
		}

		// File contains a header row which holds the column headings
		// This row should be read and the embedded sample names retrieved
		// Do that here
		final String[] columnHeadings = line.split("\t|\\s{2,}");
		// Headings split on a tab or on runs of two or more whitespace characters, so single
		// spaces inside a heading survive. For example, "ID_REF\tGSM1\tGSM2" gives 3 headings and
		// 2 samples.
		if (columnHeadings.length < 2) {
			throw new IllegalArgumentException("No expression value columns. Number columns in matrix file = " + columnHeadings.length);
		}
		// The first heading is the probe-id column. Each remaining heading becomes one sample.
		final String[] sampleNames = new String[columnHeadings.length - 1];

		// Set up a builder
		List<SampleColumnEnum<?>> columnEnums = CreateList.of(
				SampleColumnEnum.PROBE_ID, SampleColumnEnum.EXPR_VAL);
		// For each sample name in list add an expression array
		// Name the sample by the sample name found in the sample name list
		for (int i = 0; i < sampleNames.length; i++) {
			sampleNames[i] = columnHeadings[i + 1].replaceAll("\"", "");
			// Mimic the sample in the builder
			builder.addExpressionArray(sampleNames[i], columnEnums);
		}
		// parse remaining lines
		line = bufferedReader.readLine();
		int row = 0;
		// Reading ends at the table-end marker or at end of input. Later lines are never read.
		while (line != null && ! (line.startsWith("!series_matrix_table_end"))) {
			// split the tab-separated columns to an array
			final String[] splitInput = line.split("\t|\\s{2,}");
			// Only lines with exactly one field per heading are imported. Other lines are skipped
			// without using up a row index.
			if (splitInput.length == sampleNames.length+1)
			{ // check if this is indeed an expression value-line
				final String label = StringTools.removeQuotes(splitInput[0]);
				// add all expression values:
				for (int i = 0; i < splitInput.length-1; ++i) {
					// Column 0 repeats the probe label in every sample. Column 1 holds that
					// sample's value.
					builder.addData(sampleNames[i], row, 0, label);
					builder.addData(sampleNames[i], row, 1, StringTools.removeQuotes(splitInput[i+1]));
				}
				// add empty values for remaining sample columns:
				for(int i = splitInput.length-1; i < sampleNames.length; ++i)
				{
					builder.addData(sampleNames[i], row, 0, label);
					builder.addData(sampleNames[i], row, 1, "");
				}
				// Only accepted lines advance the row counter, so row indexes stay contiguous.
				++row;
			}
			line = bufferedReader.readLine();
		}
		return builder.createExpressionArrays(
				"Imported from Geo Series Matrix SOFT file", ctx);
	}

}
