/*
 * Defines the comparison operators a filter criterion can apply, with each constant overriding
 * only the eval overloads that suit it. Three eval overloads cover string, numeric and
 * region-entry inputs. The base versions return false, so an operator given an input kind it does
 * not support rejects every value instead of failing. canEvalNumber reports whether the numeric
 * overload is meaningful. Each constant also supplies a display form and a separate textual form,
 * and toString returns the display form.
 */
package com.zalvevio.api.clc.filter;

import com.zalvevio.api.base.util.table.RegionTableEntry;

public enum FilterCriteriaOperator
{
    CONTAINS
    {
        // Case-insensitive substring test that lower-cases both sides with the default locale. An
        // empty filter matches every string because indexOf of an empty string returns 0, and a
        // null data or filter throws NullPointerException from the toLowerCase call.
        public boolean eval( final String data, final String filter )
        {
            return ( 0 <= data.toLowerCase().indexOf( filter.toLowerCase() ) );
        }

        public String getUserRepresentation()
        {
            return "contains";
        }

        public String getTextualRepresentation()
        {
            return "contains";
        }
    },
    CONTAINSNOT
    {
        // Exact negation of CONTAINS, so an empty filter rejects every string. For example, data
        // "Chr1" with filter "chr" finds index 0 and therefore gives false.
        public boolean eval( final String data, final String filter )
        {
            return ( data.toLowerCase().indexOf( filter.toLowerCase() ) < 0 );
        }

        public String getUserRepresentation()
        {
            return "doesn't contain";
        }

        // The textual form differs from the display form here, as it also does for EQUALS,
        // NOTEQUALS and OVERLAPSNOT, so the two accessors are not interchangeable for these
        // constants.
        public String getTextualRepresentation()
        {
            return "does not contain";
        }
    },
    LESSTHAN
    {
        // Numeric operators compare through doubleValue. Any ordering comparison involving NaN is
        // therefore false, and long values beyond 2^53 can lose precision in the conversion.
        public boolean eval( final Number data, final Number filter )
        {
            return data.doubleValue() < filter.doubleValue();
        }

        // Every constant with a numeric eval overrides this to true; only CONTAINS and CONTAINSNOT
        // keep the base false.
        public boolean canEvalNumber()
        {
            return true;
        }

        public String getUserRepresentation()
        {
            return "<";
        }

        public String getTextualRepresentation()
        {
            return "<";
        }
    },
    LESSTHANEQUALS
    {
        public boolean eval( final Number data, final Number filter )
        {
            return data.doubleValue() <= filter.doubleValue();
        }

        public boolean canEvalNumber()
        {
            return true;
        }

        @Override
        public String getUserRepresentation()
        {
            return "<=";
        }
        
        @Override
        public String getTextualRepresentation()
        {
            return "<=";
        }
    },
    GREATERTHAN
    {
        public boolean eval( final Number data, final Number filter )
        {
            return data.doubleValue() > filter.doubleValue();
        }

        public boolean canEvalNumber()
        {
            return true;
        }

        @Override
        public String getUserRepresentation()
        {
            return ">";
        }
        
        @Override
        public String getTextualRepresentation()
        {
            return ">";
        } 
    },
    GREATERTHANEQUALS
    {
        public boolean eval( final Number data, final Number filter )
        {
            return data.doubleValue() >= filter.doubleValue();
        }

        public boolean canEvalNumber()
        {
            return true;
        }

        @Override
        public String getUserRepresentation()
        {
            return ">=";
        }
        
        @Override
        public String getTextualRepresentation()
        {
            return ">=";
        }
     },
    ABSLESSTHAN
    {
        public boolean eval( final Number data, final Number filter )
        {
            // Both sides are taken as absolute values, so the filter's sign is ignored. Data -3
            // with filter -5 compares 3 < 5 and passes, while data -7 compares 7 < 5 and fails.
            return ( Math.abs( data.doubleValue() ) < Math.abs( filter.doubleValue() ) );
        }

        public boolean canEvalNumber()
        {
            return true;
        }

        @Override
        public String getUserRepresentation()
        {
            return "abs value <";
        }
        
        @Override
        public String getTextualRepresentation()
        {
            return "abs value <";
         }
    },
    ABSGREATERTHAN
    {
        public boolean eval( final Number data, final Number filter )
        {
            return ( Math.abs( data.doubleValue() ) > Math.abs( filter.doubleValue() ) );
        }

        public boolean canEvalNumber()
        {
            return true;
        }

        @Override
        public String getUserRepresentation()
        {
            return "abs value >";
         }
        
        @Override
        public String getTextualRepresentation()
        {
            return "abs value >";
        }
    },
    ABSLESSTHANEQUALS
    {
        public boolean eval( final Number data, final Number filter )
        {
            return ( Math.abs( data.doubleValue() ) <= Math.abs( filter.doubleValue() ) );
        }

        public boolean canEvalNumber()
        {
            return true;
        }

        @Override
        public String getUserRepresentation()
        {
            return "abs value <=";
        }
        
        @Override
        public String getTextualRepresentation()
        {
            return "abs value <=";
        }
    },
    ABSGREATERTHANEQUALS
    {
        public boolean eval( final Number data, final Number filter )
        {
            return ( Math.abs( data.doubleValue() ) >= Math.abs( filter.doubleValue() ) );
        }

        public boolean canEvalNumber()
        {
            return true;
        }

        @Override
        public String getUserRepresentation()
        {
            return "abs value >=";
        }
        
        @Override
        public String getTextualRepresentation()
        {
            return "abs value >=";
        }
    },
    EQUALS
    {
        public boolean eval( final String data, final String filter )
        {
            // String equality ignores case by lower-casing both sides, so "BRCA1" equals "brca1".
            return ( data.toLowerCase().equals( filter.toLowerCase() ) );
        }

        public boolean eval( final Number data, final Number filter )
        {
            // Values are compared as doubles, so Integer 3 and Double 3.0 count as equal.
            double first = data.doubleValue();
            double second = filter.doubleValue();
            // Two NaN values count as equal.
            return ( ( first == second ) || ( Double.isNaN( first ) && Double.isNaN( second ) ) );
        }

        public boolean canEvalNumber()
        {
            return true;
        }

        @Override
        public String getUserRepresentation()
        {
            return "=";
        }
        
        @Override
        public String getTextualRepresentation()
        {
            // The display form is "=" but the textual form is "==".
            return "==";
        }
    },
    NOTEQUALS
    {
        public boolean eval( final String data, final String filter )
        {
            return ( !data.toLowerCase().equals( filter.toLowerCase() ) );
        }

        public boolean canEvalNumber()
        {
            return true;
        }

        public boolean eval( final Number data, final Number filter )
        {
            double first = data.doubleValue();
            double second = filter.doubleValue();
            // Mirrors the numeric EQUALS. Two NaN values give false because the second clause
            // needs at least one non-NaN side, while NaN against 4.0 gives true since NaN != 4.0
            // and 4.0 is not NaN.
            return ( ( first != second ) && ( ( !Double.isNaN( first ) ) || ( !Double.isNaN( second ) ) ) );
        }

        @Override
        public String getUserRepresentation()
        {
            // The display form is a single non-ASCII character, while the textual form below stays
            // ASCII as "!=".
            return "\u2260";
        }
        
        @Override
        public String getTextualRepresentation()
        {
            return "!=";
        }
    }, 
    OVERLAPS
    {
        public boolean eval( final Number data, final Number filter )
        {
            return ( Math.abs( data.doubleValue() ) < Math.abs( filter.doubleValue() ) );
        }
        
        public boolean canEvalNumber()
        {
            return true;
        }

        @Override
        public String getUserRepresentation()
        {
            return "overlaps";
        }
        
        @Override
        public String getTextualRepresentation()
        {
            return "overlaps";
        }

        @Override
        public boolean eval( RegionTableEntry< ? > value, int searchValue )
        {
            // Region matching delegates to the entry's contains check with a single position. Only
            // OVERLAPS and OVERLAPSNOT override this overload.
            return value.contains(searchValue);
        }
    },
    OVERLAPSNOT
    {
        @Override
        public boolean eval( final Number data, final Number filter )
        {
            return ( Math.abs( data.doubleValue() ) < Math.abs( filter.doubleValue() ) );
        }
        
        public boolean canEvalNumber()
        {
            return true;
        }

        @Override
        public String getUserRepresentation()
        {
            return "doesn't overlap";
        }
        
        @Override
        public String getTextualRepresentation()
        {
            return "does not overlap";
        }

        @Override
        public boolean eval( RegionTableEntry< ? > value, int searchValue )
        {
            // Plain negation of the OVERLAPS region test.
            return !value.contains(searchValue);
        }
    };

    /**
     * Default string result of false, so the ordering and overlap operators never match string
     * data.
     */
    public boolean eval( final String data, final String filter )
    {
        return false;
    }

    /**
     * Default numeric result of false; only CONTAINS and CONTAINSNOT rely on it.
     */
    public boolean eval( final Number data, final Number filter )
    {
        return false;
    }
    /**
     * Default region result of false for every constant other than OVERLAPS and OVERLAPSNOT.
     */
    public boolean eval( final RegionTableEntry<?> value, final int searchPos)
    {
        return false;
    }

    public boolean canEvalNumber()
    {
        return false;
    }
    
    abstract public String getUserRepresentation();

    abstract public String getTextualRepresentation();
    
    /**
     * Returns the display form, so printing a constant or listing it yields text such as "doesn't
     * contain" rather than the constant name CONTAINSNOT.
     */
    public String toString()
    {
        return getUserRepresentation();
    }
}
