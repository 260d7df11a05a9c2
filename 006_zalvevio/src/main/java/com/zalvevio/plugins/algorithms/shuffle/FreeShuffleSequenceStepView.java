/*
 * Shows one wizard step where the user picks one of four resampling methods and a number of output
 * sequences for the shuffle algorithm held by the step model. The constructor calls initUI, which
 * caches the algorithm and builds the layout and the sample-count widgets. It then calls updateUI,
 * which reads the algorithm's input objects, builds either a protein or a nucleotide radio-button
 * panel, and loads the algorithm's current flags and count into the controls. The radio buttons
 * push their state to the algorithm as soon as they are clicked, and commit validates the count
 * and writes all four flags and the count again.
 */
package com.zalvevio.plugins.algorithms.shuffle;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcPositiveIntegerInputField;
import com.zalvevio.api.free.gui.wizard.AlgorithmWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

class FreeShuffleSequenceStepView extends ClcWizardStepView {
   private ClcWizardStepLayout panel = null;
   private StandardLayout nucShufflePanel = null;
   private StandardLayout protShufflePanel = null;
   private StandardLayout parameterSettings = null;
   /**
    * Both panel builders assign these four fields, so after a builder runs they point at the
    * buttons it created, and commit and updateUI read those.
    */
   private JRadioButton monoShuffling, diShuffling, firstOrderMarkovShuffling, zeroOrderMarkovShuffling;
   private FreeShuffleSequenceAlgorithm algorithm = null;
   private ClcPositiveIntegerInputField numberOfSamples = null;
   private JLabel resampleLabel;
   /**
    * These record which panel group currently fills the step layout, so that switching between
    * protein and nucleotide input clears and refills the layout instead of stacking both groups.
    */
   private boolean isNuc, isProt;

   FreeShuffleSequenceStepView(ClcWizardStepModel model) {
      super(model);
      initUI();
      this.updateUI();
   }

   /**
    * The model must be an AlgorithmWizardStepModel whose algorithm is a
    * FreeShuffleSequenceAlgorithm, or the casts throw ClassCastException.
    */
   private FreeShuffleSequenceAlgorithm getAlgorithm() {
      return (FreeShuffleSequenceAlgorithm) ((AlgorithmWizardStepModel) this.getModel()).getAlgorithm();
   }

   private void initUI() {
      // The algorithm is stored before the constructor calls updateUI, because updateUI and every
      // button listener read this field.
      this.algorithm = this.getAlgorithm();
      // The guard means the layout, parameter group and sample-count widgets are created only once
      // for this view.
      if (this.panel == null) {
         this.panel = new ClcWizardStepLayout();
         this.parameterSettings = new StandardLayout();

         numberOfSamples = new ClcPositiveIntegerInputField();
         numberOfSamples.setColumns(3);
         numberOfSamples.setToolTipText("Number of sequences generated in output");
         resampleLabel = new JLabel("Number of sequences:");
         resampleLabel.setToolTipText("Number of sequences generated in output");

      }
   }

   @Override
   public boolean commit() {
      if (this.panel != null) {
         // If the count fails validation, commit returns false and none of the settings below are
         // written to the algorithm.
         if (!numberOfSamples.doValidate(panel)) {
            return false;
         }
         // All four flags are rewritten from the button states, and the ButtonGroup allows at most
         // one of them to be selected. This clears any flag left true by an earlier click on a
         // different button.
         algorithm.setMononucleotideShuffling(monoShuffling.isSelected());
         algorithm.setSamplingFromZeroOrderMarkovChain(zeroOrderMarkovShuffling.isSelected());
         algorithm.setDinucleotideShuffling(diShuffling.isSelected());
         algorithm.setSamplingFromFirstOrderMarkovChain(firstOrderMarkovShuffling.isSelected());
         algorithm.setNumberOfSampledSequences(numberOfSamples.getValue());
      }
      return true;
   }

