/*
 * Wizard page for the reading-frame search. It lays out controls for start codon mode, strands,
 * open-ended sequences, stop codon inclusion, genetic code and minimum length. It moves values
 * between those controls and the FindReadingFramesAlgorithm held by the step model. The
 * constructor builds the widgets once in initUI and fills them from the algorithm in updateUI.
 * commit validates the input and then writes every setting back, returning false without changing
 * the algorithm when the minimum length or a listed codon is rejected.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.translation.TranslationTableEntry;
import com.zalvevio.api.base.translation.TranslatorTools;
import com.zalvevio.api.free.algorithms.FindReadingFramesAlgorithm;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcNonNegativeIntegerInputField;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.wizard.AlgorithmWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Small plugin helper class that builds the UI for FindORFs wizard pages.
 */
public class ReadingFramesStepView extends ClcWizardStepView {

    /**
     * Null until initUI runs. initUI and commit both use it as the marker that the widgets have
     * been built.
     */
    private ClcWizardStepLayout stepLayout = null;
    private JCheckBox bothStrandsBox;
    private JLabel minLengthLabel;
    private ClcNonNegativeIntegerInputField minLengthField;
    private JRadioButton anyButton;
    private JRadioButton augButton;
    private JCheckBox stopIncludedBox;
    private JCheckBox openEndedSequenceBox;


    /**
     * Holds the RNA-to-protein translation table entries; the selected entry's number becomes the
     * algorithm's translator.
     */
    private JComboBox<TranslationTableEntry> tableBox;
    private JRadioButton listButton;
    private JRadioButton geneticButton;
    private JTextField startField;

    public ReadingFramesStepView( ClcWizardStepModel model ) {
        super( model );
        // initUI must run first, because updateUI reads and writes the widgets it creates.
        initUI();
        updateUI();
    }

    public void updateUI() {
        FindReadingFramesAlgorithm model = getAlgorithm();

        bothStrandsBox.setSelected( model.isBothStrands() );
        minLengthField.setValue( model.getMinLength() );
        // start codon modes: 0 = any, 1 = AUG, 2 = all in genetic code, 3 = from list
        switch( model.getStartCodonMode() ) {
        case 0:
            anyButton.setSelected( true );
            break;
        case 1:
            augButton.setSelected( true );
            break;
        case 2:
            geneticButton.setSelected( true );
            break;
        case 3:
            listButton.setSelected( true );
            break;
        }
        stopIncludedBox.setSelected(model.isStopCodonIncluded());
        openEndedSequenceBox.setSelected(model.isOpenEndedSequence());
        String[] codons = model.getStartCodons();
        // Joins the codons with commas and no spaces; for example, AUG and CUG give "AUG,CUG", and
        // an empty array gives an empty field.
        StringBuffer b = new StringBuffer();
        for(int i = 0; i< codons.length; i++) {
            b.append(codons[i]);
            if (i<codons.length-1)
                b.append(",");
        }
        startField.setText(b.toString());

        // Selects the first entry whose text begins with the translator number; for translator 2,
        // that is the first entry whose label starts with "2". If nothing matches, the selection
        // is left unchanged.
        for (int i = 0; i<tableBox.getItemCount(); i++) {
            if (tableBox.getItemAt(i).toString().startsWith( model.getTranslator()+"")) {
                tableBox.setSelectedIndex(i);
                break;
            }
        }
        // Sets the start field's editability for whichever button is now selected, then relays out
        // the page.
        updateEnabled();
        stepLayout.revalidate();
    }

    public JComponent getUI() {
        return stepLayout;
    }

    private void initUI() {
        // Guard that keeps the widgets from being built twice.
        if ( stepLayout == null ) {
            ChangeListener changeListener = new ChangeListener() {
                public void stateChanged( ChangeEvent e ) {
                    updateEnabled();
                }
            };

            stepLayout = new ClcWizardStepLayout();
            bothStrandsBox = new JCheckBox( "Both strands" );
            bothStrandsBox.setToolTipText( "Search for ORF's on both strands" );
            StandardLayout sl1 = new StandardLayout();
            anyButton = new JRadioButton( "Any" );
            anyButton.setToolTipText( "Use any codon as start codon" );
            augButton = new JRadioButton( "AUG" );
            augButton.setToolTipText( "Use only AUG as start codon" );
            geneticButton = new JRadioButton( "All start codons in genetic code" );
            geneticButton.setToolTipText( "Use all start codons from the selected genetic code" );
            listButton = new JRadioButton( "Other:" );
            listButton.setToolTipText( "Specify list of start codons to consider, separate codons with commas" );
            // Only the Other button carries the listener. Selecting another button in the group
            // deselects Other, which also fires its change event and so updates the field.
            listButton.addChangeListener( changeListener );
            ButtonGroup group = new ButtonGroup();
            group.add( anyButton );
            group.add( augButton );
            group.add( geneticButton );
            group.add( listButton );
            // This default text is replaced by the algorithm's codons as soon as updateUI runs.
            startField = new JTextField( "AUG,AUU" );
            startField.setColumns( 20 );
            startField.setToolTipText( "Specify list of start codons to consider, separate codons with commas" );

            // AUG is added before Any, so the on-screen order differs from the numeric mode order.
            sl1.addComp( augButton );
            sl1.addComp( anyButton );
            sl1.addComp( geneticButton );
            sl1.addComps( listButton, startField );
            stepLayout.addComponentGroup( "Start Codon", sl1 );
            StandardLayout sl = new StandardLayout();
            sl.addComp( bothStrandsBox );

            StandardLayout standardLayout1 = new StandardLayout();
            stopIncludedBox = new JCheckBox("Include stop codon in result");
            stopIncludedBox.setToolTipText("<html>The ORF annotation will also cover the stop codon. <br> Translating the annotation will include a stop character (*) in the protein sequence</html>");
            standardLayout1.addComp(stopIncludedBox);

            openEndedSequenceBox = new JCheckBox("Open-ended sequence");
            openEndedSequenceBox.setToolTipText("<html>Allows the ORF to start or end outside the sequence.<br>If the sequence studied is a part of a larger sequence,<br>it may be advantageous to allow the ORF to start or end outside the sequence.</html>");

            sl.addComp(openEndedSequenceBox);

            // sl is registered here but filled further below: the genetic code and minimum length
            // rows are appended to the same layout afterwards.
            stepLayout.addComponentGroup( "", sl );
            stepLayout.addComponentGroup("", standardLayout1);

            List<TranslationTableEntry> translationOptions = TranslatorTools.getRnaToProteinTranslationTable();
            JLabel geneticCodeLabel = new JLabel("Genetic code:");
            tableBox = new JComboBox<TranslationTableEntry>(translationOptions.toArray(new TranslationTableEntry[0]));
            tableBox.setToolTipText("The genetic code used for evaluating open reading frames");
            sl.addComps(geneticCodeLabel, tableBox);

            minLengthLabel = new JLabel( "Minimum length (codons):" );
            minLengthField = new ClcNonNegativeIntegerInputField(  );
            minLengthField.setToolTipText("Minimal number of nucleotides in an open reading frame");
            minLengthField.setColumns( 10 );
            sl.addComps( minLengthLabel, minLengthField );


        }
    }

