/*
 * Turns one sample's spike-in table into a report section. It starts with a sentence giving how
 * many spike-ins had reads out of the number of spike-in sequences supplied. When any had reads,
 * it adds a table of every entry and a footer with the total spike-in reads and their share of all
 * reads.
 */
package com.zalvevio.genomics.base.smallrnaanalysis;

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

public class SpikeInReportBuilder {

    /**
     * Uses the default locale, so counts get that locale's digit grouping.
     */
    private final NumberFormat countFormat = NumberFormat.getNumberInstance();

    /**
     * Set to exactly two decimals in the constructor, so a ratio of 0.0125 prints as 1.25.
     */
    private final NumberFormat percentFormat = NumberFormat.getNumberInstance();

    public SpikeInReportBuilder() {
        percentFormat.setMinimumFractionDigits(2);
        percentFormat.setMaximumFractionDigits(2);
    }

    public ReportElement buildReport(SpikeInTable table, SequenceList spikeInSequences) {
        ReportCompositeElement report = new ReportCompositeElement();
        report.setCaption("Spike-ins");
        int foundSpikeIns = 0;
        int spikeInReads = 0;
        List<SpikeInTableEntry> entries = table.getEntries();
        for (SpikeInTableEntry entry : entries) {
            int count = entry.getCount();
            spikeInReads += count;
            // An entry with count 0 still gets a row in the table below but is not counted as
            // detected.
            if (count > 0) {
                foundSpikeIns++;
            }
        }
        // The denominator comes from the sequence list, not the table, so the two numbers are
        // counted from different sources.
        int totalSpikeIns = spikeInSequences.size();
        report.addReportElement(new ReportTextElement("A total of " + foundSpikeIns + " spike-ins were detected out of " + totalSpikeIns + " possible spike-ins."));
        // With nothing detected the report holds only the summary sentence.
        if (foundSpikeIns > 0) {
            String[] colNames = new String[]{"Id", "Count", "% of total reads"};
            String[][] rowVals = new String[entries.size()][colNames.length];
            for (int i = 0; i < entries.size(); i++) {
                SpikeInTableEntry entry = entries.get(i);
                rowVals[i][0] = entry.getName();
                rowVals[i][1] = countFormat.format(entry.getCount());
                rowVals[i][2] = percentFormat.format(entry.getRatio() * 100.0d);
            }
            ReportCompositeElement countReport = new ReportCompositeElement();
            countReport.setCaption("Spike-in counts");
            countReport.addReportElement(new ReportTableElement(new ClcReportTableModel(colNames, rowVals)));
            report.addReportElement(countReport);

            // The read total is the sum of entry counts from the loop above, while the percentage
            // comes from the table's own fraction, times 100.
            ReportTextElement footer = new ReportTextElement(countFormat.format(spikeInReads) + " reads mapped to spike-ins, which is " + percentFormat.format(table.getFractionOfAllReads() * 100.0d) + "% of all reads. ~1-3% is the expected range when spike-ins are used.");
            report.addReportElement(footer);
        }
        return report;
    }
}
