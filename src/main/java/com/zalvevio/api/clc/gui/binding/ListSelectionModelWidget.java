package com.zalvevio.api.clc.gui.binding;

import javax.swing.ListSelectionModel;

/**
 * A widget whose selection is exposed as a list selection model property.
 */
public interface ListSelectionModelWidget extends Widget {

    Property<ListSelectionModel> getListSelectionModelProperty();
}
