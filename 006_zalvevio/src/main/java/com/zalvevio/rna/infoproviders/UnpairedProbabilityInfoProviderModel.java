/*
 * Colors each position of the displayed RNA structure by its unpaired probability on a percentage
 * gradient. The calculator and its evaluator are built in the no-argument constructor, so every
 * instance has them, while createClone adds the editor model that getBgColor and getFgColor read.
 * No listener is registered, so there is nothing to detach.
 */
package com.zalvevio.rna.infoproviders;

import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.graphics.components.ColorGradientManager;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractColorInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.ColorCalculator;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderColorGradients;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceColorInfoProviderModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.rna.editors.rnasecondary.RnaSecondaryStructureEditorModel;

import java.awt.Color;

public class UnpairedProbabilityInfoProviderModel extends AbstractColorInfoProviderModel implements
        SequenceColorInfoProviderModel {
    /**
     * Built once in the constructor from a new evaluator and the superclass's background and
     * foreground color models.
     */
    private final ColorCalculator<RnaStructure> calculator;

    private RnaSecondaryStructureEditorModel editorModel;

    public UnpairedProbabilityInfoProviderModel() {
        super(InfoProviderColorGradients.InfoProviderGradientType.PERCENTAGE);
        calculator = new ColorCalculator<RnaStructure>(
                new UnpairedProbabilityPositionalEvaluator(), bgColorModel, fgColorModel);
    }

    private UnpairedProbabilityInfoProviderModel(
            RnaSecondaryStructureEditorModel editorModel) {
        // Runs the public constructor first so the calculator exists before the editor model is
        // attached.
        this();
        this.editorModel = editorModel;
    }

    @Override
    public String getId() {
        return "UnpairedProbabilityInfoProvider";
    }

    @Override
    public String getName() {
        return "Unpaired probability";
    }

    /**
     * Checks only the editor type; unlike the annotation model, no structures are required, so any
     * RNA secondary structure editor gets a clone.
     */
    public UnpairedProbabilityInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
        if (!(editorModel instanceof RnaSecondaryStructureEditorModel)) {
            return null;
        }
        return new UnpairedProbabilityInfoProviderModel((RnaSecondaryStructureEditorModel) editorModel);
    }

    /**
     * Colors the editor's displayed structure at the position with a represented interval of 1;
     * the indexer and strand are ignored.
     */
    public Color getBgColor(BasicIndexer ignored, int position, boolean positiveStrand) {
        return calculator.getBgColor(editorModel.getStructure(), position, 1);
    }

    public Color getFgColor(BasicIndexer positions, int position, boolean positiveStrand) {
        return calculator.getFgColor(editorModel.getStructure(), position, 1);
    }

    @Override
    public void setToFactoryInternal() {
        // The factory reset gives foreground and background the same stepped gradient.
        fgColorModel.setSelectedGradient(ColorGradientManager.RED_YELLOW_GREEN_CYAN_BLUE_PURPLE_STEP);
        bgColorModel.setSelectedGradient(ColorGradientManager.RED_YELLOW_GREEN_CYAN_BLUE_PURPLE_STEP);
    }
}
