/*
 * Helpers for reading and labelling combined small RNA reports, built on the report table and
 * history types. Column lookup and count parsing turn table layout problems into
 * UnexpectedTableStructureException. setNameAndHistory writes a "Sample name" history parameter,
 * and getSampleName can later read it back through tryGetSampleNameFromHistory. getSampleName
 * tries three sources in a fixed order: a Trim Reads entry in the history, then that parameter,
 * then the report's own name.
 */
package com.zalvevio.api.genomics.base.smallrnaanalysis;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.History;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.history.ParameterEntry;
import com.zalvevio.api.free.datatypes.report.Report;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;

public class CombineReportUtils {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Plugin, CombineReportUtils.class);

    /**
     * Parameter key shared by the writer setNameAndHistory and the reader
     * tryGetSampleNameFromHistory, so both must keep using the same constant.
     */
    private static final String SAMPLE_NAME_HISTORY_PARAMETER = "Sample name";
    public static final String SAMPLE_IDENTIFIER_CAPTION = "Sample";

    public static String tagAsTableCaption(final String tag) {
	return tag;
    }

    public static String getTag(final ReportTableElement tableElement) {
	return tableElement.getCaption();
    }

    /**
     * Returns the input list itself when it is shorter than n, otherwise a subList view of its
     * first n items; for example a size 10 list with n 4 gives items 0 to 3, and a size 3 list
     * with n 5 comes back unchanged.
     */
    public static <T> List<T> maxElements(final List<T> list, final int n) {
	if(list.size() < n) {
	    return list;
	}
	return list.subList(0, n);
    }

    /**
     * NumberFormat.parse reads from the start of the string and may stop before its end, so
     * trailing text does not fail; intValue drops any fraction. With an integer format in an
     * English locale, "1,234" gives 1234. Only a string with no parsable prefix becomes a table
     * structure exception naming the row.
     */
    public static int parseAsIntOrThrowTableStructureException(final NumberFormat integerFormat, final String countString, final int rowIndex) throws UnexpectedTableStructureException {
	try {
	    final int count = integerFormat.parse(countString).intValue();
	    return count;
	} catch (ParseException e) {
	    throw new UnexpectedTableStructureException("Failed to parse count at row " + rowIndex + ": " + countString, e);
	}
    }

    /**
     * Column names are matched ignoring case and the first match wins; when nothing matches, the
     * exception lists every column name so the mismatch can be seen in the log.
     */
    public static int getColumnIndexFor(final ClcReportTableModel model, final String header) throws UnexpectedTableStructureException {
	// The row check comes before the name search, so an empty table never throws here even if the
	// header is absent; callers must treat -1 as "no data".
	if(model.getRowCount() == 0) {
	    // a table without rows yields -1 instead of a column lookup
	    return -1;
	}
	           
	for(int i = 0; i < model.getColumnCount(); i++) {
	    final String name = model.getColumnName(i);
	    if(name.equalsIgnoreCase(header)) {
		return i;
	    }
	}
	throw new UnexpectedTableStructureException("Could not find column " + header + " in table " + IntStream.range(0, model.getColumnCount()).mapToObj(i -> model.getColumnName(i)).collect(Collectors.toList()));
    }

    /**
     * Renames the report and records the input name in a new history entry, all inside a no-undo
     * block so neither change becomes an undo step; start and end must stay paired.
     */
    public static void setNameAndHistory(final ClcObject report, final String inputName, final String reportName, final Algo owner) {
	report.startNoUndoBlock();
	report.setName(reportName);
	final HistoryEntry historyEntry = AlgoHistoryTools.createEnrichedEntry(report, owner);
	historyEntry.addParameterEntry(SAMPLE_NAME_HISTORY_PARAMETER, inputName);
	report.addHistory(historyEntry);
	report.endNoUndoBlock();
    }

    /**
     * Resolves the sample name of a report: first from the input of a Trim Reads step,
     * then from an explicit sample name history parameter, and finally the report name.
     */
    public static String getSampleName(final Report report) {
	final String byTrimReads = tryGetSampleNameFromTrimReads(report);
	if(byTrimReads != null) {
	    return byTrimReads;
	}
	final String byExplicitHistory = tryGetSampleNameFromHistory(report);
	if(byExplicitHistory != null) {
	    return byExplicitHistory;
	}
	final String reportName = report.getName();
	LOGGER.info("No sample name in history of report, falling back to report name " + reportName);
	return reportName;
    }


    /**
     * Returns the name of the first input object of a Trim Reads step in the history,
     * or null if there is none.
     */
    public static String tryGetSampleNameFromTrimReads(final ClcObject object) {
	final History history = object.getHistory();
	final Collection<HistoryEntry> entries = history.getEntries();
	// Entries are scanned in the history's own order and the first Trim Reads entry that refers to
	// at least one object decides the result; a Trim Reads entry with no referred objects is
	// skipped.
	for(final HistoryEntry entry : entries) {
	    final String description = entry.getDescription();
	    if(description.contains("Trim Reads")) {
		final List<String> referredObjects = entry.getReferredObjects();
		if(!referredObjects.isEmpty()) {
		    final String inputObjectId = referredObjects.get(0);
		    final Map<String, String> nameMap = entry.getReferredObjectsNameMap();
		    // This is null if the name map lacks the id, which makes getSampleName go on to the
		    // next source.
		    final String inputObjectName = nameMap.get(inputObjectId);
		    return inputObjectName;
		}
	    }
	}
	return null;
    }

    private static String tryGetSampleNameFromHistory(final Report report) {
	final History history = report.getHistory();
	final Collection<HistoryEntry> entries = history.getEntries();
	// Returns the value of the first "Sample name" parameter found across all entries, searched
	// entry by entry.
	for(final HistoryEntry entry : entries) {
	    final Collection<ParameterEntry> parameters = entry.getParameterList();
	    for(final ParameterEntry parameter : parameters) {
		if(SAMPLE_NAME_HISTORY_PARAMETER.equals(parameter.getParameterName())) {
		    return parameter.getParameterValue();
		}
	    }
	}
	return null;
    }
}
