package com.zalvevio.api.clc.editors.tag;

import com.zalvevio.api.clc.editors.clipboard.ClipboardTools;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.BitSet;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * A static class collecting helper methods for working with tag selection. This
 * class provides facilities for making tables, lists and trees talk to each
 * other when using the TagSelectionBroker class. The two main methods are
 * getTagSelectionActionGroup and getTagClipboardAction.
 */
public final class TagSelectionTools {

    // Strings for the menu items
    /** Captions for menu item */
    public static final String SELECT_GENES_IN_OTHER_VIEWS = getSelectInOtherViewsCaption("Genes");
    /** Captions for menu item */
    public static final String SELECT_TRANSCRIPTS_IN_OTHER_VIEWS = getSelectInOtherViewsCaption("Transcripts");
    /** Captions for menu item */
    public static final String SELECT_NAMES_IN_OTHER_VIEWS = getSelectInOtherViewsCaption("Names");

    /** Captions for menu item */
    public static final String COPY_GENES_TO_CLIPBOARD = getCopyToClipBoardCaption("Gene Names");
    /** Captions for menu item */
    public static final String COPY_TRANSCRIPTS_TO_CLIPBOARD = getCopyToClipBoardCaption("Transcript Names");
    /** Captions for menu item */
    public static final String COPY_NAMES_TO_CLIPBOARD = getCopyToClipBoardCaption("Names");

    /** Prevents instantiation */
    private TagSelectionTools() {
    }

    /**
     * Generates the caption used for the "Select in other views" menu.
     *
     * @param itemsCaption A human readable information about what this menu item
     * will select. Examples could be "Genes" or "Transcripts".
     *
     * @return The text on the menu item.
     */
    public static String getSelectInOtherViewsCaption(String itemsCaption) {
        return "Select " + itemsCaption + " in Other Views";
    }

    /**
     * Generates the caption used for the "Copy to Clipboard" menu.
     *
     * @param itemsCaption A human readable information about what this menu item
     * will select. Examples could be "Genes" or "Transcripts".
     *
     * @return The text on the menu item.
     */
    public static String getCopyToClipBoardCaption(String itemsCaption) {
        return "Copy " + itemsCaption + " to Clipboard";
    }

    /**
     * Selects the rows in a JTable based upon the bits in a BitSet. Convenience
     * method operating on JTable's
     *
     * @param table The table to select rows in
     * @param bs The BitSet were if a bit is one, we need to select the row.
     * Otherwise not. The indices of the BitSet correspond to the rows to select.
     */
    public static void selectRows(JTable table, BitSet bs) {
        // Can turn off notifications here since we de-select rows as well
        table.getSelectionModel().setValueIsAdjusting(true);

        // Clean out the current selection
        table.getSelectionModel().clearSelection();

        // Figure out the sets of rows that we need to select
        for (int i = bs.nextSetBit(0); i >= 0 && i != Integer.MAX_VALUE; i = bs.nextSetBit(i + 1)) {
            // Add the row into the selection model
            int from = i;
            // Each pass selects one run of consecutive set bits, and i jumps to the clear bit
            // ending that run. For example, bits {2,3,4,7} give the intervals 2-4 and 7-7. The
            // MAX_VALUE check in the loop keeps i + 1 from overflowing.
            i = bs.nextClearBit(i);
            // addSelectionInterval includes both ends, so i - 1 is the last set bit of the run.
            table.getSelectionModel().addSelectionInterval(from, i - 1);
        }

        // Notify after all updates have been performed 
        table.getSelectionModel().setValueIsAdjusting(false);
    }

    /**
     * Generates a group of tag selection actions that can be used in context
     * menus and similar places.
     *
     * @param view The current view. It heavily influences the captions on the menu.
     * For instance, Select Genes In Other Views makes sense at the gene level, but not
     * so much if you view the data at the transcript level.
     * @param stringSetSupplier A supplier that tells us when you select something that we should
     * tell other views.
     * @param source The source of the selection. It will be attached to the tag
     * selection change event so that wiring components together can be done more easily.
     *
     * @return The Action group for this source object.
     */
    public static ActionGroup getTagSelectionActionGroup(ExpressionView.View view,
            Supplier<Set<String>> stringSetSupplier,
            Object source) {
        // The adapter always reports having names, so actions built from a plain supplier stay
        // enabled even when the supplier yields an empty set.
        return getTagSelectionActionGroup(view, new StringSetSupplerAsTagNameSupplier(stringSetSupplier), source);
    }

