/*
 * Builds a form for entering a new sequence's name, common and Latin names, description, molecule
 * type, circular flag and symbols, and turns the form into a Sequence. The type radio buttons
 * drive the embedded SequenceInputComponent: each click swaps its alphabet, which makes it
 * re-verify the typed symbols, and enables the circular box only for nucleotides. Validity changes
 * from the inputter are passed on through this panel's own overridable verificationStatusChanged
 * hook, so a subclass can react to them. createSequence reads every field at the moment it is
 * called.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A component for Creating and editing a sequence.
 */
public class SequenceEditComponent extends JPanel
{
    private static final long serialVersionUID = 1790499708494487122L;
    
    /** A Text field containing the name of the sequence. */
    private JTextField nameField;
    
    /** The common name of the sequence. */
    private JTextField commonName;
    
    /** The species of the sequence. */
    private JTextField speciesField;
    
    /** Whether the sequence is DNA. */
    private JRadioButton dnaButton;
    
    /** Whether the sequence is RNA. */
    private JRadioButton rnaButton;
    
    /** Whether the sequence is Protein. */
    private JRadioButton proteinButton;
    
    /** Whether the sequence is circular or not. */
    private JCheckBox circularButton;
    
    /** A longer description of the sequence. */
    private JTextField descriptionField;

    /** Component for inputting the symbols. */
    private SequenceInputComponent inputter;
    
    /**
     * Creates a new sequence editing component.
     */
    public SequenceEditComponent()
    {
        init();
    }

    /**
     * Creates the {@link Sequence} described in this component.
     */
    public final Sequence createSequence()
    {
        // The alphabet type comes from whichever radio button is selected now, and the symbols are
        // the input text with digits and whitespace stripped. Nothing here re-checks them against
        // the alphabet; that is left to verifySymbols. The name is taken raw, so an empty field
        // gives an empty name, unlike getSeqenceName.
        Sequence sequence = FactoryManager.getInstance().getSequenceFactory().createSequence(nameField.getText(), inputter.getSymbols(), getAlphabet().getType());
        // The setters and the history entry below all sit between startNoUndoBlock and
        // endNoUndoBlock; keep new changes inside this pair and keep the pair balanced.
        sequence.startNoUndoBlock();
        sequence.setGbDivision("UNA");
        // The pattern gives a two-digit day, the month abbreviation in the default locale and a
        // four-digit year, joined by the quoted literal dashes.
        SimpleDateFormat sf = new SimpleDateFormat("dd'-'MMM'-'yyyy");
        Calendar rightNow = Calendar.getInstance();
        sequence.setModificationDate(sf.format(rightNow.getTime()));
        sequence.setDescription(descriptionField.getText());
        sequence.setCommonName(commonName.getText());
        sequence.setLatinName(speciesField.getText());
        // Circularity is only applied to nucleotide sequences. For protein, setLinear is never
        // called, so the sequence keeps the value it was created with, even if the box was ticked
        // before it was disabled.
        if (!proteinButton.isSelected())
        {
            sequence.setLinear(!circularButton.isSelected());
        }
        sequence.addHistory(new HistoryEntry("Created sequence", WorkbenchManager.getSharedInstance()));
        sequence.endNoUndoBlock();
        return sequence;
    }
    
    /**
     * Returns the name of the sequence.
     */
    public final String getSeqenceName()
    {
    	String text = nameField.getText();
    	// An empty field yields a single underscore, so the result is never empty. Whitespace-only
    	// text is returned unchanged.
    	if (text.equals("")) text = "_";
    	return text;
    }
    
