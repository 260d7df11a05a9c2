/*
 * Collects problem messages grouped by column index and returns them as one ordered set with
 * duplicates removed. Messages filed under MISSING_COLUMN are moved to a known column when they
 * begin with that column's "name: " prefix, and the prefix is stripped. Output then adds the
 * prefix back to every message of a named column. Sorting is by ascending index, so messages that
 * stay unmatched come first. Reading the result rewrites the stored map.
 */
package com.zalvevio.api.clc.report.combine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class ProblemExplanations {
	
	/**
	 * Each column index maps to a HashSet, so a repeated message is kept once and the order within
	 * one column is unspecified.
	 */
	private Map<Integer, Set<String>> explanations = new HashMap<Integer, Set<String>>();
	
	static final int MISSING_COLUMN = -1;
	
	final void addExplanation(int columnIndex, String message) {
		// Null or blank messages are dropped, so they never create an empty group.
		if (message == null || message.isBlank()) {
			return;
		}
		explanations.computeIfAbsent(columnIndex, k -> new HashSet<>()).add(message);
	}
	
	final boolean isEmpty() {
		return explanations.isEmpty();
	}
	
	final Set<String> getUpdatedAndSortedByColumnIndex(Map<Integer, String> columnNames) {
		// Must run before the keys are read, so that moved messages are listed under their new
		// column.
		updateExplanationsForMissingColumns(columnNames);
		
		List<Integer> columnIndexes = new ArrayList<>(explanations.keySet());
		Collections.sort(columnIndexes);
		return columnIndexes.stream()
				.flatMap(columnIndex -> getUpdatedExplanations(explanations.get(columnIndex), columnNames.get(columnIndex)))
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}
	
	private void updateExplanationsForMissingColumns(final Map<Integer, String> columnNames) {
		Set<String> messagesWithMissingColumn = explanations.get(MISSING_COLUMN);
		if (messagesWithMissingColumn != null) {
			Set<String> updatedMessagesWithMissingColumn = new HashSet<>();
			for (String message : messagesWithMissingColumn) {
				int columnIndex = getColumnIndex(message, columnNames);
				if (columnIndex != MISSING_COLUMN) {
					// For column 2 named "Depth", the message "Depth: low" is stored under 2 as
					// "low" and later printed as "Depth: low" again.
					int prefixLength = getColumnPrefix(columnNames.get(columnIndex)).length();
					message = message.substring(prefixLength);
					explanations.computeIfAbsent(columnIndex, k -> new HashSet<>()).add(message);
				} else {
					updatedMessagesWithMissingColumn.add(message);
				}
			}
			// The key is removed when every message moved, so no empty group is left under
			// MISSING_COLUMN.
			if (!updatedMessagesWithMissingColumn.isEmpty()) {
				explanations.put(MISSING_COLUMN, updatedMessagesWithMissingColumn);
			} else {
				explanations.remove(MISSING_COLUMN);
			}
		}
	}
	
	private int getColumnIndex(String message, Map<Integer, String> columnNames) {
		int match = MISSING_COLUMN;
		for (Map.Entry<Integer, String> column : columnNames.entrySet()) {
			String columnName = column.getValue();
			Integer columnIndex = column.getKey();
			// If several prefixes match, the longest column name wins. The first match skips the
			// length check, so columnNames.get(MISSING_COLUMN) is not evaluated.
			if (message.startsWith(getColumnPrefix(columnName)) && (match == MISSING_COLUMN || columnName.length() > columnNames.get(match).length())) {
				match = columnIndex;
			}
		}
		return match;
	}
	
	private static final Stream<String> getUpdatedExplanations(final Set<String> messages, final String columnName) {
		// An index with no name in columnNames, usually MISSING_COLUMN, emits its messages
		// unchanged.
		if (columnName != null) {
			return messages.stream().map(message -> getColumnPrefix(columnName) + message);
		}
		return messages.stream();
	}
	
	private static final String getColumnPrefix(final String columnName) {
		return columnName + ": ";
	}

}
