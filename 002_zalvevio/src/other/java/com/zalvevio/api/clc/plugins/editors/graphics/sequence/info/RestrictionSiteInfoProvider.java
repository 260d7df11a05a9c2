package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.awt.Color;
import java.util.List;

/**
 * A shared interface for info providers that control the
 * display of restriction sites in different editors.
 */
public interface RestrictionSiteInfoProvider extends SequenceCutterInfoProvider, GraphInfoProvider, NameModeInfoProvider {

    /** The ID of the restriction site info providers. */
    final static String ID = "RestrictionSiteInfoProvider";

    /**
     * Assigns the cutters to this info provider.
     * @param cutters
     * @param append
     */
    void setCutters(final SequenceCutter[] cutters, final boolean append);

    /**
     * Clears all selections and select all cutters in the sequences
     * specified by the cutter IDs provided in the list.
     * @param cutterIDs
     */
    void selectExclusively(List<String> cutterIDs);

    /**
     * Takes cutter IDs in the same form as selectExclusively.
     */
    void select(List<String> cutterIDs);


    void selectAll();

    /**
     * Sets the sequence that its restriction sites belong to.
     * @param sequence
     */
    void setSelectedSequence(Sequence sequence);

    /**
     * Returns the cutters that are currently selected.
     */
    List<SequenceCutter> getSelectedCutters();

    /**
     * Returns the color of the cutter.
     * @param index
     */
    Color getColor(int index);

    boolean isCloning();

    /**
     * Builds the node for the linear sequence view. Speed comes as a Source<Double> here, where
     * MotifInfoProvider takes a plain double. The flag controls whether cut sites are shown.
     */
    ChildDrawingNode getSequenceNode(final PositionProvider mainPosProvider, final PositionProvider secondaryPosProvider, final ChildSizeTracker resizer, final SequenceTypeEditor editor, Sequence sequence, final Source<Double> speedSource, final boolean showCutSites);

    /**
     * Builds the node for the circular sequence view.
     */
    ChildDrawingNode getCircularNode(final PositionProvider posProvider, final SequenceTypeEditor editor, Sequence sequence);

}
