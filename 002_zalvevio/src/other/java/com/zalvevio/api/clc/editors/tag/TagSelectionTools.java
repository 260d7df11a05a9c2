/*
 * Supplies tag-selection helpers for views: one maps a bit set of row indices onto a table's row
 * selection, and the others build two menu actions that read tag names from a supplier when run.
 * One action wraps the names in a TagSelectionChangedEvent and fires it through the shared broker
 * so other views can follow; the other copies them to the system clipboard. Both disable
 * themselves while running.
 */
package com.zalvevio.api.clc.editors.tag;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView.View;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.BitSet;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

public final class TagSelectionTools {
    private TagSelectionTools() {}
    /**
     * Helper method for selecting rows in a {@link JTable} according to
     * selected tags. (postprocessing after a tag selection has happened).
     * @param geneTable the table to select rows in
     * @param newGenes the new genes (tags) to select
     */
    public static void selectRows(final JTable geneTable, final BitSet newGenes) {
        // Marks the change as one adjusting batch, so selection listeners can skip intermediate
        // events until the flag is cleared at the end.
        geneTable.getSelectionModel().setValueIsAdjusting(true);
        geneTable.getSelectionModel().clearSelection();
        // Walks runs of consecutive set bits: j keeps the run start, i moves to the first clear
        // bit after it, and the run is added as one interval j..i-1. For example, bits {2,3,4,7}
        // give intervals 2–4 and 7–7. Because i is left on a clear bit, the update's
        // nextSetBit(i+1) resumes past it, and the loop ends when nextSetBit returns -1.
        for (int i = newGenes.nextSetBit(0); i >= 0 && i != Integer.MAX_VALUE; i=newGenes.nextSetBit(i+1)) {
            int j = i;
            i = newGenes.nextClearBit(i);
            geneTable.getSelectionModel().addSelectionInterval(j, i-1);
        }
        geneTable.getSelectionModel().setValueIsAdjusting(false);
    }

    public static ActionGroup getTagSelectionActionGroup(final View view, Supplier<Set<String>> selectedTagSupplier, Object source) {
        // Each action is initialised against the shared workbench before being added; the select
        // action reports preferred menu location 10 and the copy action 20.
        ActionGroup actions = new ActionGroup(WorkbenchManager.getSharedInstance(), "", "", ActionGroup.AREATYPE, null);
        DefaultClcAction selectInOtherViewAction = new SelectInOtherViewAction(view, source, selectedTagSupplier);
        selectInOtherViewAction.init(WorkbenchManager.getSharedInstance());
        actions.addAction(selectInOtherViewAction);

        DefaultClcAction copyToClipboardAction = new CopyTagNamesToClipboardAction(view, selectedTagSupplier);
        copyToClipboardAction.init(WorkbenchManager.getSharedInstance());
        actions.addAction(copyToClipboardAction);
        return actions;
    }

    /**
     * Unlike the group builder, these factory methods return the action without calling init.
     */
    public static DefaultClcAction getTagSelectionAction(final View view, Object source, Supplier<Set<String>> selectedTagSupplier) {
        return new SelectInOtherViewAction(view, source, selectedTagSupplier);
    }

    public static DefaultClcAction getTagClipboardAction(final View view, Supplier<Set<String>> selectedTagSupplier) {
        return new CopyTagNamesToClipboardAction(view, selectedTagSupplier);
    }

    private static final class CopyTagNamesToClipboardAction extends DefaultClcAction {
        private static final long serialVersionUID = 1L;
        private View view;
        private Supplier<Set<String>> tagNameSupplier;
        private CopyTagNamesToClipboardAction(final View view, Supplier<Set<String>> tagNameSupplier) {
            assert tagNameSupplier != null;
            this.view = view;
            this.tagNameSupplier = tagNameSupplier;
        }

        @Override
        public String getClassKey() {
            return "CopyGeneNamestoClipboardAction";
        }

        @Override
        public int getPreferredMenuLocation() {
            return 20;
        }
        @Override
        public String getName() {
            // A null view is replaced by View.DEFAULT and kept in the field for later calls.
            if (view == null) {
                view = View.DEFAULT;
            }
            switch (view) {
            case GENE_LEVEL:
                return "Copy Gene Names to Clipboard";
            case TRANCRIPT_LEVEL:
                return "Copy Transcript Names to Clipboard";
            default:
                return "Copy Names to Clipboard";
            }
        }
        protected void execute(final ActionEvent e) throws Exception {
            // Re-enabling is posted with invokeLater inside finally, so it happens on a later
            // event-dispatch turn even if reading the supplier or the clipboard throws.
            setEnabled(false);
            try {
                // Names are joined in the supplied set's iteration order, one per line using the
                // platform line separator.
                String names = tagNameSupplier.get().stream().collect(Collectors.joining(System.lineSeparator()));
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(names), null);
            } finally {
                SwingUtilities.invokeLater(() -> setEnabled(true));
            }
        }
    }
    private static final class SelectInOtherViewAction extends DefaultClcAction {
        private static final long serialVersionUID = 1L;
        private View view;
        private Object source;
        private Supplier<Set<String>> tagNameSupplier;
        private SelectInOtherViewAction(final View view, Object source, Supplier<Set<String>> tagNameSupplier) {
            this.view = view;
            this.source = source;
            this.tagNameSupplier = tagNameSupplier;
        }

        @Override
        public int getPreferredMenuLocation() {
            return 10;
        }
        @Override
        public String getClassKey() {
            return "SelectInOtherViewButtonAction";
        }
        @Override
        public String getName() {
            if (view == null) {
                view = View.DEFAULT;
            }
            switch (view) {
            case GENE_LEVEL:
                return "Select Genes in Other Views";
            case TRANCRIPT_LEVEL:
                return "Select Transcripts in Other Views";
            default:
                return "Select Names in Other Views";
            }
        }
        protected void execute(final ActionEvent e) throws Exception {
            setEnabled(false);
            try {
                // The supplier is read at execute time, so the event carries the selection as it
                // stands when the action runs; the broker hands it to each registered listener in
                // insertion order and asserts it is on the event-dispatch thread.
                TagSelectionChangedEvent selection = new TagSelectionChangedEvent(source, tagNameSupplier.get());
                TagSelectionBroker.getInstance().fireTagSelectionChangedEvent(selection);
            } finally {
                SwingUtilities.invokeLater(() -> setEnabled(true));
            }
        }

    }
}
