/*
 * Binds a wizard step's Swing controls to the settings of a FindReadingFramesAlgorithm taken from
 * the step's model. The constructor builds the widgets once in initUI and then copies the
 * algorithm's current values into them with updateUI. commit works the other way: it validates the
 * minimum length and any typed start codons, and only then writes every widget value back to the
 * algorithm. The radio buttons map to the integer start codon modes 0 to 3 in both directions.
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

public class ReadingFramesStepView extends ClcWizardStepView {
  /**
   * Stays null until initUI builds it, and commit returns false while it is null.
   */
  private ClcWizardStepLayout stepLayout = null;
	private JCheckBox bothStrandsBox;
	private JLabel minLengthLabel;
	private ClcNonNegativeIntegerInputField minLengthField;
	private JRadioButton anyButton;
  private JRadioButton augButton;
	private JCheckBox stopIncludedBox;
	private JCheckBox openEndedSequenceBox;
	private JComboBox<TranslationTableEntry> tableBox;
	private JRadioButton listButton;
  private JRadioButton geneticButton;
	private JTextField startField;

  /**
   * initUI has to run before updateUI, because updateUI writes into widgets that initUI creates.
   */
  public ReadingFramesStepView(ClcWizardStepModel model) {
    super(model);
    initUI();
    updateUI();
  }

  public void updateUI() {
    FindReadingFramesAlgorithm algorithm = getAlgorithm();
    bothStrandsBox.setSelected(algorithm.isBothStrands());
    minLengthField.setValue(algorithm.getMinLength());
    
    // Each mode maps to one button: 0 is Any, 1 is AUG, 2 is the genetic code and 3 is the custom
    // list. For any other value no case matches, so the button group keeps its current selection.
    switch(algorithm.getStartCodonMode()) 
    {
    case 0:
      anyButton.setSelected(true);
      break;
    case 1:
      augButton.setSelected(true);
      break;
    case 2:
      geneticButton.setSelected(true);
      break;
    case 3:
      listButton.setSelected(true);
      break;
    }
   
    stopIncludedBox.setSelected(algorithm.isStopCodonIncluded());
    openEndedSequenceBox.setSelected(algorithm.isOpenEndedSequence());


    String[] codons = algorithm.getStartCodons();
    StringBuffer sb = new StringBuffer();

    // Joins the codons with commas and no trailing separator, so {"AUG","CUG"} becomes "AUG,CUG"
    // and an empty array gives "".
    for (int i = 0; i < codons.length; i++) 
    {
      sb.append(codons[i]);
      if (i < codons.length-1) 
      {
        sb.append(",");
      }
    }

    
    startField.setText(sb.toString());


    // Selects the first entry, in list order, whose text starts with the translator number written
    // as a string. If no entry matches, the combo box keeps its current selection.
    for (int i=0;i<tableBox.getItemCount();i++)
    {
      if (tableBox.getItemAt(i).toString().startsWith("" + algorithm.getTranslator()))
      {
        tableBox.setSelectedIndex(i);
        break;
      }
    }
    
    // Runs after the buttons are set so that the editability of the start codon field follows the
    // restored mode.
    updateEnabled();
    
    stepLayout.revalidate();
  }

  public JComponent getUI() {
    return this.stepLayout;
  }

  private void initUI() 
  {
    
    if (stepLayout == null) 
    {
      // This listener is attached only to the "Other:" button. Swing fires a change event when
      // that button is selected and also when the group deselects it, so the codon field is
      // updated in both directions.
      ChangeListener enableListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) 
        {
          updateEnabled();
        }
      };
    
      stepLayout = new ClcWizardStepLayout();
      bothStrandsBox = new JCheckBox("Both strands");
      bothStrandsBox.setToolTipText("Search for ORF's on both strands");
      StandardLayout startCodonPanel = new StandardLayout();
      
      //Start codons
      anyButton = new JRadioButton("Any");
      anyButton.setToolTipText("Use any codon as start codon");
      
      augButton = new JRadioButton("AUG");
      augButton.setToolTipText("Use only AUG as start codon");
      
      geneticButton = new JRadioButton("All start codons in genetic code");
      geneticButton.setToolTipText("Use all start codons from the selected genetic code");
      
      listButton = new JRadioButton("Other:");
      listButton.setToolTipText("Specify list of start codons to consider, separate codons with commas");

      listButton.addChangeListener(enableListener);

      // The group lets at most one of the four start codon options be selected at a time.
      ButtonGroup group = new ButtonGroup();
      group.add(anyButton);
      group.add(augButton);
      group.add(geneticButton);
      group.add(listButton);
      
      // This default text is replaced by updateUI, which the constructor calls right after initUI.
      startField = new JTextField("AUG,AUU");
      startField.setColumns(20);
      startField.setToolTipText("Specify list of start codons to consider, separate codons with commas");
      
      // Layout start codon candidates
      startCodonPanel.addComp(augButton);
      startCodonPanel.addComp(anyButton);
      startCodonPanel.addComp(geneticButton);
      startCodonPanel.addComps(listButton, startField);
      stepLayout.addComponentGroup("Start Codon", startCodonPanel);
      
      StandardLayout otherPanel  = new StandardLayout();
      otherPanel.addComp(bothStrandsBox);
      
      
      // Stop codon included
      StandardLayout stopCodonPanel = new StandardLayout();
      
      stopIncludedBox = new JCheckBox("Include stop codon in result");
      stopIncludedBox.setToolTipText("<html>The ORF annotation will also cover the stop codon. <br> Translating the annotation will include a stop character (*) in the protein sequence</html>");
      stopCodonPanel.addComp(stopIncludedBox);

      
      // Open-ended sequence
      openEndedSequenceBox = new JCheckBox("Open-ended sequence");
      openEndedSequenceBox.setToolTipText("<html>Allows the ORF to start or end outside the sequence.<br>If the sequence studied is a part of a larger sequence,<br>it may be advantageous to allow the ORF to start or end outside the sequence.</html>");
      otherPanel.addComp(openEndedSequenceBox);
      
      
      stepLayout.addComponentGroup("", otherPanel);

      stepLayout.addComponentGroup("", stopCodonPanel);

      // Translation table
      List<TranslationTableEntry> translators = TranslatorTools.getRnaToProteinTranslationTable();
      JLabel tableLabel = new JLabel("Genetic code:");
      // The combo box model is filled from the translation table list, and commit later reads the
      // number of the selected entry.
      tableBox = new JComboBox<>(translators.toArray(new TranslationTableEntry[0]));
      tableBox.setToolTipText("The genetic code used for evaluating open reading frames");
      otherPanel.addComps(tableLabel, tableBox);
      
      // Minimum length
      minLengthLabel = new JLabel("Minimum length (codons):");
      minLengthField = new ClcNonNegativeIntegerInputField();
      minLengthField.setToolTipText("Minimal number of nucleotides in an open reading frame");
      minLengthField.setColumns(10);
      otherPanel.addComps(minLengthLabel, minLengthField);
      
    
      
    }
  }
  private void updateEnabled()
  {
    startField.setEditable(listButton.isSelected());
  }

  /**
   * Returns false and leaves the algorithm untouched in two cases: the minimum length fails
   * validation, or the "Other:" list holds a bad codon. This is because both checks run before any
   * setter.
   */
  public boolean commit() 
  {
    if (this.stepLayout != null) {
      if (minLengthField.doValidate(this.stepLayout))
      {
        FindReadingFramesAlgorithm algorithm = getAlgorithm();

        
        String str = startField.getText();
        if (listButton.isSelected()) {
          // Splits on commas or semicolons and trims the spaces around them, so "AUG, CUG;UUG"
          // becomes ["AUG","CUG","UUG"].
          String[] split = str.split("\\s*[,;]\\s*");
          if (!validateStartCodons(split)) {
            return false;
          }
          algorithm.setStartCodons(split);
        } else {
          // In the other modes the whole field text is stored as a single element without being
          // split or validated.
          algorithm.setStartCodons(new String[]{str});
        }
        
        algorithm.setBothStrands(bothStrandsBox.isSelected());
        algorithm.setMinLength(minLengthField.getValue());
        // At most one of these branches runs because the buttons share a group. If none is
        // selected, the mode keeps its previous value.
        if (anyButton.isSelected()) {
          algorithm.setStartCodonMode(0);
        }
        if (augButton.isSelected()) {
          algorithm.setStartCodonMode(1);
        }
        if (geneticButton.isSelected()) {
          algorithm.setStartCodonMode(2);
        }
        if (listButton.isSelected()) {
          algorithm.setStartCodonMode(3);
      
        }
        
        algorithm.setStopCodonIncluded(stopIncludedBox.isSelected());
        algorithm.setOpenEndedSequence(openEndedSequenceBox.isSelected());
        
        algorithm.setTranslator(((TranslationTableEntry)tableBox.getSelectedItem()).number);
  
        return true;
      }
    }
    return false;
  }
  /**
   * Accepts a token only if it has exactly three characters and each one has a symbol index in the
   * DNA alphabet. The check stops at the first bad token. An input such as ",AUG" splits into ["",
   * "AUG"], and the empty first token fails the length check. A trailing comma is different,
   * because String.split drops trailing empty strings.
   */
  private boolean validateStartCodons(String[] split) 
  {
    Alphabet alpha = AlphabetTools.getDnaAlphabet();
    for (int i = 0; i < split.length; i++) 
    {
      char[] chars = split[i].toCharArray();
      final String codon = split[i];
      if (chars.length != 3) 
      {
        // The dialog is queued with invokeLater, so commit returns false first and the error shows
        // afterwards. The codon is copied into a final local so the Runnable can capture it.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() 
          {
            ClcMessages.showError(stepLayout, "Start codon error", "\"" + codon + "\" is not a valid start codon. " + "A valid list of start codons could be \"AUG,CUG,UUG\". ");
          }
        });
        return false;
      }
      
      for (int j = 0; j < chars.length; j++) 
      {
        if (alpha.getSymbolIndex(chars[j]) == -1) 
        {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() 
            {
              ClcMessages.showError(stepLayout, "Start codon error", "\"" + codon + "\" is not a valid start codon. " + "A valid list of start codons could be \"AUG,CUG,UUG\". ");
            }
          });
          return false;
        }
      }
      
    }
    
    return true;
  }

  /**
   * The step's model must be an AlgorithmWizardStepModel that holds a FindReadingFramesAlgorithm,
   * otherwise these casts throw ClassCastException.
   */
  private FindReadingFramesAlgorithm getAlgorithm() {
    return (FindReadingFramesAlgorithm) ((AlgorithmWizardStepModel)getModel()).getAlgorithm();
  }
}
