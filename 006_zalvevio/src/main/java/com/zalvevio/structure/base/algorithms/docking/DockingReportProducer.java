/*
 * Takes a snapshot of a DockingResultsTable at construction. Column 1 of each row is truncated to
 * a whole number and counted into a frequency distribution, and every cell is turned into display
 * text; convergence statistics are kept as passed.
 */
package com.zalvevio.structure.base.algorithms.docking;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.structure.base.datatypes.DockingResultsTable;

import java.util.ArrayList;
import java.util.List;

public class DockingReportProducer {
	private final FrequencyDistribution bestPoseScores;
	private final String[][] resultsTableEntries;
	private final String[] resultsTableHeader;
	private final List<Pair<String, ArrayList<Double>>> convergenceStatistics;

	public DockingReportProducer(DockingResultsTable results, List<Pair<String, ArrayList<Double>>> convergenceStatistics) {
		this.convergenceStatistics = convergenceStatistics;
		bestPoseScores = new FrequencyDistribution();
		int count = results.getMoleculeCount();
		for (int i = 0; i < count; i++) {
			// Column 1 must hold a Double. longValue truncates toward zero, so a score of -7.8 is
			// counted as -7.
			bestPoseScores.add(((Double) results.getMoleculeData(i, 1)).longValue());
		}

		resultsTableHeader = results.getHeader().getHeaderCopy().toArray(new String[0]);
		resultsTableEntries = new String[count][resultsTableHeader.length];
		int index = 0;
		int headerSize = results.getHeader().count();
		for (int row = 0; row < count; row++) {
			resultsTableEntries[index] = new String[headerSize];
			for (int i = 0; i < headerSize; i++) {
				if (results.getMoleculeData(row, i) instanceof Double) {
					// Doubles get two decimals in the default locale, e.g. -7.856 becomes "-7.86".
					resultsTableEntries[index][i] = String.format("%.2f", results.getMoleculeData(row, i));
				}
				else {
					resultsTableEntries[index][i] = results.getMoleculeData(row, i).toString();
				}
			}
			index++;
		}
	}

	public FrequencyDistribution getBestPoseScores() {
		return bestPoseScores;
	}

	public String[][] getResultsTableEntries() {
		// clone copies only the outer array, so callers share each row's cells.
		return resultsTableEntries.clone();
	}

	public String[] getResultsTableHeader() {
		return resultsTableHeader.clone();
	}
	
	public List<Pair<String, ArrayList<Double>>> getConvergenceStatistics() {
		return convergenceStatistics;
	}
}
