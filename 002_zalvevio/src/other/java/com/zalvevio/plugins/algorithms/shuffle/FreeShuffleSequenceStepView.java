/*
 * Wizard step for picking one of four resampling methods and the number of sequences to generate.
 * The labels depend on whether the input is protein or nucleotide. The view reads the shuffle
 * algorithm from its AlgorithmWizardStepModel. updateUI inspects the first input object, builds
 * the matching radio panel the first time it is needed, and then loads the algorithm's flags and
 * sample count into the controls. Clicking a radio button pushes its state to the algorithm right
 * away, and commit validates the count before writing all four flags plus the count. isNuc and
 * isProt record which layout is currently on screen, so a change of input type swaps the panel
 * contents.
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
	private JRadioButton monoShuffling;
	private JRadioButton diShuffling;
	private JRadioButton firstOrderMarkovShuffling;
	private JRadioButton zeroOrderMarkovShuffling;
	private ShuffleSequenceAlgorithm2 algorithm = null;
	private ClcPositiveIntegerInputField numberOfSamples = null;
	private JLabel resampleLabel;
	/**
	 * Set by createNucleotideShufflePanel and cleared when the protein layout replaces it; isProt
	 * mirrors this for the other layout.
	 */
	private boolean isNuc;
	private boolean isProt;

	FreeShuffleSequenceStepView( ClcWizardStepModel model ) {
		super( model );
		initUI();
		// initUI must run first because updateUI uses the algorithm, parameterSettings, the label
		// and the count field that it creates.
		updateUI();
	}

	private ShuffleSequenceAlgorithm2 getAlgorithm() {
		// Throws ClassCastException if the step model is not an AlgorithmWizardStepModel holding a
		// ShuffleSequenceAlgorithm2.
		return ( ShuffleSequenceAlgorithm2 ) ( ( AlgorithmWizardStepModel ) getModel() ).getAlgorithm();
	}

	private void initUI() {
		algorithm = getAlgorithm();
		// The algorithm reference is refreshed on every call, but the shared layout and count
		// widgets are created only once.
		if ( panel == null ) {
			panel = new ClcWizardStepLayout();
			parameterSettings = new StandardLayout();
			numberOfSamples = new ClcPositiveIntegerInputField();
			numberOfSamples.setColumns( 3 );
			numberOfSamples.setToolTipText( "Number of sequences generated in output" );
			resampleLabel = new JLabel( "Number of sequences:" );
			resampleLabel.setToolTipText( "Number of sequences generated in output" );
		}
	}

	@Override
	public boolean commit() {
		if ( panel != null ) {
			// Validation runs before any setter, so a rejected count returns false and leaves the
			// algorithm completely unchanged.
			if ( !numberOfSamples.doValidate( panel ) ) {
				return false;
			}
			// All four flags are written, not just the selected one. A clicked button's listener
			// only sets its own flag to true, and the button it deselected fires no action, so its
			// flag could otherwise stay true.
			algorithm.setMonoShuffling( monoShuffling.isSelected() );
			algorithm.setZeroOrderMarkovShuffling( zeroOrderMarkovShuffling.isSelected() );
			algorithm.setDiShuffling( diShuffling.isSelected() );
			algorithm.setFirstOrderMarkovShuffling( firstOrderMarkovShuffling.isSelected() );
			algorithm.setNumberOfSamples( numberOfSamples.getValue() );
		}
		return true;
	}

	@Override
	public void updateUI() {
		ClcObject[] objects = algorithm.getInputObjects();
		// With no input objects nothing is built and the controls keep their previous state.
		if ( objects != null ) {
			parameterSettings.addComps( resampleLabel, numberOfSamples );
			// Only the first input object decides the layout; an input that is neither protein nor
			// nucleotide builds no radio panel.
			if ( objects[0] instanceof ProteinSequence || objects[0] instanceof ProteinSequenceList ) {
				createProteinShufflePanel();
			} else if ( objects[0] instanceof NucleotideSequence || objects[0] instanceof NucleotideSequenceList ) {
				createNucleotideShufflePanel();
			}
			// The buttons share a ButtonGroup, so setting one to true deselects any earlier one.
			// For example, if both monoShuffling and diShuffling are true in the algorithm,
			// diShuffling ends up selected because it is set later.
			monoShuffling.setSelected( algorithm.monoShuffling );
			diShuffling.setSelected( algorithm.diShuffling );
			firstOrderMarkovShuffling.setSelected( algorithm.firstOrderMarkovShuffling );
			zeroOrderMarkovShuffling.setSelected( algorithm.zeroOrderMarkovShuffling );
			numberOfSamples.setValue( algorithm.getNumberOfSamples() );
		}

	}

	private void createNucleotideShufflePanel() {

		// The nucleotide buttons, their listeners and the group are built only on the first call.
		// Building them reassigns the four shared button fields.
		if ( this.nucShufflePanel == null ) {
			nucShufflePanel = new StandardLayout();
			monoShuffling = new JRadioButton( "Mononucleotide shuffling" );
			monoShuffling.setToolTipText( "Shuffle method generating a sequence of the exact same mononucleotide frequency" );
			monoShuffling.addActionListener( new ActionListener() {
				@Override
				public void actionPerformed( ActionEvent ae ) {
					algorithm.setMonoShuffling( monoShuffling.isSelected() );
				}
			} );
			diShuffling = new JRadioButton( "Dinucleotide shuffling" );
			diShuffling.setToolTipText( "Shuffle method generating a sequence of the exact same dinucleotide frequency" );
			diShuffling.addActionListener( new ActionListener() {
				@Override
				public void actionPerformed( ActionEvent e ) {
					algorithm.setDiShuffling( diShuffling.isSelected() );
				}
			} );
			firstOrderMarkovShuffling = new JRadioButton( "Dinucleotide sampling from first order Markov chain" );
			firstOrderMarkovShuffling.setToolTipText( "Resampling method generating a sequence of the same expected dinucleotide frequency" );
			firstOrderMarkovShuffling.addActionListener( new ActionListener() {
				@Override
				public void actionPerformed( ActionEvent e ) {
					algorithm.setFirstOrderMarkovShuffling( firstOrderMarkovShuffling.isSelected() );
				}
			} );
			zeroOrderMarkovShuffling = new JRadioButton( "Mononucleotide sampling from zero order Markov chain" );
			zeroOrderMarkovShuffling.setToolTipText( "Resampling method generating a sequence of the same expected mononucleotide frequency" );
			zeroOrderMarkovShuffling.addActionListener( new ActionListener() {
				@Override
				public void actionPerformed( ActionEvent e ) {
					algorithm.setZeroOrderMarkovShuffling( zeroOrderMarkovShuffling.isSelected() );
				}
			} );
			// The group makes the four methods mutually exclusive within this panel.
			ButtonGroup group = new ButtonGroup();
			group.add( monoShuffling );
			group.add( zeroOrderMarkovShuffling );
			group.add( diShuffling );
			group.add( firstOrderMarkovShuffling );
			nucShufflePanel.addComp( monoShuffling );
			nucShufflePanel.addComp( zeroOrderMarkovShuffling );
			nucShufflePanel.addComp( diShuffling );
			nucShufflePanel.addComp( firstOrderMarkovShuffling );
			panel.addComponentGroup( "Resampling methods", nucShufflePanel );
			// In the nucleotide layout the count settings group has an empty title; the protein
			// layout titles it instead.
			panel.addComponentGroup( "", parameterSettings );

		}
		// Replace the protein layout when the input switched from protein data
		if ( isProt ) {
			// removeAll clears both groups, so both must be added again in the same order.
			panel.removeAll();
			isProt = false;
			panel.addComponentGroup( "Resampling methods", nucShufflePanel );
			panel.addComponentGroup( "", parameterSettings );
		}
		// Recorded so a later switch to protein input knows it must rebuild the panel.
		isNuc = true;
	}

	private void createProteinShufflePanel() {
		// Mirrors the nucleotide builder with protein labels, and also reassigns the same four
		// button fields on first build.
		if ( this.protShufflePanel == null ) {
			protShufflePanel = new StandardLayout();
			monoShuffling = new JRadioButton( "Single amino acid shuffling" );
			monoShuffling.setToolTipText( "Shuffle method generating a sequence of the exact same single amino acid frequency" );
			monoShuffling.addActionListener( new ActionListener() {
				@Override
				public void actionPerformed( ActionEvent ae ) {
					algorithm.setMonoShuffling( monoShuffling.isSelected() );
				}
			} );
			diShuffling = new JRadioButton( "Dipeptide shuffling" );
			diShuffling.setToolTipText( "Shuffle method generating a sequence of the exact same dipeptide frequency" );
			diShuffling.addActionListener( new ActionListener() {
				@Override
				public void actionPerformed( ActionEvent e ) {
					algorithm.setDiShuffling( diShuffling.isSelected() );
				}
			} );
			firstOrderMarkovShuffling = new JRadioButton( "Dipeptide sampling from first order Markov chain" );
			firstOrderMarkovShuffling.setToolTipText( "Resampling method generating a sequence of the same expected dipeptide frequency" );
			firstOrderMarkovShuffling.addActionListener( new ActionListener() {
				@Override
				public void actionPerformed( ActionEvent e ) {
					algorithm.setFirstOrderMarkovShuffling( firstOrderMarkovShuffling.isSelected() );
				}
			} );
			zeroOrderMarkovShuffling = new JRadioButton( "Single amino acid sampling from zero order Markov chain" );
			zeroOrderMarkovShuffling.setToolTipText( "Resampling method generating a sequence of the same expected single amino acid frequency" );
			zeroOrderMarkovShuffling.addActionListener( new ActionListener() {
				@Override
				public void actionPerformed( ActionEvent e ) {
					algorithm.setZeroOrderMarkovShuffling( zeroOrderMarkovShuffling.isSelected() );
				}
			} );
			ButtonGroup group = new ButtonGroup();
			group.add( monoShuffling );
			group.add( zeroOrderMarkovShuffling );
			group.add( diShuffling );
			group.add( firstOrderMarkovShuffling );
			protShufflePanel.addComp( monoShuffling );
			protShufflePanel.addComp( zeroOrderMarkovShuffling );
			protShufflePanel.addComp( diShuffling );
			protShufflePanel.addComp( firstOrderMarkovShuffling );
			panel.addComponentGroup( "Resampling methods", protShufflePanel );
			panel.addComponentGroup( "Number of sampled sequences", parameterSettings );

		}
		// Replace the nucleotide layout when the input switched from nucleotide data
		if ( isNuc ) {
			panel.removeAll();
			// Clearing isNuc means a later return to nucleotide input does not rebuild again
			// unless isProt is set.
			isNuc = false;
			panel.addComponentGroup( "Resampling methods", protShufflePanel );
			panel.addComponentGroup( "Number of sampled sequences", parameterSettings );
		}
		isProt = true;
	}
	@Override
	public JComponent getUI() {
		return panel;
	}
}
