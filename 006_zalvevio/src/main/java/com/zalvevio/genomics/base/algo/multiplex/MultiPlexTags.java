/*
 * Holds the tag setup used for demultiplexing by tag: two tag list models, a tag values model,
 * barcode column names, a name column and auxiliary values. Every field is final and set only by
 * the constructor, and each getter returns its field as stored. MultiPlexByTagReport reads
 * getValuesModel to get the full set of configured tag names.
 */
package com.zalvevio.genomics.base.algo.multiplex;

import com.zalvevio.api.clc.util.multiplexing.MultiPlexingTagListModel;
import com.zalvevio.api.clc.util.multiplexing.MultiPlexingTagValuesModel;
import com.zalvevio.genomics.base.workflow.multiplex.MultiPlexAuxiliaryValues;

import java.util.List;

public class MultiPlexTags {

    private final MultiPlexingTagListModel model1;
    private final MultiPlexingTagListModel model2;
    private final MultiPlexingTagValuesModel valuesModel;
    private final List<String> barcodeColumns;
    private final String nameColumn;
    private final MultiPlexAuxiliaryValues auxValues;

    /**
     * Parameters map by position: m1 to model1, m2 to model2 and av to valuesModel. The column
     * list is kept by reference, not copied.
     */
    public MultiPlexTags(MultiPlexingTagListModel m1, MultiPlexingTagListModel m2, MultiPlexingTagValuesModel av, List<String> barcodeColums, String nameColumn, MultiPlexAuxiliaryValues auxValues) {
        this.model1 = m1;
        this.model2 = m2;
        this.valuesModel = av;
        this.barcodeColumns = barcodeColums;
        this.nameColumn = nameColumn;
        this.auxValues = auxValues;
    }

    public MultiPlexingTagListModel getModel1() {
        return model1;
    }

    public MultiPlexingTagListModel getModel2() {
        return model2;
    }

    public MultiPlexingTagValuesModel getValuesModel() {
        return valuesModel;
    }

    public List<String> getBarcodeColumns() {
        return barcodeColumns;
    }

    public String getNameColumn() {
        return nameColumn;
    }

    public MultiPlexAuxiliaryValues getAuxValues() {
        return auxValues;
    }
}
