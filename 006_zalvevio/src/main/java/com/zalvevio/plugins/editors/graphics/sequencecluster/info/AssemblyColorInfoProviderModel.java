/*
 * Holds the six colors used to draw rows in an assembly view and decides which of them applies to
 * each sequence. getLineColor checks for the cluster's reference and consensus first. It then
 * classifies a read by its match record and annotations, and darkens the result for broken pairs.
 * Colors persist through State under fixed keys, and setToFactoryInternal fills them with
 * defaults. createClone binds a new instance to one AssemblyEditorModel, whose cluster
 * getLineColor reads.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.info;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.LineColorInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.AssemblyEditorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;

import java.awt.Color;

public class AssemblyColorInfoProviderModel extends AbstractInfoProviderModel implements LineColorInfoProviderModel {

    /**
     * These strings are the State keys; renaming one means colors saved under the old key are no
     * longer loaded.
     */
    private static final String KEY_MAIN_COLOR = "mainColor";
    public static final Color DEFAULT_MAIN_COLOR = Color.BLACK;
    private static final String KEY_CONSENSUS_COLOR = "consensusColor";
    public static final Color DEFAULT_CONSENSUS_COLOR = Color.BLACK;
    private static final String KEY_FORWARD_COLOR = "forwardColor";
    public static final Color DEFAULT_FORWARD_COLOR = Color.GREEN;
    private static final String KEY_REVERSE_COLOR = "reverseColor";
    public static final Color DEFAULT_REVERSE_COLOR = Color.RED;
    private static final String KEY_PAIREDEND_COLOR = "pairedendColor";
    public static final Color DEFAULT_PAIREDEND_COLOR = Color.BLUE;
    private static final String KEY_MULTIHIT_COLOR = "multihitColor";
    public static final Color DEFAULT_MULTI_HIT_COLOR = Color.ORANGE;

    public static final  String ID = "AssemblyColorInfoProvider";
    public static final String NAME = "Sequence colors";

    /**
     * Set only by the private constructor used by createClone; the public constructor leaves it
     * null.
     */
    private AssemblyEditorModel editorModel;

    /**
     * The six colors start null and get values from loadModelInternal, setToFactoryInternal or the
     * setters.
     */
    private Color mainColor;
    private Color consensusColor;
    private Color forwardColor;
    private Color reverseColor;
    private Color pairedendColor;
    private Color multiHitColor;

    public AssemblyColorInfoProviderModel() {
        super();
    }

    private AssemblyColorInfoProviderModel(AssemblyEditorModel editorModel) {
        this.editorModel = editorModel;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public AssemblyColorInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
        // Returns null for any editor model that is not an assembly model. The new instance
        // receives this editor model but none of this instance's colors.
        if (editorModel instanceof AssemblyEditorModel) {
            AssemblyEditorModel assemblyEditorModel = (AssemblyEditorModel) editorModel;
            return new AssemblyColorInfoProviderModel(assemblyEditorModel);
        }
        return null;
    }

    public Color getMainColor() {
        return this.mainColor;
    }

    public void setMainColor(final Color mainColor) {
        this.mainColor = mainColor;
    }

    public Color getConsensusColor() {
        return this.consensusColor;
    }

    public void setConsensusColor(final Color consensusColor) {
        this.consensusColor = consensusColor;
    }

    public Color getForwardColor() {
        return this.forwardColor;
    }

    public void setForwardColor(final Color forwardColor) {
        this.forwardColor = forwardColor;
    }

    public Color getReverseColor() {
        return this.reverseColor;
    }

    public void setReverseColor(final Color reverseColor) {
        this.reverseColor = reverseColor;
    }

    public Color getPairedendColor() {
        return this.pairedendColor;
    }

    public void setPairedendColor(final Color pairedendColor) {
        this.pairedendColor = pairedendColor;
    }

    public Color getMultiHitColor() {
        return this.multiHitColor;
    }

    public void setMultiHitColor(final Color multiHitColor) {
        this.multiHitColor = multiHitColor;
    }

    @Override
    public Color getLineColor(Sequence sequence) {
        SequenceCluster cluster = editorModel.getCluster();
        // The reference and consensus rows are matched by object identity, so only the cluster's
        // own Sequence instances get these two colors.
        if (cluster.getMainSequence() == sequence)
            return mainColor;
        else if (cluster.getConsensus() != null && cluster.getConsensus().getSequence() == sequence)
            return this.consensusColor;
        else {
            // For a read, the color is chosen in priority order: more than one hit beats
            // paired-end, paired-end beats the reverse annotation, and forward is the fallback.
            // For example, a paired-end match with a multi-match count of 2 gets the non-specific
            // color, and with a count of 1 gets the paired color.
            ScatteredLocalAlignment match = cluster.getMatch(cluster.getMatchNumber(sequence.getId()));
            // Any read carrying the paired-end info annotation counts as broken and has its chosen
            // color darkened. For example, a reverse read with that annotation gets
            // reverseColor.darker().
            boolean broken = sequence.hasAnnotation("assembly_paired_end_info");
            Color color;
            if (match.getMultiMatchCount() > 1)
                color = this.multiHitColor;
            else if (match instanceof PairedEndLocalAlignment)
                color = this.pairedendColor;
            else if (sequence.hasAnnotation("assembly_reverse"))
                color = this.reverseColor;
            else
                color = this.forwardColor;
            if (broken)
                return color.darker();
            else
                return color;
        }
    }

    @Override
    protected void loadModelInternal(State model) {
        super.loadModelInternal(model);
        // A null state changes nothing, and a key that is absent or holds null keeps the current
        // color, so a partial state overwrites only the colors it carries.
        if (model != null) {
            Color mainColorByState = model.get(KEY_MAIN_COLOR, Color.class);
            if (mainColorByState != null)
                this.mainColor = mainColorByState;
            Color consensusColorByState = model.get(KEY_CONSENSUS_COLOR, Color.class);
            if (consensusColorByState != null)
                this.consensusColor = consensusColorByState;
            Color forwardColorByState = model.get(KEY_FORWARD_COLOR, Color.class);
            if (forwardColorByState != null)
                this.forwardColor = forwardColorByState;
            Color reverseColorByState = model.get(KEY_REVERSE_COLOR, Color.class);
            if (reverseColorByState != null)
                this.reverseColor = reverseColorByState;
            Color pairedendColorByState = model.get(KEY_PAIREDEND_COLOR, Color.class);
            if (pairedendColorByState != null)
                this.pairedendColor = pairedendColorByState;
            Color multiHitColorByState = model.get(KEY_MULTIHIT_COLOR, Color.class);
            if (multiHitColorByState != null)
                this.multiHitColor = multiHitColorByState;
        }
    }

    @Override
    protected State saveModelInternal() {
        // Extends the superclass state and writes all six keys, including any color that is still
        // null.
        State map = super.saveModelInternal();
        map.put(KEY_MAIN_COLOR, this.mainColor);
        map.put(KEY_CONSENSUS_COLOR, this.consensusColor);
        map.put(KEY_FORWARD_COLOR, this.forwardColor);
        map.put(KEY_REVERSE_COLOR, this.reverseColor);
        map.put(KEY_PAIREDEND_COLOR, this.pairedendColor);
        map.put(KEY_MULTIHIT_COLOR, this.multiHitColor);
        return map;
    }

    @Override
    protected void setToFactoryInternal() {
        super.setToFactoryInternal();
        // Resets every color to its DEFAULT_ constant, whatever was loaded or chosen before.
        this.mainColor = DEFAULT_MAIN_COLOR;
        this.consensusColor = DEFAULT_CONSENSUS_COLOR;
        this.forwardColor = DEFAULT_FORWARD_COLOR;
        this.reverseColor = DEFAULT_REVERSE_COLOR;
        this.pairedendColor = DEFAULT_PAIREDEND_COLOR;
        this.multiHitColor = DEFAULT_MULTI_HIT_COLOR;
    }

}
