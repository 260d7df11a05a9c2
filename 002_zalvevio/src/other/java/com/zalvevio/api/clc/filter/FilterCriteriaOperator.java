/*
 * Defines the comparison operators a filter criterion can use, each with a display label from
 * toString and a separate textual form. Each constant overrides only the eval forms it supports:
 * text operators compare case-insensitively, numeric ones compare double values, and the overlap
 * operators test whether a region entry contains a position. Any eval form a constant does not
 * override returns false.
 */
package com.zalvevio.api.clc.filter;

import com.zalvevio.api.base.util.table.RegionTableEntry;

public enum FilterCriteriaOperator {

    CONTAINS {
        @Override
        public String toString() {
            return "contains";
        }

        @Override
        public boolean eval(String what, String str) {
            // Both sides are lower-cased, so "ABC" contains "b"; an empty search string gives
            // index 0 and matches any text.
            return 0 <= what.toLowerCase().indexOf(str.toLowerCase());
        }

        @Override
        public String getTextualRepresentation() {
            return "contains";
        }
    },

    CONTAINSNOT {
        @Override
        public String toString() {
            return "doesn't contain";
        }

        @Override
        public boolean eval(String what, String str) {
            // Exact negation of CONTAINS, so an empty search string never passes.
            return (what.toLowerCase().indexOf(str.toLowerCase()) < 0);
        }

        @Override
        public String getTextualRepresentation() {
            return "does not contain";
        }
    },

    LESSTHAN {
        @Override
        public String toString() {
            return "<";
        }

        @Override
        public boolean eval(Number what, Number number) {
            // Values of any Number type compare through doubleValue, so Integer 3 < Double 3.5
            // holds; a NaN on either side gives false.
            return what.doubleValue() < number.doubleValue();
        }

        @Override
        public String getTextualRepresentation() {
            return "<";
        }

    },

    GREATERTHAN {
        @Override
        public String toString() {
            return ">";
        }

        @Override
        public boolean eval(Number what, Number number) {
            return what.doubleValue() > number.doubleValue();
        }

        @Override
        public String getTextualRepresentation() {
            return ">";
        }

    },

    ABSLESSTHAN {
        @Override
        public String toString() {
            return "abs value <";
        }

        @Override
        public boolean eval(Number what, Number number) {
            // Signs are dropped on both sides: -5 against 3 compares 5 < 3 and fails, while -2
            // against -3 compares 2 < 3 and passes.
            return Math.abs(what.doubleValue()) < Math.abs(number.doubleValue());
        }

        @Override
        public String getTextualRepresentation() {
            return "abs value <";
        }

    },

    ABSGREATERTHAN {
        @Override
        public String toString() {
            return "abs value >";
        }

        @Override
        public boolean eval(Number what, Number number) {
            return Math.abs(what.doubleValue()) > Math.abs(number.doubleValue());
        }

        @Override
        public String getTextualRepresentation() {
            return "abs value >";
        }

    },

    EQUALS {
        @Override
        public String toString() {
            return "=";
        }

        @Override
        public boolean eval(String what, String str) {
            return what.toLowerCase().equals(str.toLowerCase());
        }

        @Override
        public boolean eval(Number what, Number number) {
            // Unlike plain ==, two NaN values count as equal here; 1 and 1.0 are equal because
            // both become 1.0.
            double whatDouble = what.doubleValue();
            double numberDouble = number.doubleValue();
            return (whatDouble == numberDouble)
                    || ((Double.isNaN(whatDouble)) && (Double.isNaN(numberDouble)));
        }

        @Override
        public String getTextualRepresentation() {
            return "==";
        }

    },

    NOTEQUALS {
        @Override
        public String toString() {
            // The label uses the not-equal sign, while the textual form below spells it "!=".
            return "\u2260";
        }

        @Override
        public boolean eval(String what, String str) {
            return (what.toLowerCase().equals(str.toLowerCase()) == false);
        }

        @Override
        public boolean eval(Number what, Number number) {
            double whatDouble = what.doubleValue();
            double numberDouble = number.doubleValue();
            // Mirrors EQUALS: two NaNs are not unequal, while NaN against 2 is unequal because the
            // doubles differ and one side is a number.
            return (whatDouble != numberDouble)
                    && ((Double.isNaN(whatDouble) == false) || (Double.isNaN(numberDouble) == false));
        }

        @Override
        public String getTextualRepresentation() {
            return "!=";
        }

    },

    OVERLAPS {
        @Override
        public String toString() {
            return "overlaps";
        }

        @Override
        public boolean eval(Number what, Number number) {
            return Math.abs(what.doubleValue()) < Math.abs(number.doubleValue());
        }

        @Override
        public String getTextualRepresentation() {
            return "overlaps";
        }

        @Override
        public boolean eval(RegionTableEntry<?> what, int number) {
            // Passes when the region entry contains the position, as decided by the entry's
            // contains method.
            return what.contains(number);
        }
    },

    OVERLAPSNOT {
        @Override
        public String toString() {
            return "doesn't overlap";
        }

        @Override
        public boolean eval(Number what, Number number) {
            return Math.abs(what.doubleValue()) < Math.abs(number.doubleValue());
        }

        @Override
        public String getTextualRepresentation() {
            return "does not overlap";
        }

        @Override
        public boolean eval(RegionTableEntry<?> what, int number) {
            // Negates the entry's contains test; the numeric form above is the same as in
            // OVERLAPS.
            return !what.contains(number);
        }
    }

    ;

    /**
     * Fallback for constants without a text form, so LESSTHAN.eval("a", "b") is false.
     */
    public boolean eval(String what, String str) {
        return false;
    }

    public boolean eval(Number what, Number number) {
        return false;
    }

    /**
     * Only OVERLAPS and OVERLAPSNOT override this region form; every other constant rejects all
     * regions.
     */
    public boolean eval(RegionTableEntry<?> what, int number) {
        return false;
    }

    /**
     * Every constant here overrides this, so none of the listed operators returns the empty
     * string.
     */
    public String getTextualRepresentation() {
        return "";
    }

}
