/*
 * Colors positions in the RNA secondary structure editor by the values of one chosen annotation on
 * the displayed structure. A working instance comes from createClone, which binds it to an editor
 * model and listens on that model's sequence for structure-selection events; each one refreshes
 * the list of annotations offered and fires a reload. Choosing an annotation with
 * setRnaStructureAnnotation hands it to the evaluator that the color calculator shares, relabels
 * the gradient range and fires a color change. getBgColor and getFgColor then ask that calculator,
 * and cleanup must be called to detach the sequence listener.
 */
package com.zalvevio.rna.infoproviders;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureSelectionChangedEvent;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructures;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.annotation.RnaStructureAnnotation;
import com.zalvevio.api.clc.graphics.components.ColorGradientManager;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractColorInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.ColorCalculator;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderColorGradients;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceColorInfoProviderModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.rna.editors.rnasecondary.RnaSecondaryStructureEditorModel;

import java.awt.Color;
import java.util.Collections;
import java.util.List;

public class RnaStructureAnnotationInfoProviderModel extends AbstractColorInfoProviderModel implements
        SequenceColorInfoProviderModel {
    private RnaSecondaryStructureEditorModel editorModel;
    private ColorCalculator<RnaStructure> colorCalculator;
    /**
     * Annotations of the currently selected structure, or an empty list when none is selected;
     * stays null until updateRnaStructureAnnotations first runs.
     */
    private List<RnaStructureAnnotation> rnaStructureAnnotations;
    /**
     * The annotation being colored; null means none, and the evaluator then yields NaN for every
     * position.
     */
    private RnaStructureAnnotation rnaStructureAnnotation;
    /**
     * Shared with colorCalculator, so setAnnotation on it changes what the calculator colors
     * without rebuilding the calculator.
     */
    private RnaStructureAnnotationPositionalEvaluator evaluator;
    /**
     * Kept so cleanup can remove the same listener instance that was added.
     */
    private ObjectListener listener;

    /**
     * Instances made this way have no editor model, evaluator or calculator; coloring and updating
     * need an instance from createClone.
     */
    public RnaStructureAnnotationInfoProviderModel() {
        super(InfoProviderColorGradients.InfoProviderGradientType.MIN_MAX);
    }

    /**
     * Order matters: editorModel must be set before addListener reads it, and the evaluator must
     * exist before the calculator is handed it; the color models come from the superclass via
     * this().
     */
    private RnaStructureAnnotationInfoProviderModel(
            RnaSecondaryStructureEditorModel editorModel) {
        this();
        this.editorModel = editorModel;
        addListener();
        evaluator = new RnaStructureAnnotationPositionalEvaluator();
        colorCalculator = new ColorCalculator<RnaStructure>(evaluator, bgColorModel, fgColorModel);
    }

    @Override
    public String getId() {
        return "RnaStructureAnnotationInfoProvider";
    }

    @Override
    public String getName() {
        return "Structure values";
    }

    /**
     * Returns null when the editor is not an RNA secondary structure editor, has no structures, or
     * no structure has any annotation. For example, with two structures where only the second has
     * annotations, the loop creates the clone at the second. The clone's list is then filled from
     * the selected structure, which may itself have none.
     */
    public RnaStructureAnnotationInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
        if (!(editorModel instanceof RnaSecondaryStructureEditorModel)) {
            return null;
        }
        RnaSecondaryStructureEditorModel rnaSecondaryStructureEditorModel = (RnaSecondaryStructureEditorModel) editorModel;
        RnaStructures structures = rnaSecondaryStructureEditorModel.getStructures();
        if (structures == null) {
            return null;
        }
        for (RnaStructure s : structures.getStructures()) {
            if (!s.getStructureAnnotations().isEmpty()) {
                RnaStructureAnnotationInfoProviderModel clone = new RnaStructureAnnotationInfoProviderModel(
                        rnaSecondaryStructureEditorModel);
                clone.updateRnaStructureAnnotations();
                return clone;
            }
        }
        return null;
    }

    private void addListener() {
        listener = new ObjectListener() {
            public void eventOccurred( ObjectEvent event ) {
                if (event instanceof RnaStructureSelectionChangedEvent) {
                    updateRnaStructureAnnotations();
                }
            }
        };
        editorModel.getSequence().addListener(listener);
    }

    /**
     * Does not reset the chosen annotation, so a previously chosen one stays in the evaluator
     * after the selection changes.
     */
    public void updateRnaStructureAnnotations() {
        RnaStructure structure = editorModel.getStructures().getSelectedStructure();
        rnaStructureAnnotations = structure == null ? Collections.<RnaStructureAnnotation> emptyList()
                : structure.getStructureAnnotations();

        fireReloadModelEvent();
    }

    /**
     * With no annotation the range labels fall back to the color models' defaults. Otherwise each
     * end uses the fixed limit if present, else the minimum or maximum over all values. For
     * example, values {0.2, 0.9} with no fixed min, a fixed max of 1.0 and format "%.1f" give the
     * labels "0.2" and "1.0". This matches the limits the evaluator reports.
     */
    public void updateEvaluator() {
        evaluator.setAnnotation(rnaStructureAnnotation);
        if (rnaStructureAnnotation == null) {
            fgColorModel.setStartEndMinMax();
            bgColorModel.setStartEndMinMax();
        } else {
            Double fixedMin = rnaStructureAnnotation.getFixedMin();
            double min = fixedMin != null ? fixedMin : ArrayTools.min(rnaStructureAnnotation
                    .getValues());
            Double fixedMax = rnaStructureAnnotation.getFixedMax();
            double max = fixedMax != null ? fixedMax : ArrayTools.max(rnaStructureAnnotation
                    .getValues());
            String valueFormat = rnaStructureAnnotation.getValueFormat();
            String minString = String.format(valueFormat, min);
            String maxString = String.format(valueFormat, max);
            fgColorModel.setStartEndStrings(minString, maxString);
            bgColorModel.setStartEndStrings(minString, maxString);
        }
        fireColorChange();
    }

    /**
     * Skips removal when the sequence is gone, since there is then nothing to detach from.
     */
    public void cleanup() {
        if (editorModel.getSequence() != null) {
            editorModel.getSequence().removeListener(listener);
        }
    }

    public List<RnaStructureAnnotation> getRnaStructureAnnotations() {
        return rnaStructureAnnotations;
    }

    public RnaStructureAnnotation getRnaStructureAnnotation() {
        return rnaStructureAnnotation;
    }

    public void setRnaStructureAnnotation(RnaStructureAnnotation rnaStructureAnnotation) {
        this.rnaStructureAnnotation = rnaStructureAnnotation;
        updateEvaluator();
    }

    /**
     * Colors come from the editor's displayed structure with a represented interval of 1; the
     * indexer and strand arguments are not used.
     */
    public Color getBgColor(BasicIndexer ignored, int position, boolean positiveStrand) {
        return colorCalculator.getBgColor(editorModel.getStructure(), position, 1);
    }

    public Color getFgColor(BasicIndexer positions, int position, boolean positiveStrand) {
        return colorCalculator.getFgColor(editorModel.getStructure(), position, 1);
    }

    @Override
    public void setToFactoryInternal() {
        // The factory reset gives foreground and background the same stepped gradient.
        fgColorModel.setSelectedGradient(ColorGradientManager.RED_YELLOW_GREEN_CYAN_BLUE_PURPLE_STEP);
        bgColorModel.setSelectedGradient(ColorGradientManager.RED_YELLOW_GREEN_CYAN_BLUE_PURPLE_STEP);
    }
}
