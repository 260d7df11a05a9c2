/*
 * Heat map selection model that always reports selection as supported. It backs the list-selection
 * adapter with its own DefaultListSelectionModel, created with the instance and returned on every
 * call.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;

public class DefaultHeatMapSelectionModel extends ListSelectionModelAsHeatMapSelectionModel {

    /////////////////////////////////
    // Constants / Properties

    @Override
    public boolean isSelectionSupported() {
        return true;
    }

    /////////////////////////////////
    // Variables

    private final ListSelectionModel listSelectionModel = new DefaultListSelectionModel();

    @Override
    protected ListSelectionModel getSelectionModel() {
        return listSelectionModel;
    }

}
