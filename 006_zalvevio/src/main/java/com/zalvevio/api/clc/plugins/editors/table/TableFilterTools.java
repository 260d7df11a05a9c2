/*
 * Decides which filter operators a table column, and separately a search string, can support.
 * getFilterableClasses sorts a column's declared class into four flags: string, number, region and
 * date/time. The four isFilterableAs methods each expose one flag, and getOperatorsForColumn keeps
 * every operator that can evaluate at least one flagged kind. getOperatorsForSearchString checks
 * each operator against a string on its own terms, and callers intersect the two sets.
 */
package com.zalvevio.api.clc.plugins.editors.table;

import com.zalvevio.api.base.tools.NumberString;
import com.zalvevio.api.base.util.table.FilterableTableEntry;
import com.zalvevio.api.base.util.table.RegionTableEntry;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.EnumSet;

public class TableFilterTools {
    private TableFilterTools() {}

    public static EnumSet<SearchTableModel.SearchCriteria.Operator> getOperatorsForColumn(TypedClcTableModel tableModel, int modelColumn) {
        // Each of these four calls works out the column classification again from its column
        // class.
        boolean isString = isFilterableAsString(tableModel, modelColumn);
        boolean isNumber = isFilterableAsNumber(tableModel, modelColumn);
        boolean isRegion = isFilterableAsRegion(tableModel, modelColumn);
        boolean isLocalDateOrTime = isFilterableAsLocalDateTime(tableModel, modelColumn);
        EnumSet<SearchTableModel.SearchCriteria.Operator> operators = EnumSet.noneOf(SearchTableModel.SearchCriteria.Operator.class);
        for (SearchTableModel.SearchCriteria.Operator operand : SearchTableModel.SearchCriteria.Operator.values()) {
            // The test is a union over the flags. For example, a NumberString column has both
            // string and number set, so it gets every operator that can evaluate strings or
            // numbers.
            if ((isString && operand.canEvalString()) || (isNumber && operand.canEvalNumber()) || (isRegion && operand.canEvalRegion()) || (isLocalDateOrTime && operand.canEvalLocalDateTime())) {
                operators.add(operand);
            }
        }
        return operators;
    }

    /**
     * Every operator is tested, so the result can be empty when no operator accepts the string.
     */
    public static EnumSet<SearchTableModel.SearchCriteria.Operator> getOperatorsForSearchString(String searchString) {
        EnumSet<SearchTableModel.SearchCriteria.Operator> operators = EnumSet.noneOf(SearchTableModel.SearchCriteria.Operator.class);

        for (SearchTableModel.SearchCriteria.Operator operator : SearchTableModel.SearchCriteria.Operator.values()) {
            if (operator.isValidSearchString(searchString))
                operators.add(operator);
        }
        return operators;
    }

    public static boolean isFilterableAsString(TypedClcTableModel tableModel, int column) {
        return getFilterableClasses(tableModel, column).canFilterString;
    }

    public static boolean isFilterableAsNumber(TypedClcTableModel tableModel, int column) {
        return getFilterableClasses(tableModel, column).canFilterNumber;
    }

    public static boolean isFilterableAsRegion(TypedClcTableModel tableModel, int column) {
        return getFilterableClasses(tableModel, column).canFilterRegion;
    }

    public static boolean isFilterableAsLocalDateTime(TypedClcTableModel tableModel, int column) {
        return getFilterableClasses(tableModel, column).canFilterLocalDatetime;
    }

    /**
     * Defaults to string-only. A Number subclass switches to number-only, while NumberString and
     * RegionTableEntry add their kind and keep string. Date types are matched by exact class, so
     * subclasses don't match, and string stays set for them. A FilterableTableEntry check runs
     * last and overrides the string, number and region flags. It takes them from the model's mixin
     * if the model implements it, and otherwise sets all three true; the date flag is left as it
     * was.
     */
    private static FilterableClasses getFilterableClasses(TypedClcTableModel tableModel, int column) {
        Class<?> columnClass = tableModel.getColumnClass(column);

        boolean isString = true;
        boolean isNumber = false;
        boolean isRegion = false;
        boolean isLocalDateOrTime = false;
        if (Number.class.isAssignableFrom(columnClass)) {
            isString = false;
            isNumber = true;
        }
        if (NumberString.class.isAssignableFrom(columnClass)) {
            isNumber = true;
        }
        if (RegionTableEntry.class.isAssignableFrom(columnClass)) {
            isRegion = true;
        }
        if (columnClass == LocalDate.class || columnClass == LocalDateTime.class || columnClass == Date.class) {
            isLocalDateOrTime = true;
        }
        if (FilterableTableEntry.class.isAssignableFrom(columnClass)) {
            if (tableModel instanceof FilterableTableEntry.TableModelWithFilterableTableEntryMixin) {
                FilterableTableEntry.TableModelWithFilterableTableEntryMixin filterableTableModel = (FilterableTableEntry.TableModelWithFilterableTableEntryMixin) tableModel;
                isString = filterableTableModel.canFilterString(column);
                isNumber = filterableTableModel.canFilterDouble(column);
                isRegion = filterableTableModel.canfilterRegion(column);
            } else {
                isString = true;
                isNumber = true;
                isRegion = true;
            }
        }
        return new FilterableClasses(isString, isNumber, isRegion, isLocalDateOrTime);
    }


    /**
     * Immutable holder for the four flags computed for one column.
     */
    private static final class FilterableClasses {

        public final boolean canFilterString;
        public final boolean canFilterNumber;
        public final boolean canFilterRegion;
        public final boolean canFilterLocalDatetime;

        public FilterableClasses(boolean string, boolean number, boolean region, boolean localdatetime) {
            this.canFilterString = string;
            this.canFilterNumber = number;
            this.canFilterRegion = region;
            this.canFilterLocalDatetime = localdatetime;
        }
    }
}
