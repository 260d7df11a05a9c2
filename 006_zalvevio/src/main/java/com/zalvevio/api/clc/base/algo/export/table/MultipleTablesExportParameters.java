/*
 * Adds three options for combining several exported tables: one combined table, a leading name
 * column, and that column's header, which defaults to "Sample". Each option is enabled only when
 * every option before it in that chain is on, starting from the inherited oneFile setting. All
 * extra keys are listed after the basic parameters.
 */
package com.zalvevio.api.clc.base.algo.export.table;

import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ColumnSelectableExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;

import java.util.Collections;
import java.util.List;

public abstract class MultipleTablesExportParameters extends ColumnSelectableExportAlgoParameters {
    protected final ParameterGroup multipleTablesGroup = ParameterGroup.childOf(exportTopGroup, "Combining tables");
    
    public final BooleanKey exportCombinedTable = Keys.newBooleanKey(this, "exportCombinedTable")
            .withOptionKey("export-combined-table")
            .labelled("Export as one table")
            .describedAs("All selected objects are exported in one table")
            .mandatory().defaultsTo(false)
            .inGroup(multipleTablesGroup)
            .done();
    
    public final BooleanKey exportNameColumn = Keys.newBooleanKey(this, "exportNameColumn")
            .withOptionKey("export-name-column")
            .labelled("Add column with name of object")
            .describedAs("A first column will be added with the name of the object. This makes it possible to distinguish.")
            .mandatory().defaultsTo(true)
            .inGroup(multipleTablesGroup)
            .done();
    
    public final StringKey nameColumnName = Keys.newStringKey(this, "nameColumnName")
            .withOptionKey("export-name-column-name")
            .labelled("Column name")
            .describedAs("The name of the object exported will be in a first column with this name.")
            .mandatory().defaultsTo("Sample")
            .inGroup(multipleTablesGroup)
            .done();

    /**
     * Field initializers have already run by this point, after super returned, so the three keys
     * and the group built on exportTopGroup are non-null when registered.
     */
    public MultipleTablesExportParameters(AlgoParameters parameters) {
        super(parameters);
        addExtraKey(exportCombinedTable);
        addExtraKey(exportNameColumn);
        addExtraKey(nameColumnName);
    }
    
    /**
     * A key the superclass disables stays disabled. Example: with oneFile on and
     * exportCombinedTable off, only exportCombinedTable is enabled; turning it on also enables
     * exportNameColumn, and nameColumnName additionally needs exportNameColumn on.
     */
    @Override
    protected boolean isKeyEnabled(Key<?> key, AlgoInputSelection input) {
        boolean enabled = super.isKeyEnabled(key, input);
        if (!enabled) {
            return false;
        } else if (exportCombinedTable.equals(key)) {
            return oneFile.get();
        } else if (exportNameColumn.equals(key)){
            return oneFile.get() && exportCombinedTable.get();
        } else if (nameColumnName.equals(key)){
            return oneFile.get() && exportCombinedTable.get() && exportNameColumn.get();
        } else {
            return true;
        }
    }

    @Override
    public List<Key<?>> getExtraKeysBeforeBasicParameters() {
        return Collections.emptyList();
    }

    /**
     * With an empty before-list, every registered extra key, including any a subclass adds, is
     * placed after the basic parameters.
     */
    @Override
    public List<Key<?>> getExtraKeysAfterBasicParameters() {
        return getExtraKeys();
    }
    
}
