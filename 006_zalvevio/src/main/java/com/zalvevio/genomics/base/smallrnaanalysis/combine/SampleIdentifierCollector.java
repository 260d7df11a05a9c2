/*
 * Issues one SampleIdentifier per distinct sample name and lists them in a "Samples" report
 * section. With short aliases on, identifiers are ranks in the order names are first requested.
 * With short aliases off, the name itself serves as the identifier. The LinkedHashMap keeps
 * first-request order for the table, and a repeated name gets back the identifier it already has.
 */
package com.zalvevio.genomics.base.smallrnaanalysis.combine;

import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SampleIdentifierCollector {

    private final boolean useShortAlias;

    private final Map<String, SampleIdentifier> sampleNameToIdentifier = new LinkedHashMap<>();

    public SampleIdentifierCollector(boolean useShortAlias) {
        this.useShortAlias = useShortAlias;
    }

    public SampleIdentifier getOrIssueIdentifier(String sampleName) {
        SampleIdentifier identifier = sampleNameToIdentifier.get(sampleName);
        if (identifier != null) {
            return identifier;
        }
        SampleIdentifier newIdentifier;
        if (useShortAlias) {
            // Entries are never removed, so ranks are consecutive and unique: the first new name
            // gets 1 ("S1"), the second gets 2, and so on.
            int rank = sampleNameToIdentifier.size() + 1;  // 1-based
            newIdentifier = new RankBasedSampleIdentifier(rank);
        } else {
            newIdentifier = new SimpleSampleIdentifier(sampleName);
        }
        sampleNameToIdentifier.put(sampleName, newIdentifier);
        return newIdentifier;
    }

    public ReportElement createSampleIdSection() {
        ReportCompositeElement section = new ReportCompositeElement();
        section.setCaption("Samples");
        String[] columnNames;
        String[][] rows;
        if (useShortAlias) {
            columnNames = new String[] {"Id", "Sample name"};
            // With aliases, one column shows the alias and the other shows the full name. Without
            // aliases, the display text already is the name, so one column suffices.
            rows = new String[sampleNameToIdentifier.size()][2];
        } else {
            columnNames = new String[] {"Sample name"};
            rows = new String[sampleNameToIdentifier.size()][1];
        }
        // Rows follow first-request order, not identifier order. For name-based identifiers the
        // table is therefore not alphabetical, even though the annotate summary sorts by name.
        List<Map.Entry<String, SampleIdentifier>> entriesList = new ArrayList<>(sampleNameToIdentifier.entrySet());
        for (int i = 0; i < entriesList.size(); i++) {
            Map.Entry<String, SampleIdentifier> entry = entriesList.get(i);
            SampleIdentifier sampleIdentifier = entry.getValue();
            String sampleName = entry.getKey();
            rows[i][0] = sampleIdentifier.getForDisplay();
            if (useShortAlias) {
                rows[i][1] = sampleName;
            }
        }
        ReportTableElement tableElement = new ReportTableElement(new ClcReportTableModel(columnNames, rows));
        section.addReportElement(tableElement);
        return section;
    }

}
