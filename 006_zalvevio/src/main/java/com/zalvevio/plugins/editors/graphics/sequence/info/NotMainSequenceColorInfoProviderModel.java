/*
 * Marks residues in a sequence cluster that differ from the main sequence at the same alignment
 * position. It returns the configured foreground or background color for such residues and null
 * elsewhere. Both public color lookups funnel into one private comparison. That comparison reads
 * one residue from each sequence through residue iterators cached across calls. The two colors are
 * persisted through the State load and save hooks, reset to red and pink by the factory hook, and
 * their setters fire a color change.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AlignmentColorInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterEditorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;

import java.awt.Color;

/**
 * Clones are produced only for a SequenceClusterEditorModel; for any other editor model
 * createClone returns null.
 */
public class NotMainSequenceColorInfoProviderModel extends AbstractInfoProviderModel implements AlignmentColorInfoProviderModel {

    public static final String ID = "NotMainSequenceColorInfoProvider";

    private static final String KEY_FG_COLOR = "fgColor";
    private static final String KEY_BG_COLOR = "bgColor";

    /**
     * Null until setToFactoryInternal, loadModelInternal or a setter assigns them.
     */
    private Color fgColor;
    private Color bgColor;

    @Override
    public String getName() {
        return "Color different residues";
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public NotMainSequenceColorInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
        if (!(editorModel instanceof SequenceClusterEditorModel)) {
            return null;
        }

        // The clone is a new instance; neither the colors nor the cached iterator state are copied
        // from this model.
        NotMainSequenceColorInfoProviderModel nmcipm = new NotMainSequenceColorInfoProviderModel();

        return nmcipm;
    }

    public Color getFgColor() {
        return this.fgColor;
    }

    public void setFgColor(Color fgColor) {
        this.fgColor = fgColor;
        // Each setter calls fireColorChange only after the field is updated, so anything reacting
        // to the change sees the new value.
        this.fireColorChange();
    }

    public Color getBgColor() {
        return this.bgColor;
    }

    public void setBgColor(Color bgColor) {
        this.bgColor = bgColor;
        this.fireColorChange();
    }

    @Override
    public Color getFgColor(MultiIndexer multiIndexer, SequencePart sequencePart, int position, boolean positiveStrand) {
        return getColor(this.fgColor, multiIndexer, sequencePart, position);
    }

    @Override
    public Color getBgColor(MultiIndexer multiIndexer, SequencePart sequencePart, int position, boolean positiveStrand) {
        return getColor(this.bgColor, multiIndexer, sequencePart, position);
    }

    /**
     * Iterator cache shared by every getColor call. The iterators belong to the indexer and
     * sequencePart seen last, compared by identity, so repeated lookups on the same rows reuse
     * them instead of creating new ones.
     */
    private MovableByteIterator mainIterator = null;
    private MovableByteIterator matchIterator = null;
    private MultiIndexer indexer = null;
    private SequencePart sequencePart = null;

    private Color getColor(Color color, MultiIndexer indexer, SequencePart sequencePart, int position) {
        // Positions the part does not cover get no color at all.
        if (!indexer.isCovering(sequencePart, position)) {
            return null;
        }

        // A negative index from either lookup is treated below as no residue and leaves that
        // symbol at -1.
        int mainIndex = indexer.getSequencePosition(indexer.getMainLocator(), 0, position);
        int matchIndex = indexer.getSequencePosition(sequencePart, position);

        Sequence main = indexer.getSequence(indexer.getMainLocator());
        BasicSequence match = indexer.getBasicSequence(sequencePart.locator());

        // A new indexer replaces both iterators. The same indexer with another part replaces only
        // the match iterator, because the main sequence still comes from the same indexer.
        if (indexer != this.indexer) {
            // pick new iterators at both
            mainIterator = main.getResidueIterator();
            matchIterator = match.getResidueIterator();
            this.sequencePart = sequencePart;
            this.indexer = indexer;
        } else if (sequencePart != this.sequencePart) {
            // same indexer, but different sequencePart -> New matchIterator
            matchIterator = match.getResidueIterator();
            this.sequencePart = sequencePart;
        }

        // moveTo followed by next reads the single residue at the index. Example: a main gap (-1)
        // against a match gap (-1) compares equal and yields null, while a main residue against a
        // match gap differs and yields the color.
        byte mainSymbol = (byte) -1;
        if (mainIndex >= 0) {
            mainIterator.moveTo(mainIndex);
            mainSymbol = mainIterator.next();
        }

        byte matchSymbol = (byte) -1;
        if (matchIndex >= 0) {
            matchIterator.moveTo(matchIndex);
            matchSymbol = matchIterator.next();
        }

        if (mainSymbol != matchSymbol) {
            return color;
        } else {
            return null;
        }
    }

    @Override
    protected void loadModelInternal(State model) {
        super.loadModelInternal(model);

        Color c;
        c = model.get(KEY_FG_COLOR, Color.class);
        // A missing key yields null, and the current color is kept.
        if (c != null) {
            this.fgColor = c;
        }

        c = model.get(KEY_BG_COLOR, Color.class);
        if (c != null) {
            this.bgColor = c;
        }
    }

    @Override
    protected State saveModelInternal() {
        final State model = super.saveModelInternal();

        // Stored under the same keys that loadModelInternal reads back.
        model.put(KEY_FG_COLOR, this.fgColor);
        model.put(KEY_BG_COLOR, this.bgColor);

        return model;
    }

    @Override
    protected void setToFactoryInternal() {
        this.fgColor = Color.RED;
        this.bgColor = Color.PINK;
    }
}
