/*
 * Holds the per-category results of a gene set enrichment test as six parallel lists that share
 * one index, so position i in each list describes the same annotation category. The public
 * constructor copies the inputs, the index-based getters each read one entry, and getTableModel
 * exposes the rows for display. For persistence, writeReplace moves the lists into a
 * GSEATestResultValue and restoreState takes them back. The no-argument constructor leaves every
 * list null until restoreState fills them.
 */
package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.data.Replaceable;
import com.zalvevio.plugins.microarray.object.value.GSEATestResultValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * The result of a Gene set enrichment analysis (GSEA) test
 */
public final class GSEATestResult extends AbstractClcObject implements Replaceable, Tabular {

    /**
     * The annotation categories
     */
    private List<String> annotationCategories;
    private List<String> descriptions;
    private List<Integer> categorySizes;
    private List<Double> testStatistics;
    private List<Double> permBasedLowerTailProb;
    private List<Double> permBasedUpperTailProb;

    public GSEATestResult() {
        // for de-serialization
    }

    /**
     * The loop runs over categories.size(), so each other list must have at least that many
     * elements or get throws IndexOutOfBoundsException; extra elements are ignored. Copying into
     * new ArrayLists keeps later changes to the caller's lists out of this result.
     */
    public GSEATestResult(final List<String> categories, final List<String> descr, final List<Integer> sizes, final List<Double> testStats, final List<Double> lowerTailProb, final List<Double> upperTailProb) {
        annotationCategories = new ArrayList<String>();
        descriptions = new ArrayList<String>();
        categorySizes = new ArrayList<Integer>();
        testStatistics = new ArrayList<Double>();
        permBasedLowerTailProb = new ArrayList<Double>();
        permBasedUpperTailProb = new ArrayList<Double>();
        for (int i = 0; i < categories.size(); i++) {
            annotationCategories.add(categories.get(i));
            descriptions.add(descr.get(i));
            categorySizes.add(sizes.get(i));
            testStatistics.add(testStats.get(i));
            permBasedLowerTailProb.add(lowerTailProb.get(i));
            permBasedUpperTailProb.add(upperTailProb.get(i));
        }
    }

    public String getClassKey() {
        return "GSEATestResult";
    }

    public String getTypeName() {
        return "GSEA test result";
    }
    
    /**
     * The row count; after the no-argument constructor this throws NullPointerException until
     * restoreState has run.
     */
    public int categoryCount() {
        return annotationCategories.size();
    }

    public String getAnnotationCategory(final int index) {
        return annotationCategories.get(index);
    }
    
    public String getDescription(final int index) {
        return descriptions.get(index);
    }
    
    /**
     * Unboxes the stored Integer, so a null element passed to the constructor makes this throw
     * NullPointerException.
     */
    public int getCategorySize(final int index) {
        return categorySizes.get(index).intValue();
    }

    public double getTestStatistics(final int index) {
        return testStatistics.get(index).doubleValue();
    }

    public double getPermBasedLowerTailProb(final int index) {
        return permBasedLowerTailProb.get(index).doubleValue();
    }

    public double getPermBasedUpperTailProb(final int index) {
        return permBasedUpperTailProb.get(index).doubleValue();
    }


    public void restoreState(final Object value) throws ObjectStreamException {
        final GSEATestResultValue v = (GSEATestResultValue)value;
        super.restoreStateClcObject(v);

        // The lists are taken over by reference, so the value object and this result share them
        // afterwards.
        annotationCategories = v.annotationCategories;
        descriptions = v.descriptions;
        categorySizes = v.categorySizes;
        testStatistics = v.testStatistics;
        permBasedLowerTailProb = v.permBasedLowerTailProb;
        permBasedUpperTailProb = v.permBasedUpperTailProb;
    }
    
    /**
     * Base-class state is written into the value first, and then the six lists are set on it by
     * reference, without copying.
     */
    public Object writeReplace() throws ObjectStreamException {
        final GSEATestResultValue v = new GSEATestResultValue();
        super.writeReplaceClcObject(v);

        v.annotationCategories = annotationCategories;
        v.descriptions = descriptions;
        v.categorySizes = categorySizes;
        v.testStatistics = testStatistics;
        v.permBasedLowerTailProb = permBasedLowerTailProb;
        v.permBasedUpperTailProb = permBasedUpperTailProb;

        return v;
    }
    
    public ClcTableModel getTableModel() {
        return new GSEATestResultBaseTableModel(this);
    }
}
