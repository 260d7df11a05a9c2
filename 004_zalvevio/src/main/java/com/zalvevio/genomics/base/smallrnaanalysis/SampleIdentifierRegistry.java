/*
 * Hands out one sample identifier per distinct sample name and remembers it, so repeated lookups
 * of a name return the same object; createReport then lists every registered name as a table. The
 * constructor flag fixes, for the registry's whole life, whether identifiers are ranks (S1, S2, …)
 * or the names themselves, so all identifiers from one registry are of one kind and can be
 * compared with each other.
 */
package com.zalvevio.genomics.base.smallrnaanalysis;

import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry to keep track of generated sample identifiers, so consistent
 * lookup of identifiers possible.
 *
 */
public class SampleIdentifierRegistry {
    private final boolean rankBased;
    /**
     * Insertion-ordered so the report lists samples in the order they were first looked up.
     */
    private final Map<String, SampleIdentifier2> identifiers = new LinkedHashMap<String, SampleIdentifier2>();

    public SampleIdentifierRegistry(boolean rankBased) {
        this.rankBased = rankBased;
    }

    public SampleIdentifier2 identifierFor(String sampleName) {
        SampleIdentifier2 identifier = identifiers.get(sampleName);
        if (identifier != null) {
            return identifier;
        } else {
            if (rankBased) {
                // Ranks start at 1 and follow first-lookup order: looking up "liver", "brain",
                // then "liver" again gives S1, S2 and then the existing S1.
                int rank = identifiers.size() + 1;
                identifier = new RankBasedSampleIdentifier(rank);
            } else {
                identifier = new SimpleSampleIdentifier(sampleName);
            }
            identifiers.put(sampleName, identifier);
            return identifier;
        }
    }

    public ReportElement createReport() {
        ReportCompositeElement composite = new ReportCompositeElement();
        composite.setCaption("Samples");

        String[] headings;
        String[][] rows;

        // Rank mode adds a second column pairing each label with its real name; with no samples
        // registered the table has headings but zero rows.
        if (rankBased) {
            headings = new String[] { "Id", "Sample name" };
            rows = new String[identifiers.size()][2];
        } else {
            headings = new String[] { "Sample name" };
            rows = new String[identifiers.size()][1];
        }

        int row = 0;

        List<Map.Entry<String,SampleIdentifier2>> sortedEntries = new ArrayList<Map.Entry<String, SampleIdentifier2>>(identifiers.entrySet());
        // no sorting for now
        for (int i = 0; i < sortedEntries.size(); i++) {
            Map.Entry<String, SampleIdentifier2> entry = sortedEntries.get(i);
            SampleIdentifier2 id = entry.getValue();
            String sampleName = entry.getKey();
            rows[row][0] = id.getLabel();
            if (rankBased) {
                rows[row][1] = sampleName;
            }
            row += 1;
        }

        composite.addReportElement(new ReportTableElement(new ClcReportTableModel(headings, rows)));

        return composite;
    }
}
