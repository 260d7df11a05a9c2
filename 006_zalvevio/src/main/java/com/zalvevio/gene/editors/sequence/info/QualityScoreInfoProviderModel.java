package com.zalvevio.gene.editors.sequence.info;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractSequencePlotInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderColorGradients;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataReaderTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;

import java.text.NumberFormat;

/**
 * Plot provider for per-position quality scores. Values are either raw scores on a 0 to 64 scale
 * or probability values on a 0 to 1 scale, depending on showProbabilities.
 */
public class QualityScoreInfoProviderModel extends AbstractSequencePlotInfoProviderModel {

    public static final String ID = "QualityScoreInfoProvider";
    private static final String KEY_SHOW_AS_PROBABILITIES = "showAsProbabilities";
    private static final NumberFormat PROBABILITY_FORMAT = NumberFormat.getPercentInstance();
    private static final NumberFormat BYTE_FORMAT = NumberFormat.getIntegerInstance();

    private boolean showProbabilities;
    private boolean qualityScoresPresentAlone;
    private boolean qualityScoresPresent;
    private boolean qualityScoresForActiveSequence;

    /**
     * Constructs a new QualityScoreInfoProviderModel using the quality score color gradient.
     */
    public QualityScoreInfoProviderModel() {
        super(InfoProviderColorGradients.InfoProviderGradientType.QUALITY_SCORES);
    }

    /**
     * The presence flags are fixed from the editor model at clone time. Scores count as "alone"
     * only when scores exist and no trace data does, and only then is the graph shown by default.
     */
    private QualityScoreInfoProviderModel(SequenceTypeEditorModel editorModel) {
        this();
        qualityScoresPresent = editorModel.hasQualityScores();
        if (qualityScoresPresent) {
            qualityScoresPresentAlone = !editorModel.hasTraceData();
        } else {
            qualityScoresPresentAlone = false;
        }

        qualityScoresForActiveSequence = qualityScoresPresent;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getName() {
        return "Quality scores";
    }

    @Override
    public QualityScoreInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
        return new QualityScoreInfoProviderModel(editorModel);
    }

    /**
     * Returns true if the quality scores should be shown as probability numbers.
     * Otherwise they are shown as quality scores.
     *
     * @return true if the quality scores should be shown as probability numbers.
     */
    public boolean isShowProbabilities() {
        return showProbabilities;
    }

    /**
     * Determines whether to show the quality scores as probability numbers.
     * Otherwise they are shown as quality scores.
     *
     * @param showProbabilities whether to show the quality scores as probability numbers.
     */
    public void setShowProbabilities(boolean showProbabilities) {
        this.showProbabilities = showProbabilities;
        // The gradient range must match the range getValue produces in each mode, or colors would
        // be scaled against the wrong limits. The reload then redraws with the new range.
        if (showProbabilities) {
            fgColorModel.setStartEndPercentage();
            bgColorModel.setStartEndPercentage();
        } else {
            fgColorModel.setStartEndIntegers(0, 64);
            bgColorModel.setStartEndIntegers(0, 64);
        }
        fireReloadModelEvent();
    }

    /**
     * Returns true if any quality scores exists.
     *
     * @return true if any quality scores exists.
     */
    public boolean isQualityScoresPresent() {
        return qualityScoresPresent;
    }

    /**
     * Returns true if the quality scores is the only graph based data
     *
     * @return true if the quality scores is the only graph based data
     */
    public boolean isQualityScoresPresentAlone() {
        return qualityScoresPresentAlone;
    }


    /**
     * Returns true if quality scores exists for the active sequence.
     *
     * @return true if quality scores exists for the active sequence.
     */
    public boolean isQualityScoresForActiveSequence() {
        return qualityScoresForActiveSequence;
    }

    public float getMaximumLimit(BasicIndexer object) {
        // Keep these limits in step with the gradient ranges set in setShowProbabilities: 1 for
        // probabilities, 64 for raw scores.
        return showProbabilities ? 1 : 64;
    }

    public float getMinimumLimit(BasicIndexer object) {
        return 0;
    }

    /**
     * A position past the end, or a sequence without quality scores, gives NaN rather than an
     * exception.
     */
    public float getValue(Sequence s, int position) {
        if (s.getLength() <= position) {
            return Float.NaN;
        }
        if (!TraceDataTools.hasQualityScores(s)) {
            return Float.NaN;
        }
        final byte confidence = TraceDataTools.getQualityScore(s, position);
        // In probability mode the plotted value is 1 minus toProbability of the score. Otherwise
        // the raw byte score is widened to float.
        return showProbabilities ? (float) (1 - TraceDataReaderTools.toProbability(confidence)) : confidence;
    }

    public boolean showForSequence(Sequence sequence) {
        final boolean hasScores = TraceDataTools.hasQualityScores(sequence);
        // This only applies when the editor model reported no quality scores at clone time. It
        // marks the active sequence as having scores and asks for a reload.
        if (hasScores && !qualityScoresPresent) {
            qualityScoresForActiveSequence = true;
            fireReloadModelEvent();
        }
        return hasScores;
    }

    public NumberFormat getUserFormat() {
        return showProbabilities ? PROBABILITY_FORMAT : BYTE_FORMAT;
    }

    @Override
    public boolean showGraphByDefault() {
        return isQualityScoresPresentAlone();
    }

    protected void loadModelInternal(State model) {
        super.loadModelInternal(model);
        // A null state, or a missing key, leaves showProbabilities unchanged.
        if (model != null) {
            Boolean b = model.get(KEY_SHOW_AS_PROBABILITIES, Boolean.class);
            if (b != null) {
                showProbabilities = b;
            }
        }
    }

    protected State saveModelInternal() {
        State model = super.saveModelInternal();
        model.put(KEY_SHOW_AS_PROBABILITIES, showProbabilities);
        return model;
    }

    protected void setToFactoryInternal() {
        super.setToFactoryInternal();
        // Factory defaults: show mode index 1 and raw quality scores rather than probabilities.
        showModeIndex = 1;
        showProbabilities = false;
    }

}
