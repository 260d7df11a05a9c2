/*
 * Replaces the residues of one selected interval in one alignment row with text typed into a
 * dialog. setContext enables the action only for a single interval at most 100 columns wide with
 * no more than one selected row. execute checks permissions and opens a modal dialog prefilled
 * with the current row text, shown reverse complemented when the selection is on the minus strand.
 * On confirm, the dialog validates the typed symbols and asks for extra permission if the length
 * changed. It then calls editSelection, which converts the text back to forward-strand bytes,
 * replaces the symbols inside an undo block and records history and audit data.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.math.misc.SingleBool;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeFeatureAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.audit.AuditHelper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.gui.components.SequenceInputComponent;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;

public class EditAlignmentSelectionAction extends AbstractSequenceTypeFeatureAction {

  private static final long serialVersionUID = 176334273358141411L;
	public static final String PLUGIN_GROUP = "free";
  
  @Override
  public void init(WorkbenchManager manager) {
    super.init(manager);
	  // Registers the action in the same group as the other selection-editing actions.
	  manager.getActionManager().findActionGroup("AlignmentSelectionEditActionGroup").addAction(this);
  }
  
  @Override
  public void setContext(SequenceTypeEditor editor, Sequence sequence, FeatureInfo info) {
    super.setContext(editor, sequence, info);
    Alignment alignment = ((AlignmentCanvasRendererContext)(AlignmentEditor) editor).getEditorModel().getAlignment();

    
    AlignmentSelection selection = alignment.getSelection();
    Region selectionRegion = selection.getRegion();
    
    if( selectionRegion == null ) {
    	this.putValue(Action.SHORT_DESCRIPTION, "Cannot edit empty selection");
        this.setEnabled(false);
        return;
    } else {
    	// The region must contain exactly one interval: no interval is reported as empty, and a
    	// second interval as complex.
    	Iterator<Interval> iterator = selectionRegion.getIntervalIterator();
    	if(!iterator.hasNext()) {
        	this.putValue(Action.SHORT_DESCRIPTION, "Cannot edit empty selection");
            this.setEnabled(false);
            return;
    	}
    	Interval interval = iterator.next();
    	
    	if(iterator.hasNext()) {
        	this.putValue(Action.SHORT_DESCRIPTION, "Cannot edit complex selection");
            this.setEnabled(false);
            return;
    	}

    	// The width is the last interval max minus the first min; for example 10 and 30 give 20,
    	// which is allowed, while a width of 101 disables the action.
    	int selectionRegionSize = interval.getLastPos().getMax() - interval.getFirstPos().getMin();
    	
    	if( selectionRegionSize > 100) {
    		this.putValue(Action.SHORT_DESCRIPTION, "Cannot edit more than 100 residues at a time");
    		this.setEnabled(false);
    		return;
    	}
    }
    
    // Counting stops at the second selected row. Zero selected rows passes this check.
    int count=0;
    
    for( int i=0; i<alignment.getSequenceCount(); i++ ) {
    	if(selection.isSequenceSelected(i)) {
    		count++;
    		if(count == 2) {
				this.putValue(Action.SHORT_DESCRIPTION, "Cannot edit more than one sequence at a time");
				this.setEnabled(false);
				return;
    		}
    	}
    }
    
	// Clears a tooltip and disabled state left by an earlier context, since the action object is
	// reused.
	this.putValue(Action.SHORT_DESCRIPTION, null);
    setEnabled(true);
  }

  @Override
  public double getVersion() {
    return 1.0;
  }

  @Override
  public String getClassKey() {
    return "editalignmentselection_action";
  }

  @Override
  public int getPreferredMenuLocation() {
    return 10;
  }

  @Override
  public String getName() {
    return "Edit Selection";
  }

  @Override
  public boolean invokesDialog() {
    return true;
  }

  protected void execute(ActionEvent e) {
	Alignment alignment = ((AlignmentCanvasRendererContext)(AlignmentEditor) editor).getEditorModel().getAlignment();

	// One request covers changing residues, inserting or deleting residues, and changing the
	// alignment; if it is refused, no dialog opens.
	if( !PermissionToolsUi.seekPermission(sequence, Permissions.union(Permissions.SEQUENCE_CHANGE_RESIDUES, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES, Permissions.ALIGNMENT_CHANGE_ALIGNMENT), alignment, manager.getCurrentMainFrame()) ) return;

    ClcDialog dialog = new Dialog();
    dialog.setSize(420, 240);

    // The dialog sets itself modal, so this call blocks until the dialog is closed.
    dialog.setVisible(true);
  }

  /**
   * A modal editor for the selected row text that reads editor and manager from the enclosing
   * action. Its state is fixed when it is constructed and is used by confirmPressed.
   */
  private class Dialog extends ClcDialog {

	  private static final long serialVersionUID = -6085641635188885720L;
	  private SequenceInputComponent inputter;
	  Icon dna = IconLoader.loadIcon("clcobjects/dna_16_n_p.png");
	  Icon rna = IconLoader.loadIcon("clcobjects/rna_16x.png");
	  Icon prot = IconLoader.loadIcon("clcobjects/protein_16_n_p.png");
	  /**
	   * The text as displayed to the user; it is later logged as the old residues, in displayed
	   * orientation.
	   */
	  private String oldText;
	  private Alignment alignment;
	  Alphabet myAlphabet;
	  /**
	   * Remembered so that editSelection can turn the typed text back into forward-strand order.
	   */
	  boolean reverseComplement;
    public Dialog() {
      super(editor.getManager().getCurrentMainFrame(), "OK", "Cancel", "Help");

      this.alignment = ((AlignmentCanvasRendererContext)(AlignmentEditor) editor).getEditorModel().getAlignment();
      myAlphabet = ((SequenceTypeCanvasRendererContext)editor).getEditorModel().getAlphabet();
      setModal(true);

      // The confirm button follows the input's validity, and pressing Return acts as OK.
      inputter = new SequenceInputComponent("Edit selection:",myAlphabet, true, true) {
		private static final long serialVersionUID = -6203658955916879588L;

		protected void verificationStatusChanged(boolean status) {
          Dialog.this.getConfirmButton().setEnabled(status);
        }

        protected void returnHit() {
          Dialog.this.confirmPressed();
        }

      };

   	  // Reads row 0 of the extracted selection, which setContext limits to at most one selected
   	  // row.
   	  oldText = alignment.extractSelection().getSequenceString(0);

   	  // A selection on the minus strand is shown reverse complemented; gaps stay as they are
   	  reverseComplement = (alignment.getSelection().getRegion().getStrand() == Region.STRAND_MINUS);
   	  // For example, "AC-G" is read backwards as G, -, C, A, and each symbol except the gap is
   	  // replaced by its alphabet complement.
   	  if (reverseComplement) {
   		  StringBuffer sb = new StringBuffer();
   		  for (int i=oldText.length()-1;i>=0;i--) {
   			  char c = oldText.charAt(i);
   			  if (c != '-') {
   				  c = myAlphabet.getSymbol(myAlphabet.getComplement(myAlphabet.getSymbolIndex(c))).getCharName();
   			  }
   			  sb.append(c);
   		  }
   		  oldText = sb.toString();
   	  }

      inputter.setSymbols(oldText);

      setTitle("Replace selection");
      manager.getHelpBroker().enableHelpOnButton(getHelpButton(), HelpFetcher.fetchHelpReference("edit_alignment_selection"), manager.getHelpBroker().getHelpSet());
      setComponent(inputter);
      setLocationRelativeTo(editor.getManager().getCurrentMainFrame());
      setIcon(getIcon());
    }

    /**
     * Alphabets are compared by identity with the shared DNA and RNA instances; any other alphabet
     * gets the protein icon.
     */
    private Icon getIcon() {
      Icon ic = prot;
      if(myAlphabet == AlphabetTools.getDnaAlphabet()){
        ic = dna;
      }else if(myAlphabet == AlphabetTools.getRnaAlphabet()){
        ic = rna;
      }
      return ic;
    }

    @Override
    protected void confirmPressed() {
      String text = inputter.getSymbols();
      // '-' is accepted even though the alphabet lookup fails for it. The first other unknown
      // symbol opens a modal warning and returns, leaving this dialog open for correction.
      for (int i=0; i<text.length() ; i++){
        char charSym = text.charAt(i);
        byte symbol = myAlphabet.getSymbolIndex(charSym);
        if (symbol == -1 && charSym != '-'){
          ClcDialog warningDialog = new ClcDialog(this, "OK", null, null);
          warningDialog.setComponent(new JLabel("Invalid sequence, symbol '" + charSym + "' not valid."));
          warningDialog.pack();
          warningDialog.setModal(true);
          warningDialog.setVisible(true);
          return;
        }
      }

      // Only the first interval is read, since setContext enabled the action only for a single
      // interval.
      Region r = alignment.getSelection().getRegion();
			Iterator<Interval> i = r.getIntervalIterator();
      Interval interval = i.next();
		
			int startPos = interval.getFirstPos().getMin();
			int endPos = interval.getLastPos().getMax();

			String newString = inputter.getSymbols();
			// Row 0 is used if no row is selected, because the loop below then finds nothing.
			int sequenceNumber = 0;

			// get selected sequence
			AlignmentSelection selection = alignment.getSelection();
			for (int j = 0; j < alignment.getSequenceCount(); j++) {
				if (selection.isSequenceSelected(j)) {
					sequenceNumber = j;
					break;
				}
			}
			
			// A length change means residues are inserted or deleted, e.g. 5 columns replaced by 7
			// symbols. If that permission is refused, the dialog closes without any edit.
			if (endPos - startPos != newString.length()) {
				if (!PermissionToolsUi.seekPermissionAlreadyWarned(sequence, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES, Permissions.SEQUENCE_CHANGE_RESIDUES, alignment, manager.getCurrentMainFrame())) {
          super.confirmPressed();
        	return;
        }
			}

			editSelection(alignment, sequenceNumber, oldText, newString, startPos, endPos, this.reverseComplement, manager);
      
      super.confirmPressed();
    }

    
  }

	/**
	 * Applies the replacement inside one undo-and-event block. A history entry is attached to the
	 * sequence when its residues change, to the alignment when only the alignment changes, and to
	 * neither otherwise.
	 */
	private static void editSelection(Alignment alignment, int sequenceNumber, String oldText, String newText, int startPos, int endPos, boolean reverseComplement, WorkbenchManager manager) {
		alignment.startUndoAndEventBlock("edit selection");
		Sequence sequence = alignment.getSequence(sequenceNumber);

		HistoryEntry entry = new HistoryEntry("Editing sequence selection", manager);
		// The logged region grows only when the new text is longer: start 10, end 15 and 8 symbols
		// give 10 to 18, while 3 symbols keep 10 to 15.
		Region alignmentRegion = new Region(startPos, endPos
				+ Math.max(0, newText.length() - (endPos - startPos)));
		entry.addParameterEntry("Modified region", alignmentRegion.toUserString());
		entry.addParameterEntry("New aligned residues", newText);
		entry.addParameterEntry("Old aligned residues", oldText);

		SingleBool alignmentChanged = new SingleBool(false);
		SingleBool sequenceChanged = new SingleBool(false);

		byte[] newAlignedSymbols = AlphabetTools.convertToBytes(newText,
				sequence.getAlphabet());
		
		// Reverses the dialog's reverse-complement display so the bytes written match the forward
		// orientation of the row.
		if (reverseComplement) {
			AlphabetTools.reverseComplement(newAlignedSymbols, sequence.getAlphabet());
		}
		
		// replaceSymbols reports through the two flags whether the sequence residues changed and
		// whether only the alignment changed.
		Region changed = AlignmentTools.replaceSymbols(alignment,
				sequenceNumber, newAlignedSymbols, startPos, endPos,
				sequenceChanged, alignmentChanged);

		if (sequenceChanged.b) {
			sequence.addHistory(entry);
			int min = changed.getFirstPos().getMin();
			// The audit region starts at the first changed position, and its length counts the new
			// symbols that are not -1; for example, min 40 and 8 symbols with two -1 values give
			// 40 to 46.
			AuditHelper.addAuditInformation(manager, sequence, entry,
					new Region(min, min + newAlignedSymbols.length
							- ArrayTools.countOccurrences(newAlignedSymbols,
									(byte) -1)));
		} else if (alignmentChanged.b) {
			entry.addParameterEntry("Modified element", sequence
					.getName());
			alignment.addHistory(entry);

		}

		alignment.endUndoAndEventBlock();
	}

  @Override
  public ClcIcon createIcon() {
    return new DefaultClcIcon("editoractions/edit");
  }
}
