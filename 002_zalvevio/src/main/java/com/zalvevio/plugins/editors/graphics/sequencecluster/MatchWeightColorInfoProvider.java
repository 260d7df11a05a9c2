/*
 * Colours each matched sequence by its match weight, scaled between the cluster's minimum and
 * maximum weights on a selectable gradient. The public constructor builds only a prototype holding
 * the gradients, with no cluster, model or layout. createClone builds a working instance through
 * the private constructor, and only when the cluster's matches carry weights. Gradient events are
 * forwarded as colour-change and change-start/end notifications. The gradient state is saved under
 * a child key of the base state.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.editors.graphics.components.GradientChooser;
import com.zalvevio.api.clc.editors.graphics.components.GradientModelAdapter;
import com.zalvevio.api.clc.graphics.components.ColorGradient;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.LineColorInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.annotation.MatchWeightAnnotation;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JLabel;

public class MatchWeightColorInfoProvider extends AbstractInfoProvider implements LineColorInfoProvider {
   public static final String ID = "match_weight_color";
   private final ColorGradient[] gradients;
   private final SequenceCluster cluster;
   private final ColorGradientModel gradientModel;
   private final StandardLayout layout;
   private final int minWeight;
   private final int maxWeight;

   public MatchWeightColorInfoProvider(WorkbenchManager wbm, ColorGradient[] gradients) {
      super(wbm);
      this.gradients = gradients;
      this.cluster = null;
      this.gradientModel = null;
      this.layout = null;
      this.maxWeight = this.minWeight = 0;
   }

   /**
    * Gradient end labels are the min and max weights formatted as integers for the default locale.
    * Example: 1200 becomes "1,200" in an English locale.
    */
   private MatchWeightColorInfoProvider(MatchWeightColorInfoProvider source, SequenceCluster cluster, int minWeight, int maxWeight) {
      super(source.getManager());
      this.gradients = source.gradients;
      this.cluster = cluster;
      this.layout = new StandardLayout();
      GradientModelAdapter listener = new GradientModelAdapter() {
         public void gradientChanged() {
            MatchWeightColorInfoProvider.this.fireColorChange();
         }

         public void limitChanged() {
            MatchWeightColorInfoProvider.this.fireColorChange();
         }

         public void changeStarting() {
            MatchWeightColorInfoProvider.this.fireChangeStarting();
         }

         public void changeEnding() {
            MatchWeightColorInfoProvider.this.fireChangeEnding();
         }
      };
      this.minWeight = minWeight;
      this.maxWeight = maxWeight;
      NumberFormat nf = NumberFormat.getIntegerInstance();
      this.gradientModel = new ColorGradientModel(this.gradients, nf.format((long)minWeight), nf.format((long)maxWeight));
      this.gradientModel.addListener(listener);
      GradientChooser gradientChooser = new GradientChooser(this.gradientModel);
      this.layout.addComps(new JLabel("Weight"), gradientChooser);
   }

   /**
    * Main and consensus sequences, compared by identity, are black. Any other sequence is placed
    * at (weight - min) / (max - min). Example: min 2, max 10, weight 6 gives 0.5. When every
    * weight is equal, the midpoint 0.5 is used so there is no division by zero.
    */
   public Color getLineColor(Sequence sequence) {
      if (sequence != this.cluster.getMainSequence() && (this.cluster.getConsensus() == null || sequence != this.cluster.getConsensus().getSequence())) {
         int weight = MatchWeightAnnotation.getWeight(sequence);
         return this.minWeight == this.maxWeight ? this.gradientModel.getColor(0.5F) : this.gradientModel.getColor((float)(weight - this.minWeight) / (float)(this.maxWeight - this.minWeight));
      } else {
         return Color.BLACK;
      }
   }

   public Component getLineColorComponent() {
      return this.layout;
   }

   /**
    * Returns null when the cluster's matches have no weights, so the provider is then not offered.
    * The min and max are taken over the REGULAR sequences only.
    */
   public InfoProvider createClone(SequenceTypeEditor editor) {
      SequenceCluster cluster = ((SequenceClusterEditor)editor).getCluster();
      if (MatchWeightAnnotation.getMatchesHaveWeights(cluster)) {
         DoubleInt minMaxWeights = MatchWeightAnnotation.getMinMaxWeights(cluster.getBasicSequenceAccessor().getBasicSequenceIterator(SequenceType.REGULAR));
         return new MatchWeightColorInfoProvider(this, cluster, minMaxWeights.n1, minMaxWeights.n2);
      } else {
         return null;
      }
   }

   public String getId() {
      return "match_weight_color";
   }

   public String getName() {
      return "Match weight";
   }

   /**
    * Resets the model, then selects gradient index 2.
    */
   protected void setToFactoryInternal() {
      this.gradientModel.setToFactory();
      this.gradientModel.setSelected(2);
   }

   /**
    * Reads the child written by saveModel under "weight_line_color".
    */
   public void loadModel(State state) {
      super.loadModel(state);
      this.gradientModel.setState(state.getChild("weight_line_color"));
   }

   public State saveModel() {
      State state = super.saveModel();
      state.put("weight_line_color", this.gradientModel.getState());
      return state;
   }
}