    /**
     * Generates a group of tag selection actions that can be used in context
     * menus and similar places.
     *
     * @param view The current view. It heavily influences the captions on the menu.
     * For instance, Select Genes In Other Views makes sense at the gene level, but not
     * so much if you view the data at the transcript level.
     * @param tagNameSupplier A supplier that tells us when you select something that we should
     * tell other views.
     * @param source The source of the selection. It will be attached to the tag
     * selection change event so that wiring components together can be done more easily.
     *
     * @return The Action group for this source object.
     */
    public static ActionGroup getTagSelectionActionGroup(ExpressionView.View view,
            TagNameSupplier tagNameSupplier,
            Object source) {

        // The group itself has an empty name and key; only the actions added to it carry captions.
        ActionGroup group = new ActionGroup(
            WorkbenchManager.getSharedInstance(),
            "",
            "",
            ActionGroup.AREATYPE,
            null);

        addTagSelectionActions(view, tagNameSupplier, source, group);

        return group;
    }

    /**
     * Add several actions for tag selection to an action group.
     *
     * Adds a selection action and a clipboard action to a group of actions.
     *
     * @param view The current view. It heavily influences the captions on the menu.
     * For instance, Select Genes In Other Views makes sense at the gene level, but not
     * so much if you view the data at the transcript level.
     * @param tagNameSupplier A supplier that tells us when you select something that we should
     * tell other views.
     * @param source The source of the selection. It will be attached to the tag
     * selection change event so that wiring components together can be done more easily.
     * @param target This is the target of this method. It may be an empty action group.
     * The actions are added to the ActionGroup provided in this method.
     */
    public static void addTagSelectionActions(ExpressionView.View view,
            TagNameSupplier tagNameSupplier,
            Object source,
            ActionGroup target) {
        SelectInOtherViewAction selectionAction = new SelectInOtherViewAction(view, source, tagNameSupplier);
        // Both actions are initialised with the workbench here before being added. The
        // getTagSelectionAction and getTagClipboardAction factories return uninitialised actions
        // and leave init to the caller.
        selectionAction.init(WorkbenchManager.getSharedInstance());
        // The select action prefers menu location 10 and the copy action 20, which fixes their
        // relative order in the group.
        target.addAction(selectionAction);

        CopyTagNamesToClipboardAction copyAction = new CopyTagNamesToClipboardAction(view, tagNameSupplier);
        copyAction.init(WorkbenchManager.getSharedInstance());
        target.addAction(copyAction);
    }

    /**
     * Generates a DefaultClcAction that will talk with a broker to notify other 
     * components of any changes to the tag selection.
     *
     * @param view The current view. It heavily influences the captions on the menu.
     * For instance, Select Genes In Other Views makes sense at the gene level, but not
     * so much if you view the data at the transcript level.
     * @param tagNameSupplier A supplier that tells us when you select something that we should
     * tell other views.
     * @param source The source of the selection. It will be attached to the tag
     * selection change event so that wiring components together can be done more easily.
     *
     * @return A tag selection action.
     */
    public static DefaultClcAction getTagSelectionAction(ExpressionView.View view,
            Object source,
            TagNameSupplier tagNameSupplier) {
        return new SelectInOtherViewAction(view, source, tagNameSupplier);
    }

    /**
     * Generates a DefaultClcAction that will talk with a broker to notify other components 
     * of any changes to the tag selection.
     *
     * @param view The current view. It heavily influences the captions on the menu.
     * For instance, Select Genes In Other Views makes sense at the gene level, but not
     * so much if you view the data at the transcript level.
     * @param stringSetSupplier A supplier that tells us when you select something that we should
     * tell other views.
     * @param source The source of the selection. It will be attached to the tag
     * selection change event so that wiring components together can be done more easily.
     *
     * @return A tag selection action.
     */
    public static DefaultClcAction getTagSelectionAction(ExpressionView.View view,
            Object source,
            Supplier<Set<String>> stringSetSupplier) {
        // Wrapping in the adapter means this action never disables itself for an empty selection.
        return getTagSelectionAction(view, source, new StringSetSupplerAsTagNameSupplier(stringSetSupplier));
    }

    /**
     * Generates a DefaultClcAction for a named tag selection.
     *
     * @param name The name of the action
     * @param source The source of the selection. It will be attached to the tag
     * selection change event so that wiring components together can be done more easily.
     * @param tagNameSupplier A supplier that tells us when you select something that we should
     * tell other views.
     * @return A tag selection action.
     */
    public static DefaultClcAction getTagSelectionAction(String name,
            Object source,
            TagNameSupplier tagNameSupplier) {
        // The name is shown exactly as given, with no view-based caption.
        return new SelectInOtherViewAction(name, source, tagNameSupplier);
    }

    /**
     * Generates a DefaultClcAction that will copy the (probably gene) names of
     * the tags to the clipboard.
     *
     * @param view The current view. It heavily influences the captions on the menu.
     * For instance, Copy "Gene Names" to Clipboard makes sense at the gene level, but not
     * so much if you view the data at the transcript level.
     * @param tagNameSupplier A supplier of the tag names to copy.
     *
     * @return A clipboard action.
     */
    public static DefaultClcAction getTagClipboardAction(ExpressionView.View view,
            TagNameSupplier tagNameSupplier) {
        return new CopyTagNamesToClipboardAction(view, tagNameSupplier);
    }

