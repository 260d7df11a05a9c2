/*
 * Replaces a single contiguous selection of at most 1000 residues with symbols the user types into
 * a modal dialog. setContext enables the action only for such a selection. execute checks edit
 * permissions and opens EditSelectionDialog, whose confirmPressed validates the input, records a
 * history entry and writes the replacement. The shared historyEntry field is created when the
 * dialog is built and filled when it is confirmed. A length-changing edit over more than 10000
 * downstream features runs without undo after a confirmation prompt.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeFeatureAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.audit.AuditHelper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.gui.components.SequenceInputComponent;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class EditSequenceSelectionAction extends AbstractSequenceTypeFeatureAction {

    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = -8437482547133104394L;
    /**
     * Shared between the outer action and the dialog; replaced each time a new dialog is
     * constructed.
     */
    private HistoryEntry historyEntry;

    public EditSequenceSelectionAction() {
    }

    public void init(WorkbenchManager manager) {
        super.init(manager);
        manager.getActionManager().findActionGroup("SequenceSelectionEditActionGroup").addAction(this);
        manager.getActionManager().findActionGroup("SequenceListSelectionEditActionGroup").addAction(this);
    }

    /**
     * Enables editing only when the merged selection is exactly one interval no more than 1000
     * positions wide.
     */
    public void setContext(SequenceTypeEditor editor, Sequence sequence, FeatureInfo featureInfo) {
        super.setContext(editor, sequence, featureInfo);
        Region r = sequence.getSelection().getRegion();
        Region orderedRegion = RegionTools.getOrderedRegionWithoutOverlaps(r); //get the ordered region

        if(orderedRegion == null) {
            putValue(SHORT_DESCRIPTION, "Cannot edit empty selection");
            setEnabled(false);
            return;
        }
        Iterator intIt = orderedRegion.getIntervalIterator();
        if(!intIt.hasNext()) {
            putValue(SHORT_DESCRIPTION, "Cannot edit empty selection");
            setEnabled(false);
        } else {
            Interval interval = (Interval)intIt.next();
            if(intIt.hasNext()) {
                putValue(SHORT_DESCRIPTION, "Cannot edit complex selection");
                setEnabled(false);
            } else {
                // For example, firstPos min 100 and lastPos max 1101 give 1001, which disables the
                // action.
                if(interval.getLastPos().getMax() - interval.getFirstPos().getMin() > 1000) {
                    putValue(SHORT_DESCRIPTION, "Cannot edit more than 1000 residues at a time");
                    setEnabled(false);
                } else {
                    putValue(SHORT_DESCRIPTION, null);
                    setEnabled(true);
                }
            }
        }
    }

    @Override
    public String getName() {
        return "Edit Selection";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    public boolean invokesDialog() {
        return true;
    }

    @Override
    public String getClassKey() {
        return "EditSequenceSelectionAction";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 10;
    }

    /**
     * Both insert/delete and change-residue permissions are requested up front, because the
     * replacement may either keep or change the selection's length.
     */
    protected void execute(ActionEvent actionEvent) {
        if(PermissionToolsUi.seekPermission(
                sequence,
                Permissions.union(Permissions.SEQUENCE_INSERT_DELETE_RESIDUES, Permissions.SEQUENCE_CHANGE_RESIDUES),
                sequence,
                manager.getCurrentMainFrame()
                ) == false) {
            return;
        }
        // The dialog is modal, so setVisible blocks until it is confirmed or cancelled.
        ClcDialog dialog = new EditSelectionDialog();
        dialog.setSize(420, 240);
        dialog.setVisible(true);
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("editoractions/edit");
    }

    //~-- inner classes --------------------------------------------------------

    private class EditSelectionDialog extends ClcDialog {

        private static final long serialVersionUID = 4306853253248396524L;
        private SequenceInputComponent sequenceInput;
        Icon dnaIcon = IconLoader.loadIcon("clcobjects/dna_16_n_p.png");
        Icon rnaIcon = IconLoader.loadIcon("clcobjects/rna_16x.png");
        Icon proteinIcon = IconLoader.loadIcon("clcobjects/protein_16_n_p.png");

        /**
         * Builds the input field prefilled with the current selection text and wires the OK button
         * to the input's validation state.
         */
        public EditSelectionDialog() {
            super(editor.getManager().getCurrentMainFrame(), "OK", "Cancel", "Help");
            setModal(true);
            
            sequenceInput = new SequenceInputComponent("Edit selection:", sequence.getAlphabet(), false, true) {

                private static final long serialVersionUID = 3664770750022620417L;

                @Override
                protected void verificationStatusChanged(boolean verificationSucceeded) {
                    EditSelectionDialog.this.getConfirmButton().setEnabled(verificationSucceeded);
                }

                @Override
                protected void returnHit() {
                    EditSelectionDialog.this.confirmPressed();
                }

            };

            // A fresh entry per dialog keeps one edit's parameters from leaking into the next.
            historyEntry = new HistoryEntry("Editing of sequence selection", manager);

            String selectionString = sequence.extractSelection().getString();

            sequenceInput.setSymbols(selectionString);

            manager.getHelpBroker().enableHelpOnButton(this.
                    getHelpButton(), HelpFetcher.fetchHelpReference(
                    "edit_sequence_selection"), manager.getHelpBroker().
                    getHelpSet());

            setTitle("Replace selection");
            setComponent(sequenceInput);
            setIcon(alphabetIcon());
            setLocationRelativeTo(getManager().getCurrentMainFrame());
                    
        }

        /**
         * Compares by identity against the shared DNA and RNA alphabet instances; any other
         * alphabet falls back to the protein icon.
         */
        private Icon alphabetIcon() {
            Icon icon = proteinIcon;
            Alphabet alphabet = sequence.getAlphabet();
            if(alphabet == AlphabetTools.getDnaAlphabet()) {
                icon = dnaIcon;
            } else if(alphabet == AlphabetTools.getRnaAlphabet()) {
                icon = rnaIcon;
            }
            return icon;
        }

        /**
         * Validates the typed text, records the history parameters, and then either applies the
         * replacement or closes without a change.
         */
        protected void confirmPressed() {
            Alphabet alphabet = sequence.getAlphabet();
            String in = sequenceInput.getSymbols();
            // Any symbol missing from the alphabet shows an error and returns before
            // super.confirmPressed, so the edit dialog stays open for correction.
            for(int i = 0; i < in.length(); i++) {
                char c = in.charAt(i);
                if(alphabet.getSymbolIndex(c) == -1) {
                    ClcDialog dialog = new ClcDialog(this, "OK", null, null);
                    dialog.setComponent(new JLabel("Invalid sequence, symbol '" + c + "' not valid."));
                    dialog.pack();
                    dialog.setModal(true);
                    dialog.setVisible(true);
                    return;
                }
            }

            Sequence newSequence = FactoryManager.getInstance()
                    .getSequenceFactory().createSequence(
                    "",
                    sequenceInput.getSymbols(),
                    alphabet.getType()
                    );
            Region r = sequence.getSelection().getRegion();
            final Region orderedRegion = RegionTools.getOrderedRegionWithoutOverlaps(r); //get the ordered region
            // setContext allowed only one interval, so the first interval is the whole selection.
            Interval selectionInterval = (Interval)orderedRegion.getIntervalIterator().next();
            int startPos = selectionInterval.getFirstPos().getMin();
            int endPos = selectionInterval.getLastPos().getMax();

            byte[] newSym = newSequence.getSymbols(0, newSequence.getLength());
            newSequence.increaseUsage();
            newSequence.decreaseUsage();

            // The history records type, region, original text and replacement before the edit is
            // applied.
            historyEntry.addParameterEntry("Type", sequence.getAlphabetType());
            historyEntry.addParameterEntry("Selected region", orderedRegion.toUserString());
            byte[] old = sequence.getSymbols(orderedRegion);
            //keep the original selection text
            historyEntry.addParameterEntry("Original text", AlphabetTools.convertToString(old, alphabet));

            //an empty replacement is recorded as "empty"
            String modifiedTextString=AlphabetTools.convertToString(newSym, alphabet);
            if (0!=modifiedTextString.length()) {
                historyEntry.addParameterEntry("Modified text", modifiedTextString);
            } else {
                historyEntry.addParameterEntry("Modified text", "empty");
            }
            
            boolean modified=true;
            // A length change needs the insert/delete permission; if it is refused, the dialog
            // closes without editing.
            if(endPos-startPos!=newSym.length
            && PermissionToolsUi.seekPermissionAlreadyWarned(
                    sequence,
                    Permissions.SEQUENCE_INSERT_DELETE_RESIDUES,
                    Permissions.SEQUENCE_CHANGE_RESIDUES,
                    sequence,
                    manager.getCurrentMainFrame()) == false) {
                super.confirmPressed();
                return;
            } else if(newSym.length == endPos - startPos) {
                modified = false;
                for(int i = 0; i < old.length; i++) {
                    if(old[i] != newSym[i]) {
                        modified = true;
                        break;
                    }
                }
            }
            // On a minus-strand selection, the replacement is reverse-complemented in place before
            // it is written.
            if(sequence.getSelection().getRegion().getStrand() == Region.STRAND_MINUS) {
                AlphabetTools.reverseComplement(newSym, alphabet);
            }
            if(modified) {
                //check if the dialog to confirm the change should be displayed
                final AtomicBoolean expensiveOperation = new AtomicBoolean(false);
                // Only length-changing edits can be expensive; a same-length substitution always
                // keeps undo.
                if(endPos - startPos != newSym.length) {
                    int featureCount = sequence.getFeatureCount((String)null, startPos, sequence.getLength());
                    
                    if(featureCount > 10000) {
                        expensiveOperation.set(true);
                    }
                }

                // The start and end block calls must pair up on the same branch of
                // expensiveOperation, as in the delete action.
                final Runnable runnable = new Runnable() {

                    public void run() {
                        if(expensiveOperation.get()) {
                            sequence.startNoUndoBlock();
                            sequence.startEventBlock();
                        } else {
                            sequence.startUndoAndEventBlock("edit selection");
                        }
                        sequence.replaceSymbols(newSym, startPos, endPos);
                        // The audit region covers the inserted symbols; for example, startPos 100
                        // with 5 new symbols gives 100 to 105.
                        AuditHelper.addAuditInformation(manager,sequence, historyEntry, new Region(startPos,startPos+newSym.length));

                        sequence.addHistory(historyEntry);
                        if(expensiveOperation.get()) {
                            sequence.endEventBlock();
                            sequence.endNoUndoBlock();
                        } else {
                            sequence.endUndoAndEventBlock();
                        }
                    }
                };

                if(expensiveOperation.get()) {
                    //show warning message
                    if(JOptionPane.showConfirmDialog(getManager().getCurrentMainFrame(),
                            "The type of edit may take a long time\n" +
                            "and undo will not be possible.\n" +
                            "Proceed with edit?", "Edit Selection",
                            JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                        BusyWindow.showBusyMessage("Editing selection", manager.getCurrentMainFrame(), runnable);
                    } else {
                        // Cancelling the warning returns without closing, leaving the dialog open
                        // with the typed text.
                        return;
                    }
                } else {
                    // The normal case applies the edit synchronously before the dialog closes.
                    runnable.run();
                }
                
            }


            super.confirmPressed(); // to close the dialog
        }
    }


}
