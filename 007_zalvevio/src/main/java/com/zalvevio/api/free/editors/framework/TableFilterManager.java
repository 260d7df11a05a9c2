/*
 * Declares the contract for keeping named table filters as user settings, together with the two
 * serializable value classes a filter is built from. A TableFilter pairs a matchAny flag with an
 * ordered list of TableFilterCriterion entries, and each criterion is three plain strings: column
 * name, operand and search string. Both classes compare and hash by content, so two separately
 * built filters with the same flag and the same criteria in the same order count as the same
 * filter.
 */
package com.zalvevio.api.free.editors.framework;

import com.zalvevio.api.free.framework.usersettings.UserSettingsSupport;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.SortedMap;

@SuppressWarnings("squid:S119")
public interface TableFilterManager extends UserSettingsSupport {

    public void addFilterSet(String filterSetName, TableFilter tableFilter);

    public void removeFilterSet(String name);

    /**
     * The result is a SortedMap, so filter set names come back in the map's key order rather than
     * in the order they were added.
     */
    public SortedMap<String, TableFilter> getFilterSets();

    /**
     * A whole filter: the criteria list plus a flag saying whether any one criterion or all of
     * them must match.
     */
    public static final class TableFilter implements Serializable {

        private static final long serialVersionUID = 1L;
        private boolean matchAny;
        /**
         * The constructor and setter store the caller's list reference as is, so later edits to
         * that list change this filter's equals and hashCode results.
         */
        private List<TableFilterCriterion> filterCriteria;
        
        /**
         * Leaves filterCriteria null and matchAny false; equals, hashCode and toString still work
         * because Objects.equals and Objects.hash accept null.
         */
        public TableFilter() {

        }

        public TableFilter(boolean matchAny, List<TableFilterCriterion> filterCriteria) {
            this.matchAny = matchAny;
            this.filterCriteria = filterCriteria;
        }

        public void setFilterCriteria(List<TableFilterCriterion> filterCriteria) {
            this.filterCriteria = filterCriteria;
        }

        public List<TableFilterCriterion> getFilterCriteria() {
            return filterCriteria;
        }

        public void setMatchAny(boolean matchAny) {
            this.matchAny = matchAny;
        }

        public boolean getMatchAny() {
            return matchAny;
        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, so equal filters always hash alike; List
            // equality is positional, so criteria [a, b] and [b, a] give different filters.
            return Objects.hash(filterCriteria, matchAny);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // The instanceof test also returns false for a null argument.
            if (!(obj instanceof TableFilter)) {
                return false;
            }
            TableFilter other = (TableFilter) obj;
            return Objects.equals(filterCriteria, other.filterCriteria) && matchAny == other.matchAny;
        }

        @Override
        public String toString() {
            return "TableFilter [matchAny=" + matchAny + ", filterCriteria=" + filterCriteria + "]";
        }

    }

    /**
     * One condition of a filter; any of its three strings may be null, which the no-arg
     * constructor leaves them as.
     */
    public static final class TableFilterCriterion implements Serializable {

        private static final long serialVersionUID = 1L;
        private String columnName;
        private String operand;
        private String searchString;

        public TableFilterCriterion() {
        }

        public TableFilterCriterion(String columnName, String operand, String searchString) {
            this.columnName = columnName;
            this.operand = operand;
            this.searchString = searchString;
        }

        public String getColumnName() {
            return columnName;
        }

        public void setColumnName(String columnName) {
            this.columnName = columnName;
        }

        public String getOperand() {
            return operand;
        }

        public void setOperand(String operand) {
            this.operand = operand;
        }

        public String getSearchString() {
            return searchString;
        }

        public void setSearchString(String searchString) {
            this.searchString = searchString;
        }

        @Override
        public int hashCode() {
            return Objects.hash(columnName, operand, searchString);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof TableFilterCriterion)) {
                return false;
            }
            TableFilterCriterion other = (TableFilterCriterion) obj;
            // All three fields must match, with two null values counting as equal.
            return Objects.equals(columnName, other.columnName) && Objects.equals(operand, other.operand) && Objects.equals(searchString, other.searchString);
        }

        @Override
        public String toString() {
            return "TableFilterCriterion [columnName=" + columnName + ", operand=" + operand
                    + ", searchString=" + searchString + "]";
        }

    }
}