   @Override
   public void updateUI() {
      // When the input objects are null, no radio buttons are built and the controls are not
      // loaded.
      ClcObject[] inputObjects = algorithm.getInputObjects();
      if (inputObjects != null) {
         parameterSettings.addComps(resampleLabel, numberOfSamples);
         // Only the first input object decides between the protein and nucleotide panel, and the
         // protein check is done first.
         if (inputObjects[0] instanceof ProteinSequence || inputObjects[0] instanceof ProteinSequenceList) {
            createProteinShufflePanel();
         } else if (inputObjects[0] instanceof NucleotideSequence || inputObjects[0] instanceof NucleotideSequenceList) {
            createNucleotideShufflePanel();
         }

         // The buttons read here are the ones the builder just created. For example, if
         // isDinucleotideShuffling is true and the input is protein, "Dipeptide shuffling" ends up
         // selected.
         monoShuffling.setSelected(algorithm.isMononucleotideShuffling);
         // dipeptide and dinucleotide use the same variable
         diShuffling.setSelected(algorithm.isDinucleotideShuffling);
         // first order MC and dinucleotide MC use the same variable
         firstOrderMarkovShuffling.setSelected(algorithm.isSamplingFromFirstOrderMarkovChain);
         // zero order MC and mono nucleotide MC use the same variable
         zeroOrderMarkovShuffling.setSelected(algorithm.isSamplingFromZeroOrderMarkovChain);

         // The count field shows the algorithm's current value. Edits to it reach the algorithm
         // only through commit, unlike the radio buttons.
         numberOfSamples.setValue(algorithm.getNumberOfSampledSequences());
      }
   }

