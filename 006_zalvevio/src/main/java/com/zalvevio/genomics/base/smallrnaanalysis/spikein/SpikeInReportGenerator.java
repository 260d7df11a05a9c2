/*
 * Builds a report section summarizing one sample's spike-in counts. It tallies the entries with
 * nonzero counts and their total reads. It then states how many were detected against the size of
 * the given spike-in list. Only when at least one was detected does it add a table of every entry
 * and a line giving the spike-ins' share of all reads.
 */
package com.zalvevio.genomics.base.smallrnaanalysis.spikein;

import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.smallrnaanalysis.SpikeInTable;
import com.zalvevio.api.clc.datatypes.smallrnaanalysis.SpikeInTableEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.text.NumberFormat;
import java.util.List;

public class SpikeInReportGenerator {
	
	/**
	 * Both formats use the default locale's number style, so grouping and decimal separators vary
	 * with the locale.
	 */
	private final NumberFormat integerFormat = NumberFormat.getNumberInstance();
	private final NumberFormat twoDecimalFormat = NumberFormat.getNumberInstance();
	
	
	/**
	 * Fixes exactly two decimals, so a ratio of 0.0123 prints as 1.23 once scaled to percent.
	 */
	public SpikeInReportGenerator() {
		twoDecimalFormat.setMinimumFractionDigits(2);
		twoDecimalFormat.setMaximumFractionDigits(2);
	}
	
	
	public ReportElement createSpikeInReportSection(SpikeInTable table, SequenceList spikeInsList) {
		ReportCompositeElement section = new ReportCompositeElement();
		section.setCaption("Spike-ins");
		
		int nonZeroCount = 0;
		int totalSpikeInReads = 0;		
		List<SpikeInTableEntry> entries = table.getEntries();
		for (SpikeInTableEntry entry : entries) {
			int spikeInCount = entry.getCount();
			totalSpikeInReads += spikeInCount;
			if (spikeInCount > 0) {
				++nonZeroCount;
			}
		}
		
		int totalPossible = spikeInsList.size();
		section.addReportElement(new ReportTextElement("A total of " + nonZeroCount + " spike-ins were detected out of " + totalPossible + " possible spike-ins."));
		
		// Once any entry is nonzero, the rows cover all entries, including those with a zero
		// count.
		if (nonZeroCount > 0) {
			String[] columnNames = new String[]{"Id", "Count", "% of total reads"};
			String[][] rows = new String[entries.size()][columnNames.length];
			for (int i = 0; i < entries.size(); i++) {
				SpikeInTableEntry entry = entries.get(i);
				rows[i][0] = entry.getName();
				rows[i][1] = integerFormat.format(entry.getCount());
				rows[i][2] = twoDecimalFormat.format(entry.getRatio() * 100.0);
			}
			
			ReportCompositeElement subSection = new ReportCompositeElement();
			subSection.setCaption("Spike-in counts");
			subSection.addReportElement(new ReportTableElement(new ClcReportTableModel(columnNames, rows)));
			section.addReportElement(subSection);
			// The percentage comes from the table's own fraction, not from totalSpikeInReads
			// summed above.
			section.addReportElement(new ReportTextElement(integerFormat.format(totalSpikeInReads) + " reads mapped to spike-ins, which is " + twoDecimalFormat.format(table.getFractionOfAllReads()*100.0) + "% of all reads. ~1-3% is the expected range when spike-ins are used."));
		}

		return section;
	}
}