    /**
     * Creates the view.
     */
    private void init()
    {
        // Starts with the DNA alphabet to match the DNA button selected below. Dashes are
        // rejected, and the four-argument constructor allows empty input. The override forwards
        // each validity change to this panel's hook.
        inputter = new SequenceInputComponent("Sequence (required)", AlphabetTools.getDnaAlphabet(), false, false) {
			private static final long serialVersionUID = -8285071704255470868L;

			@Override
            protected void verificationStatusChanged(boolean status) {
        		SequenceEditComponent.this.verificationStatusChanged(status);	
            }
        };

        JLabel dnaIconLabel = new JLabel(IconLoader.loadIcon("clcobjects/dna_16_n_p.png"));
        JLabel rnaIconLabel = new JLabel(IconLoader.loadIcon("clcobjects/rna_16x.png"));
        JLabel protIconLabel = new JLabel(IconLoader.loadIcon("clcobjects/protein_16_n_p.png"));

        setLayout(new GridBagLayout());
        
        JLabel nameLabel = new JLabel("Name:");
        nameField = new JTextField();
        
        JLabel commonNameLabel = new JLabel("Common name:");
        // The focus request is deferred by two event-queue turns because the panel is still being
        // built and not yet shown. Focus requests on a component that is not displayable have no
        // effect.
        SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						nameField.requestFocus();
					}
				});
			}
		});
        commonName = new JTextField();
        
        JLabel speciesLabel = new JLabel("Latin name:");
        speciesField = new JTextField();
        
        JLabel typeLabel = new JLabel("Type:");
        dnaButton = new JRadioButton("DNA");
        rnaButton = new JRadioButton("RNA");
        proteinButton = new JRadioButton("Protein");
        circularButton = new JCheckBox("Circular");
        
        ButtonGroup typeButtonGroup = new ButtonGroup();
        typeButtonGroup.add(dnaButton);
        typeButtonGroup.add(rnaButton);
        typeButtonGroup.add(proteinButton);
        
        // Runs on user clicks. Swapping the alphabet makes the inputter re-verify at once and
        // highlight the first character the new alphabet rejects.
        ActionListener verifyListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                inputter.setAlphabet(getAlphabet());
                circularButton.setEnabled(!proteinButton.isSelected());
            }
        };
        dnaButton.addActionListener(verifyListener);
        rnaButton.addActionListener(verifyListener);
        proteinButton.addActionListener(verifyListener);
        
        // setSelected does not fire ActionListeners. The inputter therefore keeps the DNA alphabet
        // it was built with, and the circular box stays enabled, which already matches this
        // default.
        dnaButton.setSelected(true);
        
        JLabel descriptionLabel = new JLabel("Description:");
        descriptionField = new JTextField();
        
        // Column 0 holds right-aligned labels, and columns 1-2 hold the stretching fields with a
        // 50-pixel right margin. In the type rows, column 1 holds the icon and column 2 the radio
        // button.
        add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 2, 0, 0), 0, 0));
        add(nameField, new GridBagConstraints(1, 0, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 0, 50), 0, 0));
        
        add(commonNameLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 2, 0, 0), 0, 0));
        add(commonName, new GridBagConstraints(1, 1, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 0, 50), 0, 0));
        
        add(speciesLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 2, 0, 0), 0, 0));
        add(speciesField, new GridBagConstraints(1, 2, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 0, 50), 0, 0));
        
        add(typeLabel, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 2, 0, 0), 0, 0));
        add(dnaButton, new GridBagConstraints(2, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 0, 0), 0, 0));
        add(dnaIconLabel, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 0, 0), 0, 0));
        
        add(rnaButton, new GridBagConstraints(2, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 0, 0), 0, 0));
        add(rnaIconLabel, new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 0, 0), 0, 0));
        
        add(proteinButton, new GridBagConstraints(2, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 0, 0), 0, 0));
        add(protIconLabel, new GridBagConstraints(1, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 0, 0), 0, 0));

        add(circularButton, new GridBagConstraints(1, 6, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 0, 0), 0, 0));
        
        add(descriptionLabel, new GridBagConstraints(0, 7, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 2, 0, 0), 0, 0));
        add(descriptionField, new GridBagConstraints(1, 7, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 0, 50), 0, 0));
        
        // Row 10 leaves rows 8 and 9 empty, which GridBagLayout collapses. weighty 1 gives the
        // inputter all spare vertical space.
        add(inputter, new GridBagConstraints(0, 10, 3, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    }

    /**
     * Verifies the symbols of the sequence. Indicates any failing symbols in the text field. 
     * Returns the index of the first symbol that is invalid (according to the alphabet), 
     * or -1 if all symbols are valid.
     */
    public final int verifySymbols(boolean setSelection)
    {
        // The index counts positions in the raw text, including whitespace and digits, so it does
        // not index the stripped symbols. For example, "AC GX" under DNA returns 4, while X sits
        // at 3 in "ACGX".
        return inputter.verifySymbols(setSelection);
    }
    
    /**
     * Valid or not valid
     */
    protected void verificationStatusChanged(boolean status) {
    	
    }
    
    /**
     * Should check if the contents of text fields that requires
     * input are accepted, and return whether they are.
     */
    public boolean checkOptionalFields()
    {
        // True only when at least one character survives the stripping of digits and whitespace,
        // so "12 34" gives false. Characters outside the alphabet still count, and the other
        // fields are not checked.
        return inputter.getSymbols().length() > 0;
    }
    
    /** Returns the alphabet that is currently selected. */
    private Alphabet getAlphabet()
    {
        // Protein is the fallback when neither nucleotide button is selected.
        if (dnaButton.isSelected()) return AlphabetTools.getDnaAlphabet();
        if (rnaButton.isSelected()) return AlphabetTools.getRnaAlphabet();
        return AlphabetTools.getProteinAlphabet();
    }

}
