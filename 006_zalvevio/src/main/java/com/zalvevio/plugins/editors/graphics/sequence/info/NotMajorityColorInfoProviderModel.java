/*
 * Colors residues in an alignment column that do not match the column's strict majority symbol,
 * with gaps counted as a candidate of their own. Both color lookups share one private method. It
 * tallies every sequence position in the column and finds the highest count. When no single winner
 * exists, every in-range row is colored; otherwise only rows whose symbol falls short of the
 * maximum are colored. Colors are persisted through the State hooks, default to red and pink, and
 * their setters fire a color change.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AlignmentColorInfoProviderModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.AlignmentColumnEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;

import java.awt.Color;
import java.util.Iterator;

public class NotMajorityColorInfoProviderModel extends AbstractInfoProviderModel implements AlignmentColorInfoProviderModel {

    public static final String ID = "NotMajorityColorInfoProvider";

    private static final String KEY_FG_COLOR = "fgColor";
    private static final String KEY_BG_COLOR = "bgColor";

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
    public NotMajorityColorInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
        // Only alignment editors get a clone; any other editor model yields null.
        if (!(editorModel instanceof AlignmentEditorModel)) {
            return null;
        }

        NotMajorityColorInfoProviderModel nmcipm = new NotMajorityColorInfoProviderModel();

        return nmcipm;
    }

    public Color getFgColor() {
        return this.fgColor;
    }

    public void setFgColor(Color fgColor) {
        this.fgColor = fgColor;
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

    private Color getColor(Color color, MultiIndexer indexer, SequencePart sequencePart, int position) {
        // Outside the part's span (start inclusive, end exclusive) nothing is colored.
        if ((position < indexer.getSequenceStart(sequencePart)) || (indexer.getSequenceEnd(sequencePart) <= position)) {
            return null;
        }
        int gapCount = 0;
        // One counter per alphabet symbol index; symbols at or above the alphabet size are skipped
        // and never count toward the majority.
        int[] resCount = new int[indexer.getAlphabet().size()];
        Iterator<AlignmentColumnEntry> it = indexer.getAlignmentColumn(position);

        while (it.hasNext()) {
            AlignmentColumnEntry entry = it.next();
            // An entry can contribute several positions, and each negative one counts as a gap.
            for (int seqPos : entry.getSequencePositions()) {
                if (seqPos < 0) {
                    gapCount++;
                } else {
                    byte symbol = indexer.getBasicSequence(entry.getSequenceLocator()).getResidueIndexAt(seqPos);
                    if (symbol < resCount.length) {
                        resCount[symbol]++;
                    }
                }
            }
        }

        // Gaps compete for the maximum like any residue.
        int max = gapCount;
        for (int i = 0; i < resCount.length; i++) {
            if (resCount[i] > max) {
                max = resCount[i];
            }
        }

        // now, we have found the majority, but need to check if we have strict majority
        int num = 0;
        // Example: the column A, A, C, gap gives A=2, C=1, gap=1, so max is 2 with the single
        // winner A. The column A, C gives two counts of 1, so every row is colored.
        for (int i = 0; i < resCount.length; i++) {
            if (resCount[i] == max) {
                if (++num > 1) {
                    return color;
                }
            }
        }
        // One residue tying with gaps at the maximum is also not a strict majority.
        if ((num == 1) && (gapCount == max)) {
            return color;
        }

        // now check if this sequencePart is generating a different symbol than the majority chose
        int index = indexer.getSequencePosition(sequencePart, position);
        // A gap row is left uncolored only when gaps hold the maximum; in the A, A, C, gap example
        // the gap row has 1 < 2 and is colored.
        if (index < 0) {
            // this sequence is generating gap - and gapCount should equal max
            if (gapCount < max) {
                return color;
            } else {
                return null;
            }
        }
        // Continuing the example, the C row has 1, below max 2, and is colored, while the A rows
        // are not. A symbol outside the counted range is always colored.
        byte symbol = indexer.getBasicSequence(sequencePart.locator()).getResidueIndexAt(index);
        if (symbol < resCount.length) {
            if (resCount[symbol] < max) {
                return color;
            } else {
                return null;
            }
        } else {
            return color;
        }
    }

    @Override
    protected void loadModelInternal(State model) {
        super.loadModelInternal(model);
        // A null State leaves both colors as they are, as does a missing key.
        if (model != null) {
            Color c = model.get(KEY_FG_COLOR, Color.class);
            if (c != null) {
                this.fgColor = c;
            }

            c = model.get(KEY_BG_COLOR, Color.class);
            if (c != null) {
                this.bgColor = c;
            }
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