    /**
     * Generates a DefaultClcAction that will copy the (probably gene) names of
     * the tags to the clipboard.
     *
     * @param view The current view. It heavily influences the captions on the menu.
     * For instance, Copy "Gene Names" to Clipboard makes sense at the gene level, but not
     * so much if you view the data at the transcript level.
     * @param stringSetSupplier A supplier of the tag names to copy.
     *
     * @return A clipboard action.
     */
    public static DefaultClcAction getTagClipboardAction(ExpressionView.View view,
            Supplier<Set<String>> stringSetSupplier) {
        // Wrapping in the adapter means this action never disables itself for an empty selection.
        return getTagClipboardAction(view, new StringSetSupplerAsTagNameSupplier(stringSetSupplier));
    }

    /**
     * Generates a DefaultClcAction that will copy the (probably gene) names of
     * the tags to the clipboard.
     *
     * @param name The name of the action
     * @param tagNameSupplier A supplier of the tag names to copy.
     * @return A clipboard action.
     */
    public static DefaultClcAction getTagClipboardAction(String name,
            TagNameSupplier tagNameSupplier) {
        return new CopyTagNamesToClipboardAction(name, tagNameSupplier);
    }

    /**
     * An action that will notify anyone that is listening about tag changes
     */
    private static final class SelectInOtherViewAction extends DefaultClcAction {

        private static final long serialVersionUID = 1L;

        /** Name for this action. */
        private final String name;

        /** We hold on to the source to tell to the broker */
        private final Object source;

        /** Supplies the tag names to publish */
        private final TagNameSupplier tagNameSupplier;

        /**
         * Instantiates a new SelectInOtherViewAction with a view and a source
         *
         * @param view The view that we are at. This information influences
         * the name of this action as it will be displayed to the user.
         * @param source The source attached to the published event
         * @param tagNameSupplier Supplies the tag names to publish
         */
        private SelectInOtherViewAction(final ExpressionView.View view,
                final Object source,
                final TagNameSupplier tagNameSupplier) {
            // A null or unlisted view falls back to the generic "Names" caption.
            this(determineViewName(view), source, tagNameSupplier);
        }

        /**
         * Instantiates a new SelectInOtherViewAction with a name and a source
         *
         * @param name A nice name to show to the user
         * @param source The source attached to the published event
         * @param tagNameSupplier Supplies the tag names to publish
         */
        private SelectInOtherViewAction(final String name,
                final Object source,
                final TagNameSupplier tagNameSupplier) {
            this.name = name;
            this.source = source;
            this.tagNameSupplier = tagNameSupplier;
        }

        /**
         * Determine the name that should be used for the action
         *
         * @param view The view we are currently working at
         * @return A label that fits the view
         */
        private static String determineViewName(final ExpressionView.View view) {
            // This check must come before the switch, because switching on a null enum throws
            // NullPointerException.
            if (view == null) {
                return SELECT_NAMES_IN_OTHER_VIEWS;
            }

            switch (view) {
                case GENE_LEVEL:
                    return SELECT_GENES_IN_OTHER_VIEWS;
                case TRANCRIPT_LEVEL:
                    return SELECT_TRANSCRIPTS_IN_OTHER_VIEWS;
                default:
                    return SELECT_NAMES_IN_OTHER_VIEWS;
            }
        }

        /**
         * Preferred location
         */
        @Override
        public int getPreferredMenuLocation() {
            // This stays below the copy action's 20 so the two keep their relative order.
            return 10;
        }

        /**
         * No translation stuff
         */
        @Override
        public String getClassKey() {
            // The key is fixed regardless of the caption, so every caption variant of this action
            // shares one key.
            return "SelectInOtherViewButtonAction";
        }

        /**
         * Returns the name of the action
         */
        @Override
        public String getName() {
            return name;
        }

        /**
         * Here the work is actually done.
         */
        protected void execute(ActionEvent e) throws Exception {
            // Disable execution while doing work. 
            setEnabled(false);

            // Disabling first blocks a second run while this one works. Re-enabling is posted from
            // finally, so it happens even if the supplier or a listener throws, and only after
            // events already queued are handled.
            try {
                // Collect the tag names as a set
                Collection<String> tagNames = tagNameSupplier.getTagNames();
                // A Set from the supplier is used as is. Any other collection is copied into
                // insertion order, which drops duplicate names. The event copies the set again
                // regardless.
                Set<String> tagNamesSet
                        = tagNames instanceof Set<?>
                        ? (Set<String>) (tagNames)
                        : new LinkedHashSet<>(tagNames);

                // Publish the event 
                TagSelectionChangedEvent tsce = new TagSelectionChangedEvent(source, tagNamesSet);
                // Listeners run synchronously here and on this thread, which the broker asserts is
                // the dispatch thread.
                TagSelectionBroker.getInstance().fireTagSelectionChangedEvent(tsce);
            } finally {
                // Enable again after execution (Yes in a finally)
                SwingUtilities.invokeLater(() -> setEnabled(true));
            }
        }

