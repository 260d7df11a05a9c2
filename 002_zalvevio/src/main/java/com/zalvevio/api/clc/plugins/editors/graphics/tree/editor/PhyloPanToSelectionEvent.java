package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor;

import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloEvent;

/**
 * Event used to pan to the selection in the tree editor.
 */
public class PhyloPanToSelectionEvent implements PhyloEvent {

}