    private void updateEnabled() {
        // The codon list is editable only in Other mode; in other modes it stays visible but
        // read-only.
        startField.setEditable( listButton.isSelected() );
    }

    public boolean commit() {
        if ( stepLayout != null ) {
            // An invalid minimum length returns false before anything is written to the algorithm.
            if ( !minLengthField.doValidate( stepLayout ) ) {
                return false;
            }
            FindReadingFramesAlgorithm model = getAlgorithm();
            String startCodonsString = startField.getText();

            if ( listButton.isSelected() ) {
                // Splits on commas or semicolons with any surrounding whitespace, so "AUG,
                // CUG;UUG" becomes AUG, CUG and UUG.
                String[] startCodons = startCodonsString.split("\\s*[,;]\\s*");
                // A rejected codon returns false before any setting is written, so the algorithm
                // keeps its earlier values.
                if (!validateStartCodons(startCodons) )
                    return false;
                model.setStartCodons( startCodons );
            } else {
                // In the other modes, the raw field text is stored unsplit as a one-element array.
                model.setStartCodons( new String[] { startCodonsString } );
            }

            model.setBothStrands( bothStrandsBox.isSelected() );
            model.setMinLength( minLengthField.getValue() );
            // The button group allows at most one selection, so at most one of these sets the
            // mode. If none is selected, the mode keeps its earlier value.
            if ( anyButton.isSelected() )
                model.setStartCodonMode( 0 );
            if ( augButton.isSelected() )
                model.setStartCodonMode( 1 );
            if ( geneticButton.isSelected() )
                model.setStartCodonMode( 2 );
            if ( listButton.isSelected() )
                model.setStartCodonMode( 3 );

            model.setStopCodonIncluded(stopIncludedBox.isSelected());
            model.setOpenEndedSequence(openEndedSequenceBox.isSelected());

            // Expects an entry to be selected; the cast reads that entry's number as the
            // translator.
            model.setTranslator(((TranslationTableEntry)tableBox.getSelectedItem()).number);
            return true;
        }
        return false;
    }

    /**
     * Accepts a codon only if it has exactly three characters and each character is a symbol of
     * the DNA alphabet. Checking stops at the first codon that fails.
     */
    private boolean validateStartCodons(String[] startCodons) {
        Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();
        for (int i = 0; i<startCodons.length; i++) {
            char[] chars = startCodons[i].toCharArray();
            final String codon = startCodons[i];
            if (chars.length!=3){
                // The error dialog is queued on the event thread, so commit has already returned
                // false by the time the message appears.
                SwingUtilities.invokeLater( new Runnable() {
                    public void run() {
                        ClcMessages.showError( stepLayout, "Start codon error", "\""+codon+"\" is not a valid start codon. A valid list of start codons could be \"AUG,CUG,UUG\". ");
                    }
                } );

                return false;
            }
            for (int j = 0; j<chars.length; j++) {
                if (dnaAlphabet.getSymbolIndex( chars[j]) == -1) {
                    SwingUtilities.invokeLater( new Runnable() {
                        public void run() {
                            ClcMessages.showError( stepLayout, "Start codon error", "\""+codon+"\" is not a valid start codon. A valid list of start codons could be \"AUG,CUG,UUG\". ");
                        }
                    } );
                    return false;
                }
            }
        }

        return true;
    }

    private FindReadingFramesAlgorithm getAlgorithm() {
        // The step model must be an AlgorithmWizardStepModel holding a FindReadingFramesAlgorithm;
        // otherwise the casts throw ClassCastException.
        return ( FindReadingFramesAlgorithm ) ( ( AlgorithmWizardStepModel ) getModel() ).getAlgorithm();
    }

}
