/*
 * Model for restriction sites under the ID constant. It holds an array of sequence cutters and a
 * selection over them, which can be set by lists of names, queried by index, or switched for all
 * cutters and cutter groups at once. For a sequence it returns an array of restriction hit lists
 * and builds drawing nodes for linear and circular views. It also maps a cutter to its index and
 * gives a color per cutter index.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.awt.Color;
import java.util.List;

public interface RestrictionSiteInfoProviderModel extends GraphInfoProviderModel, NameModeInfoProviderModel {
	public static final String ID = "RestrictionSiteInfoProvider";
	void setCutters(SequenceCutter[] sequenceCutters);

	void selectExclusiveCutters(List<String> names);
	void selectCutters(List<String> names);

	void setSelectedSequence(Sequence sequence);

	void setSelectionAllCuttersAndCutterGroups(boolean selected);

	List<SequenceCutter> getSelectedCutters();

	Color getCutterColorByIndex(int i);

	boolean isCloning();

	/**
	 * Takes a Source<Double> for row label length where the motif model's variant takes a scale
	 * and a strand mode.
	 */
	ChildDrawingNode getSequenceNode(PositionProvider start, PositionProvider end, ChildSizeTracker sizeTracker, final SequenceTypeCanvasRendererContext canvasRendererContext, Sequence sequence, Source<Double> rowLabelLengthSource, boolean extraTrack);

	ChildDrawingNode getCircularNode(final PositionProvider rangeProvider, final SequenceTypeCanvasRendererContext canvasRendererContext, final Sequence seq);

	List<RestrictionHit>[] getCutsForSequence(final Sequence seq);

	boolean isCutterSelectedByIndex(int cutterIndex);

	SequenceCutter[] getCutters();

	int getCutterIndex(SequenceCutter sequenceCutter);
}