        /**
         * Do we have anything to select? If no, then don't enable this action. It
         * helps the user understand what is going on.
         */
        @Override
        public boolean isEnabled() {
            // This is re-evaluated on every query, so it calls getTagNames() each time and greys
            // the action out whenever there are no names.
            return super.isEnabled() && this.tagNameSupplier.hasTagNames();
        }

    }

    /**
     * Copy the feature names of the provided tags.
     */
    private static final class CopyTagNamesToClipboardAction extends DefaultClcAction {

        private static final long serialVersionUID = 1L;

        /** Supplies the tag names to copy */
        private final TagNameSupplier tagNameSupplier;

        /** The current name of the action */
        private final String name;

        /**
         * Instantiates a new CopyTagNamesToClipboardAction
         *
         * @param view The current view. This influences the name on the tooltip
         * @param tagNameSupplier Supplies the tags that we want to copy to the clipboard
         */
        private CopyTagNamesToClipboardAction(final ExpressionView.View view,
                final TagNameSupplier tagNameSupplier) {
            this(determineNameFromView(view), tagNameSupplier);
        }

        /**
         * Instantiates a new CopyTagNamesToClipboardAction
         *
         * @param name The name of this action. Same as tooltip.
         * @param tagNameSupplier Supplies the tags that we want to copy to the clipboard
         */
        private CopyTagNamesToClipboardAction(final String name,
                final TagNameSupplier tagNameSupplier) {
            // isEnabled and execute dereference the supplier without checking it, so it must not
            // be null.
            assert tagNameSupplier != null;

            this.name = name;
            this.tagNameSupplier = tagNameSupplier;
        }

        /**
         * No translation stuff
         */
        @Override
        public String getClassKey() {
            // The key is fixed regardless of the caption, so every caption variant of this action
            // shares one key.
            return "CopyGeneNamestoClipboardAction";
        }

        /**
         * Preferred location
         */
        @Override
        public int getPreferredMenuLocation() {
            // This stays above the select action's 10 so the two keep their relative order.
            return 20;
        }

        /**
         * Give the name of the action depending on the view level.
         */
        private static String determineNameFromView(final ExpressionView.View view) {
            // This check must come before the switch, because switching on a null enum throws
            // NullPointerException.
            if (view == null) {
                return COPY_NAMES_TO_CLIPBOARD;
            }

            switch (view) {
                case GENE_LEVEL:
                    return COPY_GENES_TO_CLIPBOARD;
                case TRANCRIPT_LEVEL:
                    return COPY_TRANSCRIPTS_TO_CLIPBOARD;
                default:
                    return COPY_NAMES_TO_CLIPBOARD;
            }
        }

        /**
         * Returns the name that is to be displayed to the users.
         */
        @Override
        public String getName() {
            return name;
        }

        /**
         * And here goes the actual work being done.
         */
        protected void execute(ActionEvent e) throws Exception {
            // Do not allow execution while doing work. 
            setEnabled(false);

            try {
                // The supplier's collection is passed on unchanged, keeping its order and any
                // duplicates.
                ClipboardTools.copyToClipboard(this.tagNameSupplier.getTagNames());

            } finally {

                // Re-enable after work has been done.
                SwingUtilities.invokeLater(() -> setEnabled(true));

            }
        }

        /**
         * Determines if this action can be invoked (Because of selections) 
         */
        @Override
        public boolean isEnabled() {
            // This is re-evaluated on every query, so it calls getTagNames() each time and greys
            // the action out whenever there are no names.
            return super.isEnabled() && this.tagNameSupplier.hasTagNames();
        }

    }

    /**
     * This adapter lets a Supplier<Set<String>> stand in wherever a TagNameSupplier is required.
     */
    private static class StringSetSupplerAsTagNameSupplier implements TagNameSupplier {

        private final Supplier<Set<String>> supplier;

        public StringSetSupplerAsTagNameSupplier(final Supplier<Set<String>> supplier) {
            this.supplier = supplier;
        }

        @Override
        public boolean hasTagNames() {
            // This always returns true, so isEnabled never calls the supplier. An empty set is
            // then still published or copied when the action runs.
            return true;

        }

        @Override
        public Collection<String> getTagNames() {

            // The supplier is called again on each use and must not return null, because both
            // actions use the result without checking it.
            return this.supplier.get();

        }

    }
}
