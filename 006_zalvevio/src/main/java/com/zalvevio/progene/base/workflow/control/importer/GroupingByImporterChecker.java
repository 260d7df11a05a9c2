/*
 * Builds a readable message for an import grouping that yields no groups, or returns null as soon
 * as at least one group exists. Ungrouped files are bucketed by the reason the grouping gives for
 * each one, and each bucket becomes a "- reason" line under the fixed preamble. File names go in
 * parentheses after the reason unless every one of them already appears in the reason text.
 */
package com.zalvevio.progene.base.workflow.control.importer;

import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.clc.base.workflow.control.importer.FileToImport;
import com.zalvevio.api.clc.base.workflow.control.importer.ImportIterateGroup;
import com.zalvevio.api.clc.base.workflow.control.importer.ImportIterateGrouping;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class GroupingByImporterChecker {

	public static final String NO_GROUPS_PREAMBLE = "Failed to get any groups:";

	public static String checkProducesAnyGroups(ImportIterateGrouping<?> grouping) {
		List<? extends ImportIterateGroup<?>> groups = grouping.getGroups();
		if (!groups.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(NO_GROUPS_PREAMBLE);
		Collection<? extends FileToImport> ungroupedFiles = (Collection<? extends FileToImport>) grouping.getUngroupedFiles();
		MapOfLists<String, FileToImport> groupToReason = MapOfLists.createEmpty();
		for (FileToImport ungroupedFile : ungroupedFiles) {
			String reason = grouping.getUngroupedReason(ungroupedFile);
			groupToReason.add(reason, ungroupedFile);
		}
		int shownReasonCount = 0;
		Map<String, List<FileToImport>> groupToReasonMap = groupToReason.asMap();
		for (Map.Entry<String, List<FileToImport>> entry : groupToReasonMap.entrySet()) {
			String reason = entry.getKey();
			sb.append(System.lineSeparator());
			sb.append("- ").append(reason);
			// If all the filenames are already in the reason, we do not add them again
			boolean reasonAlreadyContainsFiles = true;
			List<FileToImport> files = entry.getValue();
			for (FileToImport file : files) {
				if (!reason.contains(file.getName())) {
					reasonAlreadyContainsFiles = false;
					break;
				}
			}
			if (!reasonAlreadyContainsFiles) {
				sb.append(" (");
				if (files.size() > 0) {
					// Up to three names are listed with commas between them; four or more collapse
					// to a count, e.g. "(4 files)".
					if (files.size() > 3) {
						sb.append(files.size()).append(" files");
					} else {
						for (int i = 0; i < files.size(); i++) {
							if (i > 0) {
								sb.append(", ");
							}
							FileToImport file = files.get(i);
							sb.append(file.getName());
						}
					}
				}
				sb.append(")");
			}
			// At most five reasons are printed: with seven reasons the fifth line is followed by
			// "- 2 more" and the loop stops, while exactly five reasons print no extra line
			// because 5 is not greater than 5.
			if (++shownReasonCount == 5 && groupToReasonMap.size() > shownReasonCount) {
				sb.append(System.lineSeparator());
				sb.append("- ").append(groupToReasonMap.size() - shownReasonCount).append(" more");
				break;
			}
		}
		return sb.toString();
	}
}
