/*
 * Model that gives a color for each sequence. Its createClone narrows the inherited return type so
 * that clones stay LineColorInfoProviderModel.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.awt.Color;

public interface LineColorInfoProviderModel extends InfoProviderModel {
	public Color getLineColor(Sequence sequence);
	public LineColorInfoProviderModel createClone(SequenceTypeEditorModel model);
}
