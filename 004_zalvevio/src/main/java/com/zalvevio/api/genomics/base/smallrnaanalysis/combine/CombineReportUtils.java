package com.zalvevio.api.genomics.base.smallrnaanalysis.combine;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.history.ParameterEntry;
import com.zalvevio.api.free.datatypes.report.Report;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;

public class CombineReportUtils {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Plugin, CombineReportUtils.class);

	/**
	 * Name of the history parameter that holds the sample name.
	 */
	private static final String SAMPLE_NAME_HISTORY_PARAMETER = "Sample name";
	public static final String SAMPLE_IDENTIFIER_CAPTION = "Sample";
	
	/**
	 * Tag a table with the table title/caption without any modification.
	 */
	public static String tagAsTableCaption(String tableTitleWithoutSampleName) {
		return tableTitleWithoutSampleName;
	}
	
	public static String getTag(ReportTableElement tableElement) {
		return tableElement.getCaption();
	}

	/**
	 * A shorter list is returned as is; otherwise a subList view of the first max items, which
	 * reflects later changes to the original.
	 */
	public static <T> List<T> maxElements(List<T> elements, int max) {
		if (elements.size() < max) {
			return elements;
		}
		return elements.subList(0, max);
	}

	/**
	 * Parsing stops at the first character that is not part of a number and intValue truncates, so
	 * "12.7" yields 12; groupCount only appears in the error message.
	 */
	public static int parseAsIntOrThrowTableStructureException(NumberFormat format, String str, int groupCount) throws UnexpectedTableStructureException {
		try {
			return format.parse(str).intValue();
		} catch (ParseException e) {
			throw new UnexpectedTableStructureException("Failed to parse count at row " + groupCount + ": " + str, e);
		}
	}

	public static int getColumnIndexFor(ClcReportTableModel table, String columnName) throws UnexpectedTableStructureException {
		// an empty table yields -1 instead of failing
		if (table.getRowCount() == 0) {
			return -1;
		}
		for (int j = 0; j < table.getColumnCount(); j++) {
			String colName = table.getColumnName(j);
			if (colName.equalsIgnoreCase(columnName)) {
				return j;
			}
		}
		throw new UnexpectedTableStructureException("Could not find column " + columnName + " in table " + IntStream.range(0, table.getColumnCount()).mapToObj(j -> table.getColumnName(j)).collect(Collectors.toList()));
	}

	/**
	 * Naming and adding history run inside one no-undo block, and the name is set before the
	 * history entry is built from the object.
	 */
	public static void setNameAndHistory(ClcObject clcObject, String sampleName, String name, Algo algo) {
		clcObject.startNoUndoBlock();
		clcObject.setName(name);
		HistoryEntry historyEntry = AlgoHistoryTools.createEnrichedEntry(clcObject, algo);
		historyEntry.addParameterEntry(SAMPLE_NAME_HISTORY_PARAMETER, sampleName);
		clcObject.addHistory(historyEntry);
		clcObject.endNoUndoBlock();
	}
	
	/**
	 * This method tries, in order, to find the sample name by
	 * <li> looking at the Trim Reads history entry, if present - otherwise
	 * <li> looking for a sample name parameter in the history entries - otherwise
	 * <li> default to the report name.
	 * <p>
	 * It then returns the sample name.
	 */
	public static String getSampleName(Report report) {
		String sampleNameFromTrimParameters = tryGetSampleNameFromTrimReads(report);
		if (sampleNameFromTrimParameters != null) {
			return sampleNameFromTrimParameters;
		}
		String sampleNameFromAdditionalHistory = tryGetSampleNameFromHistory(report);
		if  (sampleNameFromAdditionalHistory != null) {
			return sampleNameFromAdditionalHistory;
		}
		String sampleName = report.getName();
		LOGGER.info("No sample name in history of report, falling back to report name " + sampleName);
		return sampleName;
	}

	/**
	 * Uses the first entry whose description contains "Trim Reads" and has referred objects;
	 * returns the name of its first referred object, or null when none exists or the name map has
	 * no entry for it.
	 */
	public static String tryGetSampleNameFromTrimReads(ClcObject clcObject) {
	
		for (HistoryEntry historyEntry : (List<HistoryEntry>) (List) clcObject.getHistory().getEntries()) {
			String description = historyEntry.getDescription();
			if (description.contains("Trim Reads")) {
				List<String> referredObjects = historyEntry.getReferredObjects();
				if (!referredObjects.isEmpty()) {
					String refKey = referredObjects.get(0);
					return (String) historyEntry.getReferredObjectsNameMap().get(refKey);
				}
			}
		}
		return null;
	}
	
	/**
	 * Tries to read the name from the sample name parameter in the history entries.
	 */
	private static String tryGetSampleNameFromHistory(Report report) {
		// Returns the value of the first matching parameter, searching entries in history order.
		for (HistoryEntry entry : (List<HistoryEntry>) (List) report.getHistory().getEntries()) {
			for (ParameterEntry item : (List<ParameterEntry>) (List) entry.getParameterList()) {
				if (SAMPLE_NAME_HISTORY_PARAMETER.equals(item.getParameterName())) {
					return item.getParameterValue();
				}
			}
		}
		return null;
	}
}
