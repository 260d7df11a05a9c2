package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

/**
 * A shared interface for info providers that control the
 * display of motifs in different editors.
 */
public interface MotifInfoProvider extends GraphInfoProvider, NameModeInfoProvider {

    /** The ID of the motif info providers. */
    final static String ID = "MotifInfoProvider";

    /**
     * Sets the sequence that its motifs belong to.
     * @param sequence
     */
    void setSelectedSequence(Sequence sequence);

    /**
     * Builds the node for the linear sequence view. Here speed is a plain double, where
     * RestrictionSiteInfoProvider takes a Source<Double>. This method also takes a strand mode and
     * an active flag.
     */
    ChildDrawingNode getSequenceNode(final PositionProvider mainPosProvider, final PositionProvider secondaryPosProvider, final ChildSizeTracker resizer, final SequenceTypeEditor editor, Sequence sequence, final double speed, FeatureStrandMode strandDirection, final boolean isActive);

    /**
     * Builds the node for the circular sequence view.
     */
    ChildDrawingNode getCircularNode(final PositionProvider posProvider, final SequenceTypeEditor editor, Sequence sequence);

}
