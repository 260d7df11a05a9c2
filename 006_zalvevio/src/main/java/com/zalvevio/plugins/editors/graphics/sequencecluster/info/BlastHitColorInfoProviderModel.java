/*
 * Colors each BLAST hit row along a gradient by the fraction of identical positions in its
 * alignment. The gradient model is the whole persisted state: loading, saving and factory reset
 * all act on it. Its change events are forwarded as this model's color-change and change-bracket
 * events. A clone is bound to one BlastEditorModel, whose cluster getLineColor reads.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.info;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHsp;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.editors.graphics.components.GradientModelAdapter;
import com.zalvevio.api.clc.editors.graphics.components.GradientModelListener;
import com.zalvevio.api.clc.graphics.components.ColorGradientManager;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.LineColorInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.BlastEditorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.awt.Color;

public class BlastHitColorInfoProviderModel extends AbstractInfoProviderModel implements LineColorInfoProviderModel {

    public static final String ID = "BlastHitColorInfoProvider";
    private final ColorGradientModel lineColorModel;
    private BlastEditorModel editorModel;

    public BlastHitColorInfoProviderModel() {
        // Relays both gradient and limit changes as a single color-change event, and passes the
        // change start and end through unchanged.
        GradientModelListener gml = new GradientModelAdapter() {

            @Override
            public void gradientChanged() {
                fireColorChange();
            }

            @Override
            public void limitChanged() {
                fireColorChange();
            }

            @Override
            public void changeStarting() {
                fireChangeStarting();
            }

            @Override
            public void changeEnding() {
                fireChangeEnding();
            }
        };

        // Builds the gradient on a percentage scale with a black-to-green default.
        this.lineColorModel = ColorGradientModel.begin().percentage().defaultGradient(ColorGradientManager.BLACK_GREEN).finish();
        this.lineColorModel.addListener(gml);
    }

    private BlastHitColorInfoProviderModel(BlastEditorModel editorModel) {
        // Runs the public constructor first, so the clone gets its own gradient and listener. That
        // gradient starts from the builder defaults, not from this instance's settings.
        this();
        this.editorModel = editorModel;
    }

    @Override
    public String getName() {
        return "Blast hit coloring";
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public BlastHitColorInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
        if (!(editorModel instanceof BlastEditorModel))
            return null;
        return new BlastHitColorInfoProviderModel((BlastEditorModel) editorModel);
    }

    public ColorGradientModel getLineColorModel() {
        return this.lineColorModel;
    }

    @Override
    public Color getLineColor(final Sequence sequence) {
        // Casts the editor's cluster to BlastOutput to look up the hit for this row.
        BlastOutput cluster = (BlastOutput) this.editorModel.getCluster();
        BlastHsp hsp = cluster.getHsp(sequence);
        // A sequence with no HSP gets null. Otherwise the identity count is converted to float
        // before dividing, so 45 identical positions over an alignment length of 50 gives 0.9,
        // which is then looked up in the gradient.
        if (hsp == null)
            return null;
        else
            return this.lineColorModel.getColor((float) hsp.getIdentity() / hsp.getAlignLen());
    }

    @Override
    protected void loadModelInternal(State model) {
        // The state goes straight to the gradient; superclass state is neither read here nor
        // written by saveModelInternal.
        this.lineColorModel.setState(model);
    }

    @Override
    protected State saveModelInternal() {
        return this.lineColorModel.getState();
    }

    @Override
    protected void setToFactoryInternal() {
        // The factory limits span identities from 0.4 to 1.0 on the gradient.
        this.lineColorModel.setStart(0.4f);
        this.lineColorModel.setEnd(1.0f);
    }

}
