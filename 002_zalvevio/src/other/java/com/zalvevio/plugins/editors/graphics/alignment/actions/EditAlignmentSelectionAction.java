/*
 * Lets the user retype one stretch of one aligned row through a modal dialog. setContext enables
 * the action only for a single selected interval no wider than 100 columns, with at most one
 * selected row. execute seeks permission and opens EditSelectionDialog. The dialog shows the
 * selected symbols (reverse-complemented for a minus-strand selection), checks the input against
 * the editor's alphabet and asks for insert/delete permission when the length changes. It then
 * hands the result to replaceSelection. replaceSelection writes the new codes through
 * AlignmentTools inside one undo block and records history according to the flags that call
 * returns.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.math.misc.SingleBool;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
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

import javax.swing.Icon;
import javax.swing.JLabel;

public class EditAlignmentSelectionAction extends AbstractSequenceTypeFeatureAction {
	private static final long serialVersionUID = 176334273358141411L;
	public static final String PLUGIN_GROUP = "free";

	public void init(WorkbenchManager manager) {
		super.init(manager);
		manager.getActionManager().findActionGroup("AlignmentSelectionEditActionGroup").addAction(this);
	}

	@Override
	public void setContext(SequenceTypeEditor editor, Sequence sequence, FeatureInfo featureInfo) {
		super.setContext(editor, sequence, featureInfo);
		AlignmentEditor aEditor = (AlignmentEditor) editor;
		Alignment alignment = aEditor.getAlignment();
		AlignmentSelection selection = alignment.getSelection();

		Region selectionRegion = selection.getRegion();
		// A null region and a region with no intervals get the same message.
		if (selectionRegion == null) {
			putValue("ShortDescription", "Cannot edit empty selection");
			setEnabled(false);
			return;
		}
		Iterator<Interval> selectionIterator = selectionRegion.getIntervalIterator();

		if (!selectionIterator.hasNext()) {
			putValue("ShortDescription", "Cannot edit empty selection");
			setEnabled(false);
			return;
		}

		Interval selectedInterval = selectionIterator.next();
		// A second interval makes the selection complex; the dialog edits only one stretch.
		if (selectionIterator.hasNext()) {
			putValue("ShortDescription", "Cannot edit complex selection");
			setEnabled(false);
			return;
		}

		// Width is last max minus first min. For example, first min 10 and last max 110 gives 100,
		// which is still allowed, while a last max of 111 is refused.
		if (selectedInterval.getLastPos().getMax() - selectedInterval.getFirstPos().getMin() > 100) {
			putValue("ShortDescription", "Cannot edit more than 100 residues at a time");
			setEnabled(false);
			return;
		}

		// Counting stops at the second selected row. A selection with no selected row does not
		// disable the action here.
		int selectedCount = 0;
		for (int i = 0; i < alignment.getSequenceCount(); i++) {
			if (selection.isSequenceSelected(i)) {
				if (++selectedCount == 2) {
					putValue("ShortDescription", "Cannot edit more than one sequence at a time");
					setEnabled(false);
					return;
				}
			}
		}
		// Clears any message left by an earlier disabled state.
		putValue("ShortDescription", null);
		setEnabled(true);
	}

	public double getVersion() {
		return 1;
	}

	public String getClassKey() {
		return "editalignmentselection_action";
	}

	public int getPreferredMenuLocation() {
		return 10;
	}

	public String getName() {
		return "Edit Selection";
	}

	public boolean invokesDialog() {
		return true;
	}

	protected void execute(ActionEvent e) {
		AlignmentEditor aEditor = (AlignmentEditor) editor;
		Alignment alignment = aEditor.getAlignment();

		// All three permissions are sought together on the context sequence before the dialog
		// opens, so a refusal shows no dialog.
		if (!PermissionToolsUi.seekPermission(
				this.sequence,
				Permissions.union(Permissions.SEQUENCE_CHANGE_RESIDUES,
						Permissions.SEQUENCE_INSERT_DELETE_RESIDUES, Permissions.ALIGNMENT_CHANGE_ALIGNMENT),
				alignment, manager.getCurrentMainFrame())) {
			return;
		}

		ClcDialog dialog = new EditSelectionDialog();
		// The dialog is modal, so setVisible returns only after it closes; the edit itself happens
		// in its confirmPressed.
		dialog.setSize(420, 240);
		dialog.setVisible(true);
	}

	/**
	 * Replaces columns selectionStart to selectionEnd of one row with newSymbols converted to
	 * alphabet codes. When the selection was on the minus strand, the codes are
	 * reverse-complemented first.
	 */
	private static void replaceSelection(Alignment a, int sequenceIndex, String oldSymbols, String newSymbols,
			int selectionStart, int selectionEnd, boolean reverseComplement, WorkbenchManager manager) {
		a.startUndoAndEventBlock("edit selection");

		Sequence sequence = a.getSequence(sequenceIndex);
		HistoryEntry historyEntry = new HistoryEntry("Editing sequence selection", manager);
		// The recorded end grows by any extra input length. For example, start 10, end 15 and six
		// new symbols give 15 + max(0, 6 - 5) = 16, while shorter input keeps the end at 15.
		historyEntry.addParameterEntry("Modified region", new Region(selectionStart, selectionEnd
				+ Math.max(0, newSymbols.length() - (selectionEnd - selectionStart))).toUserString());
		historyEntry.addParameterEntry("New aligned residues", newSymbols);
		historyEntry.addParameterEntry("Old aligned residues", oldSymbols);

		SingleBool sequenceChanged = new SingleBool(false);
		SingleBool selectionChanged = new SingleBool(false);

		byte[] codes = AlphabetTools.convertToBytes(newSymbols, sequence.getAlphabet());
		if (reverseComplement)
			AlphabetTools.reverseComplement(codes, sequence.getAlphabet());

		Region region = AlignmentTools.replaceSymbols(a, sequenceIndex, codes, selectionStart, selectionEnd, selectionChanged, sequenceChanged);
		// If selectionChanged is set, the entry goes to the sequence together with audit data.
		// Otherwise, if only sequenceChanged is set, it goes to the alignment with the row's name.
		// If neither flag is set, nothing is recorded, but the undo block still closes.
		if (selectionChanged.b) {
			sequence.addHistory(historyEntry);
			int minPosSequenceCoord = region.getFirstPos().getMin();
			// The audit span starts at the region's first position and counts only codes that are
			// not -1. For example, 8 codes with two equal to -1 give a span of 6.
			AuditHelper.addAuditInformation(manager, sequence, historyEntry, new Region(minPosSequenceCoord,
					minPosSequenceCoord + codes.length - ArrayTools.countOccurrences(codes, (byte) -1)));
		} else if (sequenceChanged.b) {
			historyEntry.addParameterEntry("Modified element", sequence.getName());
			a.addHistory(historyEntry);
		}

		a.endUndoAndEventBlock();
	}

	public ClcIcon createIcon() {
		return new DefaultClcIcon("editoractions/edit");
	}

	/**
	 * oldSymbols and the strand flag are fixed when the dialog is built, while confirmPressed
	 * reads the selection region again.
	 */
	private class EditSelectionDialog extends ClcDialog {
		private static final long serialVersionUID = -6085641635188885720L;
		private SequenceInputComponent sic;
		Icon dnaIcon = IconLoader.loadIcon("clcobjects/dna_16_n_p.png");
		Icon rnaIcon = IconLoader.loadIcon("clcobjects/rna_16x.png");
		Icon proteinIcon = IconLoader.loadIcon("clcobjects/protein_16_n_p.png");
		private String oldSymbols;
		private Alignment alignment;
		Alphabet alphabet;
		boolean reverseComplement;

		public EditSelectionDialog() {
			super(editor.getManager().getCurrentMainFrame(), "OK", "Cancel", "Help");
			alignment = ((AlignmentEditor) editor).getAlignment();
			alphabet = editor.getAlphabet();
			
			setModal(true);
			// The OK button follows the component's verification state, and pressing Return
			// confirms as if OK were clicked.
			sic = new SequenceInputComponent("Edit selection:", alphabet, true, true) {
				private static final long serialVersionUID = -6203658955916879588L;

				protected void verificationStatusChanged(boolean verified) {
					EditSelectionDialog.this.getConfirmButton().setEnabled(verified);
				}

				protected void returnHit() {
					EditSelectionDialog.this.confirmPressed();
				}
			};

			// Only the first row of the extracted selection is shown; setContext allows at most
			// one selected row.
			oldSymbols = alignment.extractSelection().getSequenceString(0);
			reverseComplement = (alignment.getSelection().getRegion().getStrand() == Region.STRAND_MINUS);
			// For a minus-strand selection the text is reversed and every symbol other than '-' is
			// complemented. For example, "AC-G" becomes "C-GT".
			if (reverseComplement) {
				StringBuffer buffer = new StringBuffer();
				for (int i = oldSymbols.length() - 1; i >= 0; i--) {
					char symbol = oldSymbols.charAt(i);
					if (symbol != '-')
						symbol = alphabet.getSymbol(alphabet.getComplement(alphabet.getSymbolIndex(symbol)))
								.getCharName();
					buffer.append(symbol);
				}
				oldSymbols = buffer.toString();
			}
			sic.setSymbols(oldSymbols);
			this.setTitle("Replace selection");
			manager.getHelpBroker().enableHelpOnButton(getHelpButton(),
					HelpFetcher.fetchHelpReference("edit_alignment_selection"), manager.getHelpBroker().getHelpSet());
			this.setComponent(sic);
			this.setLocationRelativeTo(editor.getManager().getCurrentMainFrame());
			Icon icon = getIconForAlphabet();
			this.setIcon(icon);
		}

		private Icon getIconForAlphabet() {
			// Protein is the default for any alphabet that is not the DNA or RNA instance,
			// compared by reference.
			Icon icon = proteinIcon;
			if (alphabet == AlphabetTools.getDnaAlphabet())
				icon = dnaIcon;
			else if (alphabet == AlphabetTools.getRnaAlphabet())
				icon = rnaIcon;
			return icon;
		}

		@Override
		protected void confirmPressed() {
			String newSequence = sic.getSymbols();
			// Every symbol must belong to the alphabet or be '-'. The first invalid one is
			// reported in a nested modal dialog, and the edit dialog stays open.
			for (int i = 0; i < newSequence.length(); i++) {
				char c = newSequence.charAt(i);
				if (alphabet.getSymbolIndex(c) == -1 && c != '-') {
					ClcDialog dialog = new ClcDialog(this, "OK", null, null);
					dialog.setComponent(new JLabel("Invalid sequence, symbol '" + c + "' not valid."));
					dialog.pack();
					dialog.setModal(true);
					dialog.setVisible(true);
					return;
				}
			}

			// The first interval is the only one, because setContext refuses complex selections.
			Interval region = alignment.getSelection().getRegion().getIntervalIterator().next();
			int min = region.getFirstPos().getMin();
			int max = region.getLastPos().getMax();

			String enteredSymbols = sic.getSymbols();
			// If no row is selected, sequenceIndex stays 0.
			int sequenceIndex = 0;
			AlignmentSelection selection = alignment.getSelection();
			for (int i = 0; i < alignment.getSequenceCount(); i++) {
				if (selection.isSequenceSelected(i)) {
					sequenceIndex = i;
					break;
				}
			}

			// An input length that differs from the selection width needs insert/delete
			// permission. If that is refused, the dialog closes without editing.
			if ((max - min) != enteredSymbols.length()) {
				if (!PermissionToolsUi.seekPermissionAlreadyWarned(sequence,Permissions.SEQUENCE_INSERT_DELETE_RESIDUES, Permissions.SEQUENCE_CHANGE_RESIDUES, alignment, manager.getCurrentMainFrame())) {
					super.confirmPressed();
					return;
				}
			}

			replaceSelection(alignment, sequenceIndex, oldSymbols, enteredSymbols, min, max, reverseComplement,
					manager);
			super.confirmPressed();
		}
	}
}