   /**
    * The widgets and groups are built only on the first call. Later calls only swap the layout
    * back when the protein panel is showing.
    */
   private void createNucleotideShufflePanel() {
      if (this.nucShufflePanel == null) {
         this.nucShufflePanel = new StandardLayout();

         monoShuffling = new JRadioButton("Mononucleotide shuffling");
         monoShuffling.setToolTipText("Shuffle method generating a sequence of the exact same mononucleotide frequency");
         // Each listener writes its own flag as soon as its button is clicked. Swing sends an
         // ActionEvent only to the clicked button, so the flag of the button it deselects stays
         // set on the algorithm until commit rewrites all four.
         monoShuffling.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               algorithm.setMononucleotideShuffling(monoShuffling.isSelected());
            }
         });


         diShuffling = new JRadioButton("Dinucleotide shuffling");
         diShuffling.setToolTipText("Shuffle method generating a sequence of the exact same dinucleotide frequency");
         diShuffling.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               algorithm.setDinucleotideShuffling(diShuffling.isSelected());
            }
         });

         firstOrderMarkovShuffling = new JRadioButton("Dinucleotide sampling from first order Markov chain");
         firstOrderMarkovShuffling.setToolTipText("Resampling method generating a sequence of the same expected dinucleotide frequency");
         firstOrderMarkovShuffling.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               algorithm.setSamplingFromFirstOrderMarkovChain(firstOrderMarkovShuffling.isSelected());
            }
         });

         zeroOrderMarkovShuffling = new JRadioButton("Mononucleotide sampling from zero order Markov chain");
         zeroOrderMarkovShuffling.setToolTipText("Resampling method generating a sequence of the same expected mononucleotide frequency");
         zeroOrderMarkovShuffling.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               algorithm.setSamplingFromZeroOrderMarkovChain(zeroOrderMarkovShuffling.isSelected());
            }
         });

         // All together
         ButtonGroup bg = new ButtonGroup();
         // Putting the buttons in one ButtonGroup makes them mutually exclusive, so selecting one
         // deselects whichever was selected before.
         bg.add(monoShuffling);
         bg.add(zeroOrderMarkovShuffling);
         bg.add(diShuffling);
         bg.add(firstOrderMarkovShuffling);

         // The panel shows the buttons in the same order they were added to the group: mono,
         // zero-order, di, first-order.
         nucShufflePanel.addComp(monoShuffling);
         nucShufflePanel.addComp(zeroOrderMarkovShuffling);
         nucShufflePanel.addComp(diShuffling);
         nucShufflePanel.addComp(firstOrderMarkovShuffling);
         // In the nucleotide layout the parameter group has an empty title, while the protein
         // layout titles it "Number of sampled sequences".
         panel.addComponentGroup("Resampling methods", this.nucShufflePanel);
         panel.addComponentGroup("", this.parameterSettings);
      }

      // When the protein panel was showing, removeAll empties the layout and both nucleotide
      // groups are added again. Without this, the protein and nucleotide groups would appear
      // together.
      if (isProt) {
         panel.removeAll();
         isProt = false;
         panel.addComponentGroup("Resampling methods", this.nucShufflePanel);
         panel.addComponentGroup("", this.parameterSettings);
      }
      isNuc = true;
   }

   /**
    * Mirrors the nucleotide builder with amino-acid labels, but calls the same four algorithm
    * setters, so one set of algorithm flags serves both sequence types.
    */
   private void createProteinShufflePanel() {
      if (this.protShufflePanel == null) {
         this.protShufflePanel = new StandardLayout();

         // This assignment replaces the nucleotide buttons in the shared fields if the nucleotide
         // panel was built first.
         monoShuffling = new JRadioButton("Single amino acid shuffling");
         monoShuffling.setToolTipText("Shuffle method generating a sequence of the exact same single amino acid frequency");
         monoShuffling.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               algorithm.setMononucleotideShuffling(monoShuffling.isSelected());
            }
         });

         diShuffling = new JRadioButton("Dipeptide shuffling");
         diShuffling.setToolTipText("Shuffle method generating a sequence of the exact same dipeptide frequency");
         diShuffling.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               algorithm.setDinucleotideShuffling(diShuffling.isSelected());
            }
         });

         firstOrderMarkovShuffling = new JRadioButton("Dipeptide sampling from first order Markov chain");
         firstOrderMarkovShuffling.setToolTipText("Resampling method generating a sequence of the same expected dipeptide frequency");
         firstOrderMarkovShuffling.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               algorithm.setSamplingFromFirstOrderMarkovChain(firstOrderMarkovShuffling.isSelected());
            }
         });

         zeroOrderMarkovShuffling = new JRadioButton("Single amino acid sampling from zero order Markov chain");
         zeroOrderMarkovShuffling.setToolTipText("Resampling method generating a sequence of the same expected single amino acid frequency");
         zeroOrderMarkovShuffling.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               algorithm.setSamplingFromZeroOrderMarkovChain(zeroOrderMarkovShuffling.isSelected());
            }
         });

         // All together
         ButtonGroup bg = new ButtonGroup();
         bg.add(monoShuffling);
         bg.add(zeroOrderMarkovShuffling);
         bg.add(diShuffling);
         bg.add(firstOrderMarkovShuffling);

         protShufflePanel.addComp(monoShuffling);
         protShufflePanel.addComp(zeroOrderMarkovShuffling);
         protShufflePanel.addComp(diShuffling);
         protShufflePanel.addComp(firstOrderMarkovShuffling);
         panel.addComponentGroup("Resampling methods", this.protShufflePanel);
         panel.addComponentGroup("Number of sampled sequences", this.parameterSettings);
      }

      // When the nucleotide panel was showing, the layout is emptied and refilled with the protein
      // groups, and isNuc is cleared.
      if (isNuc) {
         panel.removeAll();
         isNuc = false;
         panel.addComponentGroup("Resampling methods", this.protShufflePanel);
         panel.addComponentGroup("Number of sampled sequences", this.parameterSettings);
      }
      isProt = true;
   }

   /**
    * The returned layout holds whichever panel the most recent updateUI installed.
    */
   @Override
   public JComponent getUI() {
      return this.panel;
   }
}
