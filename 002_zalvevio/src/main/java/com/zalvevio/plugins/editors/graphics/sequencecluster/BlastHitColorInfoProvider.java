/*
 * Colours each sequence in a BLAST result view by the identity of its high-scoring pair, looked up
 * on a colour gradient. A listener forwards every change in the gradient model as a colour-change
 * or change-start/end event, so the view redraws. The gradient model is the whole persisted state:
 * loadModel and saveModel pass the State directly to it.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHsp;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.editors.graphics.components.GradientChooser;
import com.zalvevio.api.clc.editors.graphics.components.GradientModelAdapter;
import com.zalvevio.api.clc.graphics.components.ColorGradient;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.LineColorInfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;

public class BlastHitColorInfoProvider extends AbstractInfoProvider implements LineColorInfoProvider {
    public static final String ID = "BlastHitColorInfoProvider";
    private FreeBlastEditor editor;
    private final ColorGradientModel gradientModel;
    private final ParameterPanel parameterPanel;
    private final GradientChooser gradientChooser;

    public BlastHitColorInfoProvider(WorkbenchManager wbm, ColorGradient[] gradients) {
        super(wbm);
        // Limit and gradient edits both become colour changes. Start/end events bracket a series
        // of edits.
        GradientModelAdapter listener = new GradientModelAdapter() {
            public void gradientChanged() {
                fireColorChange();
            }

            public void limitChanged() {
                fireColorChange();
            }

            public void changeStarting() {
                fireChangeStarting();
            }

            public void changeEnding() {
                fireChangeEnding();
            }
        };
        this.gradientModel = new ColorGradientModel(gradients, "0%", "100%");
        this.gradientModel.setSelected(14);
        this.gradientModel.addListener(listener);
        this.gradientChooser = new GradientChooser(this.gradientModel);
        this.parameterPanel = new ParameterPanel();
        this.parameterPanel.addPair(new JLabel("Identity"));
        this.parameterPanel.addPair(this.gradientChooser);
    }

    public InfoProvider createClone(SequenceTypeEditor editor) {
        // The clone shares the gradient array but gets a fresh model. Because the constructor
        // reselects index 14, the current limits and selection are not carried over. The editor is
        // cast without a type check.
        BlastHitColorInfoProvider p = new BlastHitColorInfoProvider(this.getManager(), this.gradientModel.getGradients());
        p.editor = (FreeBlastEditor) editor;
        return p;
    }

    public Component getLineColorComponent() {
        return this.parameterPanel;
    }

    public Color getLineColor(Sequence seq) {
        BlastOutput output = (BlastOutput) this.editor.getCluster();
        BlastHsp hsp = output.getHsp(seq);
        // Returns null when the sequence has no HSP, meaning this provider assigns no colour to
        // it.
        if (hsp == null) {
            return null;
        } else {
            int identity = hsp.getIdentity();
            // Both counts are cast to float before dividing, to avoid integer division. Example:
            // identity 85 over length 100 gives (0.85 - 0.4) / 0.6 = 0.75.
            int blastLength = hsp.getAlignLen();
            // Maps identity fractions from 0.4..1.0 onto the gradient's 0..1 range
            float gradientPosition = ((float) identity / (float) blastLength - 0.4F) / 0.6F;
            return this.gradientModel.getColor(gradientPosition);
        }
    }

    public String getName() {
        return "Blast hit coloring";
    }

    public String getId() {
        return "BlastHitColorInfoProvider";
    }

    /**
     * Unlike the other providers here, neither method calls the base class, so only the gradient
     * model's state is stored.
     */
    public void loadModel(State state) {
        this.gradientModel.setState(state);
    }

    public State saveModel() {
        return this.gradientModel.getState();
    }

    /**
     * Start 0.4 and end 1.0 are the same bounds as the fixed mapping in getLineColor.
     */
    protected void setToFactoryInternal() {
        this.gradientModel.setStart(0.4F);
        this.gradientModel.setEnd(1.0F);
        this.gradientModel.setSelected(14);
    }
}
