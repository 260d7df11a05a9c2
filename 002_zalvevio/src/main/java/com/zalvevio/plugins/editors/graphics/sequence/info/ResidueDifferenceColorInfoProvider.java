package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AlignmentColorInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.gui.components.ColorPickerLabel;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.sequencecluster.FreeSequenceClusterEditor;

import java.awt.Color;
import java.awt.Component;

/**
 * Colors residues that differ from the main sequence with a chosen
 * foreground and background color.
 */
public class ResidueDifferenceColorInfoProvider
extends AbstractInfoProvider
implements AlignmentColorInfoProvider {

    private final ColorPickerLabel fgColorLabel;
    private final ColorPickerLabel bgColorLabel;

    /**
     * getId returns this constant, so this string, not the class name, is what identifies the
     * provider.
     */
    public static final String ID = "NotMainSequenceColorInfoProvider";

    /**
     * Creates a new ResidueDifferenceColorInfoProvider.
     */
    public ResidueDifferenceColorInfoProvider(WorkbenchManager manager) {
        super(manager);

        // Initialise
        fgColorLabel = new ColorPickerLabel(Color.RED, "Choose a color",
                manager) {
            private static final long serialVersionUID = 1L;
            @Override
            protected void colorChosen(Color c) {
                // Only the change is announced here. The color itself is read back from the label
                // on each getFgColor or getBgColor call.
                ResidueDifferenceColorInfoProvider.this.fireColorChange();
            }
        };

        bgColorLabel = new ColorPickerLabel(Color.PINK, "Choose a color",
                manager) {
            private static final long serialVersionUID = 1L;
            @Override
            protected void colorChosen(Color c) {
                ResidueDifferenceColorInfoProvider.this.fireColorChange();
            }
        };

    }

    /**
     * Makes a clone of an InfoProvider. If the clone is not meaningful
     * for the editor, 'null' may be answered.
     */
    @Override
    public InfoProvider createClone(SequenceTypeEditor ed) {
        // Only sequence cluster editors get a clone. Every other editor gets null, which the
        // createClone contract allows.
        if (ed instanceof FreeSequenceClusterEditor)
            return new ResidueDifferenceColorInfoProvider(getManager());
        else
            return null;
    }

    /**
     * Answers the foreground color component linked to this color provider.
     */
    @Override
    public Component getFgColorComponent() {
            return new ParameterPair("Foreground ", fgColorLabel);
    }

    /**
     * Answers the background color component linked to this color provider.
     */
    @Override
    public Component getBgColorComponent() {
            return new ParameterPair("Background ", bgColorLabel);
    }

    /**
     * Loads the model of this InfoProvider from a loaded state. The states are
     * produced by <code>saveModel</code>. This will normally not do anything
     * for basic InfoProviders, but may be necessary for providers that keeps
     * permanent information.
     */
    @Override
    public void loadModel(State st) {
        // Each color is applied only when the state holds it, so a state saved without one keeps
        // the label's current color.
        Color fgColor = (Color) st.get("fgColor", Color.class);
        if (fgColor != null) {
            fgColorLabel.setColor(fgColor);
        }
        Color bgColor = (Color) st.get("bgColor", Color.class);
        if (bgColor != null) {
            bgColorLabel.setColor(bgColor);
        }
    }

    /**
     * Saves the model of this InfoProvider to a state. The states are
     * produced by <code>saveModel</code>. This will normally store nothing
     * for basic InfoProviders, but may be necessary for providers that keep
     * permanent information.
     */
    @Override
    public State saveModel() {
        // Starts from the superclass state, so whatever the base class stores is kept next to the
        // two colors.
        State st = super.saveModel();
        st.put("fgColor", fgColorLabel.getColor());
            st.put("bgColor", bgColorLabel.getColor());
        return st;
    }

    @Override
    protected void setToFactoryInternal() {
        // These must match the colors the constructor gives the labels, or resetting would give
        // different defaults from a new provider.
        fgColorLabel.setColor(Color.RED);
        bgColorLabel.setColor(Color.PINK);
    }


    // Cached residue iterators; creating them may be quite a performance
    // bottleneck.
    private MovableByteIterator mainResidues = null;
    private MovableByteIterator otherResidues = null;
    /**
     * The indexer and part the cached iterators were built for. Both are compared by reference,
     * not by equals.
     */
    private MultiIndexer cachedIndexer = null;
    private SequencePart cachedPart = null;

    /**
     * Returns col when the part's residue at seqPos differs from the main sequence's residue in
     * the same column. Returns null when they match or the part does not cover seqPos.
     */
    private Color colorIfDifferent(Color col, MultiIndexer indexer,
                        SequencePart part, int seqPos) {
        if (!indexer.isCovering(part, seqPos)) return null;
        int mainPos = indexer.getSequencePosition(indexer.getMainLocator(),
                                                        0, seqPos);
        // mainPos and otherPos are resolved before the iterators are chosen, because the cache
        // decision depends only on indexer and part.
        int otherPos = indexer.getSequencePosition(part, seqPos);

        Sequence mainSeq = indexer.getSequence(indexer.getMainLocator());
        BasicSequence otherSeq = indexer.getBasicSequence(part.locator());

        // There are three cases in extracting sequence iterators: either
        // we are still operating identically as last time, or we are only
        // operating on the same indexer, but another part. In that case
        // we don't have to make a new main sequence iterator. Otherwise, we
        // have to make both a new main sequence iterator and also a new
        // iterator for the other sequence.
        if (indexer != cachedIndexer) {
            mainResidues = mainSeq.getResidueIterator();
            otherResidues = otherSeq.getResidueIterator();
            // Because the checks above compare by reference, an equal but distinct indexer or part
            // still rebuilds its iterator.
            cachedIndexer = indexer;
            cachedPart = part;
        } else if (part != cachedPart) {
            otherResidues = otherSeq.getResidueIterator();
            cachedPart = part;
        }

        // Get the data
        byte mainResidue = -1;
        // A negative position marks a gap in that row, and the residue then stays -1. So a gap in
        // both rows counts as equal, and a gap in just one row counts as different.
        if (mainPos >= 0) {
            // The cached iterator is shared by every call, so it is always repositioned before it
            // is read.
            mainResidues.moveTo(mainPos);
            mainResidue = mainResidues.next();
        }
        byte residue = -1;
        if (otherPos >= 0) {
            otherResidues.moveTo(otherPos);
            residue = otherResidues.next();
        }

        // Compare them
        return (mainResidue != residue) ? col : null;
    }

    /**
     * Answers the foreground color at a specified base.
     */
    @Override
    public Color getFgColor(MultiIndexer indexer, SequencePart part, int seqPos, boolean forTop) {
        // Foreground and background each run the full comparison. Both go through the same cached
        // iterators.
        return colorIfDifferent(fgColorLabel.getColor(), indexer, part, seqPos);
    }

    /**
     * Answers the background color at a specified base.
     */
    @Override
    public Color getBgColor(MultiIndexer indexer, SequencePart part, int seqPos, boolean forTop) {
        return colorIfDifferent(bgColorLabel.getColor(), indexer, part, seqPos);
    }

    /**
     * The name of this InfoProvider. It is used to refer to the InfoProvider.
     */
    @Override
    public String getName() {
        return "Color different residues";
    }

    /**
     * The id of this InfoProvider. The id is used to match preferences.
     */
    @Override
    public String getId() {
        return ID;
    }
}
