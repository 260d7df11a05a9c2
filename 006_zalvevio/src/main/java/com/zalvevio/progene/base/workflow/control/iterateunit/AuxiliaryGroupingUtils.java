/*
 * Narrows auxiliary column-to-group-name mappings, moving columns that cannot be used into an
 * ambiguous set. Both narrowing methods return their input unchanged when no column becomes
 * ambiguous. Otherwise they build a MapAuxiliaryGroupingsWithAmbiguous that keeps the usable
 * columns in their original order and merges in any ambiguous names the input already carried.
 * createAuxiliaryGroupings picks the result type that fits the given contents.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.clc.base.workflow.control.iterateunit.AuxiliaryGroupings;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.AuxiliaryGroupingsWithAmbiguous;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AuxiliaryGroupingUtils {
    /**
     * Keeps the mapping only for columns listed in uniqueColumns, and every other column becomes
     * ambiguous. Example: columns a and b with uniqueColumns {a} give the map {a} and the
     * ambiguous set {b}, plus any earlier ambiguous names.
     */
    public static AuxiliaryGroupings restrictToUniqueColumns(AuxiliaryGroupings auxiliaryGroupings, Collection<String> uniqueColumns) {
        Map<String, String> newAuxiliaryGroupMap = new LinkedHashMap<String, String>();
        Set<String> ambiguousColumnNames = new HashSet<String>();
        Collection<String> columns = auxiliaryGroupings.getColumns();
        for (String column : columns) {
            if (uniqueColumns.contains(column)) {
                String auxiliaryGroupName = auxiliaryGroupings.getAuxiliaryGroupName(column);
                newAuxiliaryGroupMap.put(column, auxiliaryGroupName);
            } else {
                ambiguousColumnNames.add(column);
            }
        }
        // No column was dropped, so the original object, including any ambiguous names it already
        // has, is returned as is.
        if (ambiguousColumnNames.isEmpty()) {
            return auxiliaryGroupings;
        } else {
            if (auxiliaryGroupings instanceof AuxiliaryGroupingsWithAmbiguous) {
                AuxiliaryGroupingsWithAmbiguous withAmbiguous = (AuxiliaryGroupingsWithAmbiguous) auxiliaryGroupings;
                ambiguousColumnNames.addAll(withAmbiguous.getAmbiguousColumnNames());
            }
            return new MapAuxiliaryGroupingsWithAmbiguous(newAuxiliaryGroupMap, ambiguousColumnNames);
        }
    }

    /**
     * Keeps a column of current only when incoming also has it with an equal group name; columns
     * found only in incoming are ignored. Example: current {a=x, b=y} and incoming {a=x, b=z} give
     * {a=x} with b ambiguous.
     */
    public static AuxiliaryGroupings removeAuxiliaryValuesNotInCommon(AuxiliaryGroupings current, AuxiliaryGroupings incoming) {
        Set<String> ambiguousColumnNames = new HashSet<String>();
        Collection<String> columns = current.getColumns();
        Collection<String> incomingColumns = incoming.getColumns();
        for (String column : columns) {
            if (!incomingColumns.contains(column)) {
                ambiguousColumnNames.add(column);
            } else {
                String currentValue = current.getAuxiliaryGroupName(column);
                String incomingValue = incoming.getAuxiliaryGroupName(column);
                if (!currentValue.equals(incomingValue)) {
                    ambiguousColumnNames.add(column);
                }
            }
        }
        if (ambiguousColumnNames.isEmpty()) {
            return current;
        }
        // Merging the earlier ambiguous names here keeps them in the result's ambiguous set.
        if (current instanceof AuxiliaryGroupingsWithAmbiguous) {
            AuxiliaryGroupingsWithAmbiguous withAmbiguous = (AuxiliaryGroupingsWithAmbiguous) current;
            ambiguousColumnNames.addAll(withAmbiguous.getAmbiguousColumnNames());
        }
        Map<String, String> newAuxiliaryGroupMap = new LinkedHashMap<String, String>();
        for (String column : columns) {
            if (!ambiguousColumnNames.contains(column)) {
                String currentValue = current.getAuxiliaryGroupName(column);
                newAuxiliaryGroupMap.put(column, currentValue);
            }
        }
        return new MapAuxiliaryGroupingsWithAmbiguous(newAuxiliaryGroupMap, ambiguousColumnNames);
    }

    /**
     * Method to create maps with smart choice of class based on contents.
     *
     * @param columnToName         map from column names to auxiliary group names
     * @param ambiguousColumnNames column names that can not be used as auxiliary groups
     * @return an AuxiliaryGroupings with the provided contents
     */
    public static AuxiliaryGroupings createAuxiliaryGroupings(Map<String, String> columnToName, Set<String> ambiguousColumnNames) {
        // Any ambiguous name forces the ambiguous-aware type, even if the map is empty; with
        // neither ambiguous names nor mappings, the shared empty instance is returned.
        if (ambiguousColumnNames.size() > 0) {
            return new MapAuxiliaryGroupingsWithAmbiguous(columnToName, ambiguousColumnNames);
        } else if (columnToName.size() > 0) {
            return new MapAuxiliaryGroupings(columnToName);
        } else {
            return EmptyAuxiliaryGroupings.INSTANCE;
        }
    }
}
