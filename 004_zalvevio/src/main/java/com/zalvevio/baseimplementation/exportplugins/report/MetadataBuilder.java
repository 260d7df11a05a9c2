/*
 * Collects the metadata tables associated with a report into one map keyed by table name. For each
 * association the query service resolves the row reference to a table. Each row of that table
 * becomes a map holding the association's role first, then one normalized value per column in
 * column order.
 */
package com.zalvevio.baseimplementation.exportplugins.report;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataQueryService;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataServiceProvider;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.free.datatypes.report.Report;

import java.util.Map;

public class MetadataBuilder {
    public static final String ROLE = "role"; 
    
    public Map<String, Object> buildMetadata(Report report, ApplicationContext context, MetadataLookup lookup) {

        ReportElementMap metadata = new ReportElementMap();

        // The query service comes from the provider for the given application context, so the same
        // report can yield different metadata under another context.
        MetadataQueryService queryService = MetadataServiceProvider.instance().queryService(context);

        for (MetadataAssociation association : queryService.associationsFor(report)) {
            MetadataTable table = queryService.resolve(association.rowReference());
            // An association whose reference resolves to no table adds nothing.
            if (table == null) {
                continue;
            }            
            Object[] rows = table.rows().stream().map(row -> {
                    ReportElementMap rowMap = new ReportElementMap();
                    // The role is added before the columns, so a column named "role" later reaches
                    // addEntry with the same key.
                    rowMap.addEntry(ROLE, association.role().asString());
                    table.columns().stream().forEach(column -> {
                        rowMap.addEntry(column.name(), ValueNormalizer.normalizeValue(row.stringAt(column)));
                    });
                    return rowMap.getEntries();
            }).toArray();
            // The rows are stored as an Object array in the table's row order; a second table with
            // the same name reaches addEntry under the same key.
            metadata.addEntry(table.name(), rows);
        }
        return metadata.getEntries();
    }
}
