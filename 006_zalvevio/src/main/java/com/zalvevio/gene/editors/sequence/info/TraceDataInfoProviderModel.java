package com.zalvevio.gene.editors.sequence.info;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.editors.EditorThresholds;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.GraphInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceGraphNodeProviderModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;

import java.awt.Color;
import java.util.Collections;
import java.util.Iterator;

/**
 * The model used to render a graph layer with trace data A, C, G and T for a sequence.
 *
 * Additionally this model can also render the quality scores as a confidence curve.
 */
public class TraceDataInfoProviderModel extends AbstractInfoProviderModel implements SequenceGraphNodeProviderModel, GraphInfoProviderModel {

    public static final String ID = "TraceDataInfoProvider";

    private static final String KEY_HEIGHT = "height";
    private static final String KEY_TRACE_1 = "trace1";
    private static final String KEY_TRACE_2 = "trace2";
    private static final String KEY_TRACE_3 = "trace3";
    private static final String KEY_TRACE_4 = "trace4";
    private static final String KEY_CONFIDENCE = "confidence";
    private static final String KEY_PROBABILITY = "probability";
    private static final String KEY_CONFIDENCE_COLOR = "confidence_color";
    public static final Color DEFAULT_CONFIDENCE_COLOR = new Color(204, 255, 133);

    /**
     * Index order 0 to 3 matches A, C, G, T, the trace1 to trace4 state keys and the traces array,
     * whose length comes from this table. Load and save handle only four entries.
     */
    private static final Color[] TRACE_COLORS = {ColorTools.GREEN, ColorTools.BLUE, ColorTools.BLACK, ColorTools.RED};

    /**
     * The factory used for creating a TraceDataNodeMouseInputListener.
     */
    private final TraceDataInfoProviderFactory infoProviderFactory;

    /**
     * The active editor model used for this trace data model.
     */
    private SequenceTypeEditorModel editorModel;

    /**
     * The allowed heights of the graph layer in pixels.
     */
    private static final float[] HEIGHTS = {15, 30, 45, 60};
    /**
     * The height index for getHeight().
     */
    private int heightIndex;
    /**
     * The property defining if the quality scores confidence should be
     * shown in the background or not.
     */
    private boolean showConfidence;
    /**
     * The color used for the quality score confidence background.
     */
    private Color confidenceColor;
    /**
     * The property defining if probabilities should be shown.
     */
    private boolean showProbabilities;
    /**
     * The current state of the show A, C, G and T trace data curves.
     */
    private boolean[] traces = new boolean[TRACE_COLORS.length];
    /**
     * A flag indicating whether any sequence is present with trace data.
     */
    private boolean sequencesHaveTraceData;
    /**
     * A flag indicating whether any sequence is present with quality scores.
     */
    private boolean sequencesHaveQualityScores;

    /**
     * Constructs a new instance of TraceDataInfoProviderModel using the given factory.
     */
    public TraceDataInfoProviderModel(TraceDataInfoProviderFactory infoProviderFactory) {
        this.infoProviderFactory = infoProviderFactory;
    }

    /**
     * Used only by createClone. The presence flags are computed after this runs, because the scan
     * needs editorModel.
     */
    private TraceDataInfoProviderModel(TraceDataInfoProviderFactory infoProviderFactory, SequenceTypeEditorModel editorModel) {
        this(infoProviderFactory);
        this.editorModel = editorModel;
    }

    /**
     * Returns the TraceDataInfoProviderModel name.
     *
     * @return "Trace data" always.
     */
    @Override
    public String getName() {
        return "Trace data";
    }

    /**
     * Returns the unique TraceDataInfoProviderModel id.
     *
     * @return the unique TraceDataInfoProviderModel id.
     */
    @Override
    public String getId() {
        return ID;
    }

