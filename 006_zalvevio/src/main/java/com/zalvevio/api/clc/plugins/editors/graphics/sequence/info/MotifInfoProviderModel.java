/*
 * Model for motifs that joins graph and name mode settings under the ID constant and builds
 * drawing nodes for a sequence. getSequenceNode covers the range between two position providers,
 * using a pixels-per-base scale, a strand mode and an extra-track flag. getCircularNode takes a
 * single range provider. setSelectedSequence sets a sequence on the model.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

public interface MotifInfoProviderModel extends GraphInfoProviderModel, NameModeInfoProviderModel {
	public static final String ID = "MotifInfoProvider";
	ChildDrawingNode getSequenceNode(PositionProvider start, PositionProvider end, ChildSizeTracker sizeTracker, final SequenceTypeCanvasRendererContext canvasRendererContext, Sequence sequence, double pixelsPerBaseScale, FeatureStrandMode mode, boolean extraTrack);

	void setSelectedSequence(Sequence sequence);

	ChildDrawingNode getCircularNode(final PositionProvider rangeProvider, final SequenceTypeCanvasRendererContext canvasRendererContext, final Sequence seq);
}
