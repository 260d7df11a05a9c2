/*
 * Resolves a column name to one of the known sequence annotation names and remembers the answer
 * per column, so each column is scanned against the full name list once. The parent class then
 * uses the resolved name for every annotation read and write.
 */
package com.zalvevio.main.base.algo.sequence.attributes.accessor;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.SequenceKnownAnnotationNames;
import com.zalvevio.main.base.algo.sequence.attributes.ColumnNames;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractKnownAnnotationGetterSetter extends AbstractSequenceAnnotationGetterSetter {
    private final Map<String, String> columnNameToAttributeName = new HashMap<>();

    @Override
    protected String getAnnotationName(String columnName) {
        // containsKey is used instead of a null check on get, so a column that matched nothing is
        // cached as null and never rescanned.
        if (columnNameToAttributeName.containsKey(columnName)) {
            return columnNameToAttributeName.get(columnName);
        }
        String annotationName = findAnnotationName(columnName);
        columnNameToAttributeName.put(columnName, annotationName);
        return annotationName;
    }


    private String findAnnotationName(String columnName) {
        // The first matching name wins, in the order getAll returns them.
        for (String annotationName : SequenceKnownAnnotationNames.getAll()) {
            if (ColumnNames.matches(annotationName, columnName)) {
                return annotationName;
            }
        }
        return null;
    }
}