    /**
     * Returns a new instance of TraceDataInfoProviderModel using the given editor model.
     *
     * @param editorModel the editor model.
     * @return a new instance of TraceDataInfoProviderModel using the given editor model.
     */
    @Override
    public TraceDataInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
        TraceDataInfoProviderModel clone = new TraceDataInfoProviderModel(infoProviderFactory, editorModel);
        // This must follow the assignment of editorModel, since the scan reads
        // editorModel.getObject(). A model from the public constructor has no editor model.
        clone.setTraceDataAndQualityScorePrecenseFlags();
        return clone;
    }

    /**
     * Sets the index of the graph layer height.
     *
     * @param heightIndex the index of the graph layer height.
     */
    public void setHeightIndex(int heightIndex) {
        this.heightIndex = heightIndex;
        fireGraphChange();
    }

    /**
     * Returns the index of the graph layer height.
     *
     * @return the index of the graph layer height.
     */
    public int getHeightIndex() {
        return heightIndex;
    }

    /**
     * Sets the visibility of the qualityscore confidence visualization in the background.
     *
     * @param showConfidence is visible.
     */
    public void setShowConfidence(boolean showConfidence) {
        this.showConfidence = showConfidence;
        fireGraphChange();
    }

    /**
     * Returns true if the quality score confidence is visualized in the background.
     *
     * @return true if the quality score confidence is visualized in the background.
     */
    public boolean isShowConfidence() {
        return showConfidence;
    }

    /**
     * Sets the color of the qualityscore confidence background.
     *
     * @param confidenceColor color of the qualityscore confidence background.
     */
    public void setConfidenceColor(Color confidenceColor) {
        this.confidenceColor = confidenceColor;
        fireGraphChange();
    }

    /**
     * Gets the color of the qualityscore confidence background.
     *
     * @return the color of the qualityscore confidence background.
     */
    public Color getConfidenceColor() {
        return confidenceColor;
    }

    /**
     * Sets whether probabilities should be shown.
     *
     * @param showProbabilities whether probabilities should be shown.
     */
    public void setShowProbabilities(boolean showProbabilities) {
        this.showProbabilities = showProbabilities;
        fireGraphChange();
    }

    /**
     * Returns true if probabilities should be shown.
     *
     * @return true if probabilities should be shown.
     */
    public boolean isShowProbabilities() {
        return showProbabilities;
    }

    /**
     * Returns the height of the graph layer measured in pixels.
     *
     * @return the height of the graph layer measured in pixels.
     */
    public float getHeight() {
        // heightIndex is not range-checked when set or loaded, so an out-of-range value first
        // fails here. Example: the factory default index 2 gives 45 pixels.
        if (heightIndex >= 0 && heightIndex < HEIGHTS.length) {
            return HEIGHTS[heightIndex];
        }
        throw new ArrayIndexOutOfBoundsException("The height index exceeds the range of defined heights");
    }

    /**
     * Sets a graph to be visible or not. Specify the graph using the index.
     *
     * @param traceIndex the index of the graph. 0 is A, 1 is C, 2 is G and 3 is T graph.
     * @param showTrace  if the graph should be visible.
     */
    public void setShowTrace(int traceIndex, boolean showTrace) {
        // An invalid index throws before anything is changed or any graph change is fired.
        if (traceIndex >= 0 && traceIndex < traces.length) {
            traces[traceIndex] = showTrace;
            fireGraphChange();
            return;
        }
        throw new ArrayIndexOutOfBoundsException("The trace index exceeds the range of defined traces");
    }

    /**
     * Return if a graph is visible or not. Specify the graph using the index.
     *
     * @param traceIndex the index of the graph. 0 is A, 1 is C, 2 is G and 3 is T graph.
     * @return if the graph is visible.
     */
    public boolean isShowTrace(int traceIndex) {
        if (traceIndex >= 0 && traceIndex < traces.length) {
            return traces[traceIndex];
        }
        throw new ArrayIndexOutOfBoundsException("The trace index exceeds the range of defined traces");
    }

    /**
     * Returns a trace color based on the trace index.
     *
     * @param traceIndex the index of the trace color. 0 is A, 1 is C, 2 is G and 3 is T color.
     * @return a trace color based on the trace index.
     */
    public Color getColor(int traceIndex) {
        if (traceIndex >= 0 && traceIndex < TRACE_COLORS.length) {
            return TRACE_COLORS[traceIndex];
        }
        throw new ArrayIndexOutOfBoundsException("The trace index exceeds the range of defined trace colors");
    }

    /**
     * Returns true if at least one sequence have any trace data.
     *
     * @return true if at least one sequence have any trace data.
     */
    public boolean sequencesHaveTraceData() {
        return sequencesHaveTraceData;
    }

    /**
     * Returns true if at least one sequence have any quality scores.
     *
     * @return true if at least one sequence have any quality scores.
     */
    public boolean sequencesHaveQualityScores() {
        return sequencesHaveQualityScores;
    }

    public boolean showGraphByDefault() {
        return sequencesHaveTraceData;
    }

    public void showGraphChanged(boolean shown) {
        // Nothing has to happen here
    }

    /**
     * Called per rendered sequence part. The presence flags can become true here for sequences the
     * clone-time scan never reached. Each flag only goes from false to true, and a reload fires
     * only on that change. A node is created only when trace samples are available; otherwise an
     * empty spec array is returned.
     */
    public SequenceGraphNodeSpec[] getSequenceGraphNodeSpecs(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, LinearSequenceTypeCanvasRendererContext canvasRendererContext, AbstractSequentialEditorRootNode rootNode, MultiIndexer multiIndexer, SequencePart sequencePart) {
        BasicIndexer indexer = new DefaultBasicIndexer(multiIndexer, sequencePart);
        final BasicSequence sequence = indexer.getBasicSequence();
        // Trace data counts only when its samples are available, not merely when it is attached.
        final boolean showForSequence = TraceDataTools.hasTraceData(sequence) && TraceDataTools.getTraceData(sequence).samplesAvailable();
        if (showForSequence && !sequencesHaveTraceData) {
            sequencesHaveTraceData = true;
            fireReloadModelEvent();
        }
        // Once quality scores have been seen, this check is skipped for later sequences.
        if (!sequencesHaveQualityScores) {
            sequencesHaveQualityScores = TraceDataTools.hasQualityScores(sequence);
            if (sequencesHaveQualityScores) {
                fireReloadModelEvent();
            }
        }
        if (showForSequence) {
            return SequenceGraphNodeSpec.createArray(new TraceDataNode(letterPositionProvider, linePositionProvider, canvasRendererContext, this, indexer, infoProviderFactory), getName());
        }
        return SequenceGraphNodeSpec.createArray();
    }

    /**
     * Scans the edited object's sequences to set both presence flags. For a BlastOutput only the
     * main sequence is checked. The scan stops as soon as both flags are true.
     */
    private void setTraceDataAndQualityScorePrecenseFlags() {
        final ClcObject obj = editorModel.getObject();
        final Iterator<Sequence> sequenceIterator;
        if (obj instanceof BlastOutput) {
            sequenceIterator = Collections.singletonList(((BlastOutput) obj).getMainSequence()).iterator();
        } else {
            sequenceIterator = SequenceTools.getSequenceIterator(SequenceType.ALL, obj);
        }
        int sequenceCount = 0;
        while (sequenceIterator.hasNext()) {
            // The threshold is checked only while another sequence remains, so a collection of
            // exactly TOO_MANY_CHILDREN sequences is fully scanned. Past that, the object's
            // annotations decide each flag, replacing what the scan found. A missing annotation
            // counts as true.
            if (sequenceCount == EditorThresholds.TOO_MANY_CHILDREN) {
                final Boolean traceDataAnnot = (Boolean) obj.getAnnotation("assembly_contains_tracedata");
                if (traceDataAnnot != null) {
                    sequencesHaveTraceData = traceDataAnnot;
                } else {
                    sequencesHaveTraceData = true;
                }
                final Boolean qualityDataAnnot = (Boolean) obj.getAnnotation("assembly_contains_qualitydata");
                if (qualityDataAnnot != null) {
                    sequencesHaveQualityScores = qualityDataAnnot;
                } else {
                    sequencesHaveQualityScores = true;
                }
                return;
            }
            final Sequence seq = sequenceIterator.next();
            // With |=, a flag stays true once any scanned sequence has set it.
            sequencesHaveTraceData |= TraceDataTools.hasTraceData(seq) && TraceDataTools.getTraceData(seq).samplesAvailable();
            sequencesHaveQualityScores |= TraceDataTools.hasQualityScores(seq);
            if (sequencesHaveTraceData && sequencesHaveQualityScores) { // no point in checking any more.
                return;
            }
            sequenceCount++;
        }
    }

    /**
     * Returns the actual implementation of a TraceDataNodeMouseInputListener for this sequence view.
     *
     * @return the actual implementation of a TraceDataNodeMouseInputListener for this sequence view.
     */
    public TraceDataInfoProviderFactory getTraceDataInfoProviderFactory() {
        // Thrown when the model was constructed with a null factory.
        if (infoProviderFactory == null) {
            throw new IllegalStateException("ConsensusInfoProviderModel is missing the required injected ConsensusInfoProviderFactory instance");
        }
        return infoProviderFactory;
    }

    /**
     * Initializes the model using the given map.
     *
     * @param model properties to load the model using.
     */
    protected void loadModelInternal(State model) {
        // The state is used without a null check here. Absent keys leave current values in place.
        // A loaded height index is not validated, so a bad value only fails later in getHeight().
        super.loadModelInternal(model);
        Boolean b = model.get(KEY_TRACE_1, Boolean.class);
        if (b != null) {
            traces[0] = b;
        }
        b = model.get(KEY_TRACE_2, Boolean.class);
        if (b != null) {
            traces[1] = b;
        }
        b = model.get(KEY_TRACE_3, Boolean.class);
        if (b != null) {
            traces[2] = b;
        }
        b = model.get(KEY_TRACE_4, Boolean.class);
        if (b != null) {
            traces[3] = b;
        }
        b = model.get(KEY_PROBABILITY, Boolean.class);
        if (b != null) {
            showProbabilities = b;
        }
        b = model.get(KEY_CONFIDENCE, Boolean.class);
        if (b != null) {
            showConfidence = b;
        }
        Integer i = model.get(KEY_HEIGHT, Integer.class);
        if (i != null) {
            heightIndex = i;
        }
        Color c = model.get(KEY_CONFIDENCE_COLOR, Color.class);
        if (c != null) {
            confidenceColor = c;
        }
    }

    /**
     * Returns map to save in preference file. Map with properties and values.
     *
     * @return map to save in preference file.
     */
    protected State saveModelInternal() {
        State map = super.saveModelInternal();
        // Each key must map to the same trace index as in loadModelInternal.
        map.put(KEY_TRACE_1, traces[0]);
        map.put(KEY_TRACE_2, traces[1]);
        map.put(KEY_TRACE_3, traces[2]);
        map.put(KEY_TRACE_4, traces[3]);
        map.put(KEY_PROBABILITY, showProbabilities);
        map.put(KEY_CONFIDENCE, showConfidence);
        map.put(KEY_HEIGHT, heightIndex);
        map.put(KEY_CONFIDENCE_COLOR, confidenceColor);
        return map;
    }

    /**
     * Initializes properties.
     */
    protected void setToFactoryInternal() {
        // Factory defaults: all four traces visible, raw scores, no confidence background, height
        // index 2 (45 pixels) and the default confidence color.
        for (int i = 0; i < traces.length; i++) {
            traces[i] = true;
        }
        showProbabilities = false;
        showConfidence = false;
        heightIndex = 2;
        confidenceColor = DEFAULT_CONFIDENCE_COLOR;
    }
}
