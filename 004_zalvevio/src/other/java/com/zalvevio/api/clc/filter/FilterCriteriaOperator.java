/*
 * Comparison operators for filters. Each constant overrides only the eval overloads that fit it:
 * text, numbers, or a region tested against a base position. Any overload a constant does not
 * override returns false, so LESSTHAN applied to two strings is never true. toString gives the
 * display label and getTextualRepresentation gives the text form. The two differ for EQUALS,
 * NOTEQUALS, CONTAINSNOT and OVERLAPSNOT.
 */
package com.zalvevio.api.clc.filter;

import com.zalvevio.api.base.util.table.RegionTableEntry;

/**
 * Filter criteria operators.
 *
 */

public enum FilterCriteriaOperator {

    // text operators
    CONTAINS{
        // Case-insensitive substring test, lower-cased with the default locale. indexOf returns -1
        // when s1 is absent, so 0<= means it was found. An empty s1 is found at index 0 and always
        // matches, and a null operand throws NullPointerException.
        public boolean eval( String s, String s1 ){ return 0<=s.toLowerCase().indexOf( s1.toLowerCase() ); }


        public String toString(){ return "contains"; }
        public String getTextualRepresentation(){ return "contains"; }
    },

    CONTAINSNOT{
        // Exact negation of CONTAINS: a negative index means s1 never occurs, so an empty s1 never
        // passes.
        public boolean eval( String s, String s1 ){ return 0>s.toLowerCase().indexOf( s1.toLowerCase() ); }
        public String toString(){ return "doesn't contain"; }
        public String getTextualRepresentation(){ return "does not contain"; }
    },

    /**
     * Numeric operator. Not defined for text.
     */
    // numeric operators
    LESSTHAN{
        // Compares through doubleValue, so mixed Number types compare by value. Any NaN operand
        // makes this and the other ordered comparisons false.
        public boolean eval( Number na, Number nb ){ return na.doubleValue()<nb.doubleValue(); }
        public String  toString(){ return "<"; }
        public String  getTextualRepresentation(){ return "<"; }
    },

    LESSTHANEQUALS{
        public boolean eval( Number na, Number nb ){ return na.doubleValue()<=nb.doubleValue(); }
        public String  toString(){ return "<="; }
        public String  getTextualRepresentation(){ return "<="; }
    },

    GREATERTHAN{
        public boolean eval( Number na, Number nb ){ return na.doubleValue()>nb.doubleValue(); }
        public String  toString(){ return ">"; }
        public String  getTextualRepresentation(){ return ">"; }
    },

    GREATERTHANEQUALS{
        public boolean eval( Number na, Number nb ){ return na.doubleValue()>=nb.doubleValue(); }
        public String  toString(){ return ">="; }
        public String  getTextualRepresentation(){ return ">="; }
    },

    ABSLESSTHAN{
        // Compares magnitudes. For example, -5 abs value < 3 is false because 5 < 3 fails, while
        // -2 against 3 gives 2 < 3, which is true.
        public boolean eval( Number na, Number nb ){ return Math.abs( na.doubleValue() )<Math.abs( nb.doubleValue() ); }
        public String  toString(){ return "abs value <"; }
        public String  getTextualRepresentation(){ return "abs value <"; }
    },

    ABSGREATERTHAN{
        public boolean eval( Number na, Number nb ){ return Math.abs( na.doubleValue() )>Math.abs( nb.doubleValue() ); }
        public String  toString(){ return "abs value >"; }
        public String  getTextualRepresentation(){ return "abs value >"; }
    },

    ABSLESSTHANEQUALS{
        public boolean eval( Number na, Number nb ){ return Math.abs( na.doubleValue() )<=Math.abs( nb.doubleValue() ); }
        public String  toString(){ return "abs value <="; }
        public String  getTextualRepresentation(){ return "abs value <="; }
    },

    ABSGREATERTHANEQUALS{
        public boolean eval( Number na, Number nb ){ return Math.abs( na.doubleValue() )>=Math.abs( nb.doubleValue() ); }
        public String  toString(){ return "abs value >="; }
        public String  getTextualRepresentation(){ return "abs value >="; }
    },

    /**
     * Equality.
     */
    EQUALS{
        // Case-insensitive string equality, so "ABC" equals "abc".
        public boolean eval( String             s, String            s1 ){ return s .toLowerCase()   .equals( s1                   .toLowerCase() ); }
        // Unlike plain double ==, this treats two NaN values as equal, so a NaN filter value
        // matches NaN entries. NaN against any number is still unequal.
        public boolean eval( Number             na,Number            nb ){ double a = na.doubleValue(); double b = nb.doubleValue(); return  a==b || ( Double.isNaN( a ) && Double.isNaN( b ) ); }

        public String toString(){ return "="; }
        public String  getTextualRepresentation(){ return "=="; }
    },

    /**
     * Inequality.
     */
    NOTEQUALS{
        public boolean eval( String             s, String             s1 ){ return !s .toLowerCase()   .equals( s1                   .toLowerCase() ); }
        // Negation of the numeric EQUALS. a!=b is already true when either value is NaN, and the
        // second clause then rejects only the case where both are NaN.
        public boolean eval( Number              na,Number              nb ){ double a = na.doubleValue(); double b = nb.doubleValue(); return  a!=b && ( !Double.isNaN( a ) || !Double.isNaN( b ) ); }

        // The display label is the not-equal sign, while getTextualRepresentation gives the ASCII
        // form "!=".
        public String  toString(){ return "\u2260"; }
        public String  getTextualRepresentation(){ return "!="; }
    },

    /**
     * Region operators.
     */
    OVERLAPS{
        public boolean eval( Number na, Number nb ){ return Math.abs( na.doubleValue() )<Math.abs( nb.doubleValue() ); }

        public String  toString(){ return "overlaps"; }
        public String  getTextualRepresentation(){ return "overlaps"; }

        // True when the region entry contains the base position, as decided by
        // RegionTableEntry.contains.
        public boolean eval( RegionTableEntry<?> regionEntry, int base ){ return regionEntry.contains( base ); }
    },

    OVERLAPSNOT{
        public boolean eval( Number na, Number nb ){ return Math.abs( na.doubleValue() )<Math.abs( nb.doubleValue() ); }

        public String  toString(){ return "doesn't overlap"; }
        public String  getTextualRepresentation(){ return "does not overlap"; }

        // Exact negation of the OVERLAPS region test.
        public boolean eval( RegionTableEntry<?> regionEntry, int base ){ return !regionEntry.contains( base ); }
    };


    /**
     * Numbers evaluators. Override where required.
     *
     * @param na first operand
     * @param nb second operand
     * @return false
     */
    public boolean   eval( Number na, Number nb ){ return false; }

    /**
     * Strings evaluators. Override where required.
     *
     * @param a1 first operand
     * @param a2 second operand
     * @return false
     */
    public boolean   eval( String a1, String a2 ){ return false; }

    /**
     * Evaluate a base against a region. Override where required.
     *
     * @param regionEntry region
     * @param base base
     * @return false
     */
    public boolean   eval( RegionTableEntry<?> regionEntry, int base ){ return false; }

    /**
     * Textual representation of the operator, human readable.
     *
     * @return operation string
     */
    public String getTextualRepresentation(){ return ""; }
}
