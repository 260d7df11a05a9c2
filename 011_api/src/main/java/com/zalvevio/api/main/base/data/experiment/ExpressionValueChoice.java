package com.zalvevio.api.main.base.data.experiment;

/**
 * Represents a choice of expression value used in <code>ExpressionMeasuresTableDocument</code> 
 *
 */
public class ExpressionValueChoice {

    /**
     * The view
     */
    public final String view;
    /**
     * The expression value column
     */
    public final SampleColumnEnum<?> column;
    
    /**
     * Constructor storing the two parameters
     * @param view the view
     * @param column an expression value column
     */
    public ExpressionValueChoice(final String view, final SampleColumnEnum<?> column) {
        super();
        this.view = view;
        this.column = column;
    }

	/**
	 * The view is compared by value and the column by identity, since columns are shared
	 * constants. The view must not be null, because equals and hashCode dereference it.
	 */
	@Override
    public boolean equals(final Object obj) {
        if(obj == this) return true;
        if(obj instanceof ExpressionValueChoice) {
            final ExpressionValueChoice other = (ExpressionValueChoice)obj;
            return view.equals(other.view) && column == other.column;
        } else {
            return false;
        }
    }

	@Override
    public int hashCode() {
        int result = 19;
        result = 31 * result + view.hashCode();
        result = 31 * result + column.hashCode();
        return result;
    }

	@Override
    public String toString() {
        // The "Default" view is left out of the label: view "Default" with column "X" shows "X",
        // and view "A" shows "A: X".
        if("Default".equals(view)) {
            return column.getName();
        }
        return view + ": " + column.getName();
    }
    
}
