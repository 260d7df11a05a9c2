/*
 * Maps each sequence in a cluster to a line colour from its match weight, using a gradient scaled
 * between the cluster's smallest and largest weight. Usable instances come from createClone, which
 * checks that the editor holds a cluster with weighted matches and reads the weight range once. It
 * also wires gradient events to this model's colour-change and change-bracket notifications. The
 * gradient settings are saved as a nested state and can be reset to factory values.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.info;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.editors.graphics.components.GradientModelAdapter;
import com.zalvevio.api.clc.editors.graphics.components.GradientModelListener;
import com.zalvevio.api.clc.graphics.components.ColorGradientManager;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.LineColorInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterEditorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.annotation.MatchWeightAnnotation;

import java.awt.Color;

public class MatchWeightColorInfoProviderModel extends AbstractInfoProviderModel implements LineColorInfoProviderModel {

	public static final String ID = "match_weight_color";
	private static final String UKEY_WEIGHT_LINE_COLOR = "weight_line_color";
	private SequenceClusterEditorModel editorModel;
	/**
	 * Weight range captured at clone time, used to turn each weight into the gradient's 0 to 1
	 * input.
	 */
	private int min;
	private int max;

	public MatchWeightColorInfoProviderModel() {
		lineColorModel = ColorGradientModel.begin().percentage().finish();
	}

	private MatchWeightColorInfoProviderModel(SequenceClusterEditorModel editorModel, int min, int max) {
		this.editorModel = editorModel;
		this.min = min;
		this.max = max;
		// Relays gradient and limit edits as colour changes, and passes start and end events
		// through so listeners can group a burst of edits.
		final GradientModelListener gml = new GradientModelAdapter() {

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
		// The gradient's integer end points are the cluster's weight range, with blue-to-red as
		// the default colouring.
		lineColorModel = ColorGradientModel.begin().defaultGradient(ColorGradientManager.BLUE_RED).startEndInteger(min, max).finish();
		lineColorModel.addListener(gml);
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public String getName() {
		return "Match weight";
	}

	@Override
	public MatchWeightColorInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
		if (!(editorModel instanceof SequenceClusterEditorModel)) {
			return null;
		}
		final SequenceClusterEditorModel sequenceClusterEditorModel = (SequenceClusterEditorModel) editorModel;
		final SequenceCluster cluster = sequenceClusterEditorModel.getCluster();
		if (MatchWeightAnnotation.getMatchesHaveWeights(cluster)) {
			// The range is taken over regular sequences from the cluster's basic sequence
			// iterator; n1 becomes min and n2 becomes max.
			final DoubleInt minMax = MatchWeightAnnotation.getMinMaxWeights(cluster.getBasicSequenceAccessor().getBasicSequenceIterator(SequenceType.REGULAR));
			return new MatchWeightColorInfoProviderModel(sequenceClusterEditorModel, minMax.n1, minMax.n2);
		} else {
			return null;
		}
	}

	private final ColorGradientModel lineColorModel;

	public ColorGradientModel getLineColorModel() {
		return lineColorModel;
	}

	@Override
	public Color getLineColor(Sequence sequence) {
		final SequenceCluster sequenceCluster = editorModel.getCluster();
		// The main sequence and the consensus sequence, when one exists, are drawn black whatever
		// their weight; the test is by identity, so only those exact objects match.
		if (sequence == sequenceCluster.getMainSequence() || (sequenceCluster.getConsensus() != null && sequence == sequenceCluster.getConsensus().getSequence())) {
			return Color.BLACK;
		}
		final int weight = MatchWeightAnnotation.getWeight(sequence);
		// Weights scale linearly: with min 2, max 10 and weight 6, (6 - 2) / 8 gives 0.5. The cast
		// to float comes before the division, so the fraction is not truncated, and equal min and
		// max use the midpoint 0.5 instead of dividing by zero.
		return min == max ? lineColorModel.getColor(0.5f) : lineColorModel.getColor((float) (weight - min) / (max - min));
	}

	@Override
	protected void loadModelInternal(State model) {
		super.loadModelInternal(model);
		lineColorModel.setState(model.getChild(UKEY_WEIGHT_LINE_COLOR));
	}

	@Override
	protected State saveModelInternal() {
		final State result = super.saveModelInternal();
		result.put(UKEY_WEIGHT_LINE_COLOR, lineColorModel.getState());
		return result;
	}

	@Override
	protected void setToFactoryInternal() {
		lineColorModel.setToFactory();
	}

}
