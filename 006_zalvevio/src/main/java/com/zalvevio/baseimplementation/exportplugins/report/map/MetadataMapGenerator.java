/*
 * Collects the metadata rows linked to a report into a map keyed by table name. For each
 * association of the report, the row reference is resolved to a table, and associations that
 * resolve to nothing are skipped. Every row of a resolved table becomes a map holding the
 * association's role followed by each column's value converted by Converter. Tables with the same
 * name, and columns that sanitize to the same key, are kept apart by UniqueKeyMap numbering.
 */
package com.zalvevio.baseimplementation.exportplugins.report.map;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociations;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataQueryService;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataServiceProvider;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.free.datatypes.report.Report;

import java.util.Map;

public class MetadataMapGenerator {
    /**
     * The role is put before the columns, so a column also named "role" does not replace it. Both
     * are kept under "role" merged with "1" and "2".
     */
    public static final String ROLE_KEY = "role";

    public Map<String, Object> createMetadata(Report report, ApplicationContext context, MetadataLookup metadataLookup) {
        UniqueKeyMap result = new UniqueKeyMap();
        MetadataQueryService mqs = MetadataServiceProvider.instance().queryService(context);
        MetadataAssociations mas = mqs.associationsFor(report);
        for (MetadataAssociation ma : mas) {
            MetadataTable objectSpecificTable = mqs.resolve(ma.rowReference());
            // An unresolved row reference adds nothing to the result.
            if (objectSpecificTable == null) {
                continue;
            }
            // All rows of the resolved table are exported, and each row carries the same role
            // taken from the association.
            Object[] rowResult = objectSpecificTable.rows().stream().map(row -> {
                UniqueKeyMap rowMap = new UniqueKeyMap();
                rowMap.put(ROLE_KEY, ma.role().asString());
                objectSpecificTable.columns().stream().forEach(column -> rowMap.put(column.name(), Converter.convert(row.stringAt(column))));
                return rowMap.getMap();
            }).toArray();
            // When two associations resolve to tables with the same name, the tables' row arrays
            // are stored under numbered keys.
            result.put(objectSpecificTable.name(), rowResult);

        }
        return result.getMap();
    }
}
