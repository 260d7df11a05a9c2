/*
 * Holds the outcome of hyper-geometric tests as seven parallel lists, where index i in every list
 * describes the same annotation category. The full constructor copies the given values into fresh
 * lists, the index getters read them back, and a table model built by getTableModel shows them one
 * row per category. For serialization, writeReplace moves the list references into a
 * HyperGeometricTestResultValue, and restoreState takes them back from one. The
 * observed-minus-expected and expected counts are stored as supplied, never recomputed from the
 * other lists.
 */
package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.data.Replaceable;
import com.zalvevio.plugins.microarray.object.value.HyperGeometricTestResultValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * Object holding the result of a hyper-geometric analysis.
 */
public final class HyperGeometricTestsResult extends AbstractClcObject
    implements Replaceable, Tabular {
    
    /** Category names */
    private List<String> annotationCategories;
    
    /** Descriptions of category. */
    private List<String> descriptions;
    
    /** Size of category. */
    private List<Integer> categorySizes;
    
    /** Number of sublist items hitting the category. */
    private List<Integer> sublistCounts;
    
    /** Number of hits expected by random draw. */
    private List<Integer> expectedSublistCounts;
    
    /** Observed - expected. */
    private List<Integer> observedMinusExpected;
    
    /** p-value for category. */
    private List<Double> pValues;
    
    /**
     * Constructor.
     */
    public HyperGeometricTestsResult() {
        // Leaves every list null, so categoryCount and the getters throw NullPointerException
        // until restoreState has filled them.
        super();
    }
    
    /**
     * Constructor.
     */
    public HyperGeometricTestsResult(final List<String> categories, 
        final List<String> descr, final List<Integer> sizes, final List<Integer> counts, 
        final List<Integer> expCounts, final List<Integer> obsExpDiff, final List<Double> pVals) {
        super();
        annotationCategories = new ArrayList<String>();
        descriptions = new ArrayList<String>();
        categorySizes = new ArrayList<Integer>();
        sublistCounts = new ArrayList<Integer>();
        expectedSublistCounts = new ArrayList<Integer>();
        observedMinusExpected = new ArrayList<Integer>();
        pValues = new ArrayList<Double>();
        // The loop runs to categories.size(), so every other list must hold at least that many
        // elements or get throws IndexOutOfBoundsException; extra elements in the longer lists are
        // dropped. For example, three categories and only two p-values fails at i = 2.
        for (int i = 0; i < categories.size(); i++) {
            annotationCategories.add(categories.get(i));
            descriptions.add(descr.get(i));
            categorySizes.add(sizes.get(i));
            sublistCounts.add(counts.get(i));
            expectedSublistCounts.add(expCounts.get(i));
            observedMinusExpected.add(obsExpDiff.get(i));
            pValues.add(pVals.get(i));
        }
    }
    
    /**
     * Get class key.
     */
    public String getClassKey() {
        return "HyperGeometricTestsResult";
    }
    
    /**
     * Number of categories.
     */
    public int categoryCount() {
        // Taken from the category list alone; the other lists are assumed to be the same length.
        return annotationCategories.size();
    }
    
    /**
     * Get category for given index.
     */
    public String getAnnotationCategory(final int index) {
        return annotationCategories.get(index);
    }
    
    /**
     * Get description for given index.
     */
    public String getDescription(final int index) {
        return descriptions.get(index);
    }
    
    /**
     * Get category size for given index.
     */
    public int getCategorySize(final int index) {
        // Unboxing throws NullPointerException if a null Integer was stored at this index.
        return categorySizes.get(index).intValue();
    }
    
    /**
     * Get sublist count for given index.
     */
    public int getSubListCount(final int index) {
        return sublistCounts.get(index).intValue();
    }
    
    /**
     * Get expected sublist count for given index.
     */
    public int getExpectedSubListCount(final int index) {
        return expectedSublistCounts.get(index).intValue();
    }
    
    /**
     * Get value observed minus expected for given index.
     */
    public int getObservedMinusExpected(final int index) {
        return observedMinusExpected.get(index).intValue();
    }
    
    /**
     * Get p-value for given index.
     */
    public double getPvalue(final int index) {
        return pValues.get(index).doubleValue();
    }
    
    /**
     * Get type name.
     */
    public String getTypeName() {
        return "Hypergeometric test result";
    }
    
    /**
     * Restore state.
     */
    public void restoreState(final Object value) throws ObjectStreamException {
        HyperGeometricTestResultValue v = (HyperGeometricTestResultValue) value;
        // The base-class state is restored first, and then the lists are assigned by reference
        // from the value object rather than copied.
        super.restoreStateClcObject(v);

        annotationCategories = v.annotationCategories;
        descriptions = v.descriptions;
        categorySizes = v.categorySizes;
        sublistCounts = v.sublistCounts;
        expectedSublistCounts = v.expectedSublistCounts;
        observedMinusExpected = v.observedMinusExpected;
        pValues = v.pValues;
    }
    
    /**
     * Write replace.
     */
    public Object writeReplace() throws ObjectStreamException {
        HyperGeometricTestResultValue v = new HyperGeometricTestResultValue();
        // Mirrors restoreState field for field; a list added here must also be read back there, or
        // it is lost on a round trip.
        super.writeReplaceClcObject(v);
        
        v.annotationCategories = annotationCategories;
        v.descriptions = descriptions;
        v.categorySizes = categorySizes;
        v.sublistCounts = sublistCounts;
        v.expectedSublistCounts = expectedSublistCounts;
        v.observedMinusExpected = observedMinusExpected;
        v.pValues = pValues;
        
        return v;
    }

    /**
     * Get table model.
     */
    public ClcTableModel getTableModel() {
        // A new model is built on each call and reads this object directly, so it reflects the
        // current lists.
        return new HyperGeometricTestsResultBaseTableModel(this);
    }
}
