/*
 * Shows a PrimerTupleList as a table. Each row is one tuple from list.tuples and each column is
 * one property from list.getProperty, so values, headers, tooltips and column classes all come
 * from that lookup. A right-click menu is built from the first selected row's tuple. Its actions
 * export primers as new DNA sequences, one per primer or one fragment from the forward to the
 * reverse primer, to save or open them. Another action writes primer features back onto the
 * template sequence or alignment. getDefaultColumns chooses visible columns by name prefix,
 * relying on the order of tuple properties, then pair properties, then the remaining properties.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.primer;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSequenceIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.editors.framework.RowHeightMode;
import com.zalvevio.api.free.gui.SaveAsPanel;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Stores no row data itself: every call reads list.tuples and list.getProperty again rather than
 * caching rows or column metadata.
 */
public class PrimerTableModel extends RepaintableTableModel {
    private static final long serialVersionUID = -7358855085474452431L;

    /**
     * Source of all rows and columns; assigned once by the constructor and shared with the inner
     * action classes through PrimerTableModel.this.
     */
    private final PrimerTupleList list;

    public PrimerTableModel(PrimerTupleList list) {
        this.list = list;
    }

    @Override
    public int getRowCount() {
        // Row index i maps directly to list.tuples.get(i); getValueAt and getCellActionGroup both
        // rely on that mapping.
        return list.tuples.size();
    }

    @Override
    public int getColumnCount() {
        // Columns span tuple properties, then pair properties, then the rest, up to
        // totalNumProperties; getDefaultColumns indexes them in the same order.
        return list.totalNumProperties;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The column picks a property object, which extracts its own value from the tuple chosen
        // by the row.
        return list.getProperty(columnIndex).getValue(list.tuples.get(rowIndex));
    }

    @Override
    public String getColumnName(int columnIndex) {
        return list.getProperty(columnIndex).getName();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {

        // use the class of the first row's value, Object if there is none
        Object obj = getValueAt(0, columnIndex);
        // A null first value makes the column Object, and getRowHeightMode then counts it as a
        // variable-height column.
        if (obj == null) {
            return Object.class;
        } else {
            return obj.getClass();
        }
    }

    @Override
    public String getDescription(int row, int column) {

        // The row is ignored, so every cell in a column shares the property's tooltip text.
        return list.getProperty(column).getToolTipText();
    }

    @Override
    public String getHeaderText() {

        // With a list type T and a list name N, the header reads: T primers for "N".
        return list.type + " primers for \"" + list.getName() + "\"";
    }

    @Override
    public RowHeightMode getRowHeightMode() {

        // collect columns that need a variable row height
        List<Integer> table = new ArrayList<Integer>();
        // Columns whose class is not String, Integer or Double are collected, including those
        // reported as Object. For example, classes String, Double, Object, Integer give [2].
        for (int i = 0; i < getColumnCount(); i++) {

            // check class
            Class c = getColumnClass(i);
            if (!String.class.isAssignableFrom(c) && !Integer.class.isAssignableFrom(c) && !Double.class.isAssignableFrom(c)) {

                table.add(i);
            }
        }

        //copy to array
        int[] rowHeightColumns = new int[table.size()];
        // Copies the boxed list into the primitive int[] that RowHeightMode.createVariable takes.
        int i = 0;
        for (Integer n : table) {
            rowHeightColumns[i++] = n;
        }
        return RowHeightMode.createVariable(rowHeightColumns);
    }

    /**
     * Every action built in getCellActionGroup is initialised with this shared manager.
     */
    private WorkbenchManager getManager() {
        return WorkbenchManager.getSharedInstance();
    }

    @Override
    public ActionGroup getCellActionGroup(int row, int column, final int[] rows, JTable table, MouseEvent origEvent) {

        // check for empty selection
        if (rows.length == 0) {

            // With no selected rows there is no context menu; null means no actions are offered.
            return null;
        }

        // get first
        int firstRow = rows[0];
        // Only the first selected row is used; the tuples of other selected rows are ignored by
        // all the actions built below.
        if (firstRow == -1) {

            return null;
        }
        PrimerTuple tuple = list.tuples.get(firstRow);
        // The tuple's first primer alone decides position validity and whether the tuple is
        // treated as an alignment tuple.
        Primer first = tuple.get(0);

        // no valid position
        if (first.getStartPosition() < 0) {

            // A negative start means the primer has no usable location, so no actions are offered.
            return null;
        }

        // alignment?
        boolean alignmentPrimer = false;
        // The flag is used only to disable the two fragment actions below.
        if (first instanceof AlignmentPrimer) {

            alignmentPrimer = true;
        }

        // create actions
        ActionGroup wrapperGroup = new ActionGroup(getManager(), "", "", ActionGroup.AREATYPE, null);
        ActionGroup actionGroup = new ActionGroup(getManager(), "", "", ActionGroup.AREATYPE, null);
        // The save and open primer actions receive the tuple's whole primer list, so each primer
        // becomes its own sequence.
        ClcAction exportAndSave = new ExportAndSaveAction(tuple.getPrimers());
        exportAndSave.init(getManager());
        actionGroup.addAction(exportAndSave);
        ClcAction exportAndas = new ExportAndOpenAction(tuple.getPrimers());
        exportAndas.init(getManager());
        actionGroup.addAction(exportAndas);

        // open fragment
        ClcAction action = new ExportAndOpenFragmentAction(tuple);
        // The fragment constructor has already set enablement from the pair count. This check can
        // only turn the action off, and it adds a tooltip explaining why.
        if (alignmentPrimer) {

            action.setEnabled(false);
            action.putValue(action.SHORT_DESCRIPTION, "Not available for alignment primers");
        }
        // Enablement and tooltip are set before init and before the action is added to the group.
        action.init(getManager());
        actionGroup.addAction(action);

        // save fragment
        action = new ExportAndSaveFragmentAction(tuple);
        if (alignmentPrimer) {

            action.setEnabled(false);
            action.putValue(action.SHORT_DESCRIPTION, "Not available for alignment primers");
        }
        action.init(getManager());
        actionGroup.addAction(action);
        ClcAction markPrimers = new MarkTupleAction(tuple);
        markPrimers.init(getManager());
        actionGroup.addAction(markPrimers);

        // add group
        wrapperGroup.addActionGroup(actionGroup);
        // Returns the wrapper holding exactly one nested group of five actions.
        return wrapperGroup;
    }

    /**
     * Builds an export name from the primer's name and positions. The start is shown plus one
     * while the end is printed unchanged, so start 9 and end 29 give (10, 29).
     */
    private String getPrimerSaveName(Primer oldOl) {

        // determine if it's aligned or not
        NucleotideSequence template = null;

        String oldName;
        // Alignment primers take the alignment's name and leave template null, so they always get
        // the "Primer ..." form below.
        if (oldOl instanceof AlignmentPrimer) {

            oldName = ((AlignmentPrimer) oldOl).getTemplateAlignment().getName();
        } else {

            template = oldOl.getTemplate();
            oldName = oldOl.getName();
        }

        // if deleted template - old name + position
        if (template == null) {

            // Used both when the template sequence is gone and for every alignment primer, e.g.
            // "Primer X (10, 29)".
            return "Primer " + oldName + " (" + (oldOl.getStartPosition() + 1) + ", " + oldOl.getEndPostition() + ")";
        }

        // create name with position
        String name = template.getName() + " " + oldName + " (" + (oldOl.getStartPosition() + 1) + ", " + oldOl.getEndPostition() + ")";
        // With a template this gives "<template name> <primer name> (start+1, end)".
        return name;
    }

    /**
     * Extracts the template stretch from the forward primer's start to the reverse primer's end,
     * e.g. Region(100, 320) for forward 100..120 and reverse 300..320. It then annotates the
     * primers (and the probe) as features and gives it one history entry.
     */
    private NucleotideSequence createPrimerSequence(PrimerTuple tuple, ApplicationContext applicationContext) {

        // These stay null unless a matching primer is found. The last matching primer of a kind
        // wins if a tuple holds several.
        Primer fwd = null;
        Primer rev = null;
        Primer probe = null;
        // Standard and TaqMan tuples use the plain primers; TaqMan also supplies the probe.
        if (list.getPrimerTupleType().equals(PrimerTupleList.STANDARD) || list.getPrimerTupleType().equals(PrimerTupleList.TAQMAN)) {

            // get fwd and rev
            List<Primer> primers = tuple.getPrimers();
            for (Primer p : primers) {

                if (p.getType().equals(Primer.TYPE_PRIMER)) {

                    if (p.isForward()) {

                        fwd = p;
                    } else {

                        // rev  
                        rev = p;
                    }
                } else if (p.getType().equals(Primer.TYPE_TAQMAN)) {

                    probe = p;
                }
            }
        } else if (list.getPrimerTupleType().equals(PrimerTupleList.NESTED)) {

            // For nested tuples only the inner primers are taken, so the fragment spans the inner
            // product.
            List<Primer> primers = tuple.getPrimers();
            for (Primer p : primers) {

                if (p.getType().equals(Primer.TYPE_INNER)) {

                    if (p.isForward()) {

                        fwd = p;
                    } else {

                        rev = p;
                    }
                }
            }
        } else {

            // Any other tuple type produces no fragment.
            return null;
        }

        // get region
        Region r = new Region(fwd.getStartPosition(), rev.getEndPostition());

        // extract sequence
        NucleotideSequence ol =
                (NucleotideSequence) fwd.getTemplate().getSubsequence(r);


        // Features and history are written inside a no-undo block, closed only after the history
        // entry is added.
        ol.startNoUndoBlock();

        // add features - forward
        Region regionFwd = new Region(0, fwd.getEndPostition() - fwd.getStartPosition());
        Feature fwdFeature = new Feature("Primer", regionFwd);
        fwdFeature.setType(FeatureTypes.PRIMER);
        fwdFeature.addAnnotation("note", "GC: " + list.df.format(fwd.getGcContent()));
        fwdFeature.addAnnotation("note", "Melting temperature: " + list.df.format(fwd.getMeltTemp()));
        fwdFeature.addAnnotation("note", "Self annealing: " + fwd.getSelfAnneal());
        fwdFeature.addAnnotation("note", "Self end annealing: " + fwd.getSelfEndAnneal());
        ol.addFeature(fwdFeature);

        // rev
        Region regionRev =
                new Region(ol.getLength() - (rev.getEndPostition() - rev.getStartPosition()), ol.getLength(), Region.STRAND_MINUS);
        // The reverse feature sits at the fragment's tail on the minus strand, e.g. length 220 and
        // reverse 300..320 give Region(200, 220).
        Feature revFeature = new Feature("Primer", regionRev);
        revFeature.setType(FeatureTypes.PRIMER);
        revFeature.addAnnotation("note", "GC: " + list.df.format(rev.getGcContent()));
        revFeature.addAnnotation("note", "Melting temperature: " + list.df.format(rev.getMeltTemp()));
        revFeature.addAnnotation("note", "Self annealing: " + rev.getSelfAnneal());
        revFeature.addAnnotation("note", "Self end annealing: " + rev.getSelfEndAnneal());
        ol.addFeature(revFeature);

        // probe feature
        if (list.getPrimerTupleType().equals(PrimerTupleList.TAQMAN)) {
            // The probe's offset is measured from the fragment start, e.g. probe 150..175 with
            // forward start 100 gives Region(50, 75). Its strand follows the probe's direction.
            int offset = probe.getStartPosition() - fwd.getStartPosition();
            Region probeRegion =
                    new Region(offset, offset + probe.getEndPostition() - probe.getStartPosition(), probe.isForward() ? Region.STRAND_PLUS : Region.STRAND_MINUS);
            Feature probeFeature = new Feature("Probe", probeRegion);
            probeFeature.setType(FeatureTypes.PROBE);
            probeFeature.addAnnotation("note", "GC: " + list.df.format(probe.getGcContent()));
            probeFeature.addAnnotation("note", "Melting temperature: " + list.df.format(probe.getMeltTemp()));
            probeFeature.addAnnotation("note", "Self annealing: " + probe.getSelfAnneal());
            probeFeature.addAnnotation("note", "Self end annealing: " + probe.getSelfEndAnneal());
            ol.addFeature(probeFeature);
        }

        // clear history
        ol.clearHistory();

        // add to history
        HistoryEntry hist = new HistoryEntry("Exported from primer analysis", applicationContext);
        // Records the fragment's template coordinates unshifted and links the template object to
        // the entry.
        hist.addParameterEntry("Region in template sequence", fwd.getStartPosition() + ", " + rev.getEndPostition());
        hist.addReferredObject(fwd.getTemplate());
        ol.addHistory(hist);

        // Closes the block opened before the features were added, after the history has been
        // replaced.
        ol.endNoUndoBlock();



        return ol;
    }

    /**
     * Makes a standalone DNA sequence from the primer's bases, named by getPrimerSaveName, with
     * one feature covering the whole sequence.
     */
    private NucleotideSequence createPrimerSequence(Primer oldPrimer) {

        // create a new sequence holding the primer and its feature
        NucleotideSequence newPrimer =
                (NucleotideSequence) FactoryManager.getInstance().getSequenceFactory().createSequence(getPrimerSaveName(oldPrimer), oldPrimer.getSeqString(), AlphabetTools.DNATYPE);

        // The feature and history changes below are written inside this no-undo block.
        newPrimer.startNoUndoBlock();

        // add features
        Region region = new Region(0, newPrimer.getLength());
        // Region(0, length) makes the feature cover every base of the new primer sequence.
        Feature f = new Feature("Primer", region);
        f.setType(FeatureTypes.PRIMER);
        // The padding spaces line up the four note values in a column.
        f.addAnnotation("note", "GC:                  " + list.df.format(oldPrimer.getGcContent()));
        f.addAnnotation("note", "Melting temperature: " + list.df.format(oldPrimer.getMeltTemp()));
        f.addAnnotation("note", "Self annealing:      " + oldPrimer.getSelfAnneal());
        f.addAnnotation("note", "Self end annealing:  " + oldPrimer.getSelfEndAnneal());
        newPrimer.addFeature(f);

        // clear history
        newPrimer.clearHistory();

        // create history entry describing where the primer is from
        HistoryEntry hist = list.getHistory().getConstructEntry().createEntryWithNewDescription("Exported from primer analysis");
        // Derives the entry from the list's construct history with a new description. An empty
        // parameter entry is added before the positions.
        hist.addParameterEntry("");
        // Positions are stored as raw values, unlike the save name, which adds one to the start.
        hist.addParameterEntry("Oligo start position", Integer.toString(oldPrimer.getStartPosition()));
        hist.addParameterEntry("Oligo end position", Integer.toString(oldPrimer.getEndPostition()));
        newPrimer.addHistory(hist);


        newPrimer.endNoUndoBlock();

        return newPrimer;
    }
    /**
     * Lazily built on the first getDefaultColumns call and then returned as the same array each
     * time.
     */
    private boolean[] defaultColumns = null;

    @Override
    public boolean[] getDefaultColumns() {

        if (defaultColumns == null) {

            // All columns start hidden, then the first tupleProperties.size() columns (the tuple
            // properties) are always shown.
            defaultColumns = new boolean[list.totalNumProperties];
            Arrays.fill(defaultColumns, false);

            for (int i = 0; i < list.tupleProperties.size(); i++) {

                defaultColumns[i] = true;
            }

            if (list.type.equals(PrimerTupleList.STANDARD)) {

                // add for pairs
                for (int i = list.tupleProperties.size(); i < list.tupleProperties.size() + list.pairProperties.size(); i++) {

                    // Pair columns run from t to t+p. For standard lists only the "Pair annealing
                    // align" ones are shown, e.g. with t=2 and p=3 columns 2 to 4 are checked.
                    if (list.getProperty(i).getName().startsWith("Pair annealing align")) {

                        defaultColumns[i] = true;
                    }
                }

                // add melting
                for (int i = list.tupleProperties.size() + list.pairProperties.size(); i < list.totalNumProperties; i++) {

                    // The remaining columns run from t+p to the total. Melting-temperature
                    // columns, including averages, are shown.
                    if (list.getProperty(i).getName().startsWith("Melt. temp.") || list.getProperty(i).getName().startsWith("Avg Melt. temp.")) {

                        defaultColumns[i] = true;
                    } else if (list.tupleSize == 1 && list.getProperty(i).getName().startsWith("Secondary structure")
                    && !list.getProperty(i).getName().startsWith("Secondary structure score")) {

                        // Secondary-structure columns are shown only when tupleSize is 1. The
                        // score column is excluded even though it shares the prefix.
                        defaultColumns[i] = true;
                    }
                }
            } else if (list.type.equals(PrimerTupleList.NESTED) || list.type.equals(PrimerTupleList.TAQMAN)) {

                // Nested and TaqMan lists add only melting-temperature columns from the remaining
                // range.
                for (int i = list.tupleProperties.size() + list.pairProperties.size(); i < list.totalNumProperties; i++) {

                    if (list.getProperty(i).getName().startsWith("Melt. temp.") || list.getProperty(i).getName().startsWith("Avg Melt. temp.")) {

                        defaultColumns[i] = true;
                    }
                }
            } else if (list.type.equals(PrimerTupleList.SEQUENCING)) {

                for (int i = list.tupleProperties.size() + list.pairProperties.size(); i < list.totalNumProperties; i++) {

                    // Sequencing lists match only the "Melt. temp." prefix, so "Avg Melt. temp."
                    // columns stay hidden here.
                    if (list.getProperty(i).getName().startsWith("Melt. temp.")) {

                        defaultColumns[i] = true;
                    } else if (list.getProperty(i).getName().startsWith(PrimerTupleList.REGION)) {

                        // Region columns are shown only for sequencing lists.
                        defaultColumns[i] = true;
                    } else if (list.tupleSize == 1 && list.getProperty(i).getName().startsWith("Secondary structure")
                    && !list.getProperty(i).getName().startsWith("Secondary structure score")) {

                        defaultColumns[i] = true;
                    }
                }
            }

            // add sequence
            for (int i = list.tupleProperties.size() + list.pairProperties.size(); i < list.totalNumProperties; i++) {

                // "Sequence" columns are shown for every list type, including types none of the
                // branches above match.
                if (list.getProperty(i).getName().startsWith("Sequence")) {

                    defaultColumns[i] = true;
                }
            }
        }
        return defaultColumns;
    }

    /**
     * Menu action that saves one new sequence per primer through a single save dialog.
     */
    private class ExportAndSaveAction extends DefaultClcAction {
        private static final long serialVersionUID = 5515528094209416542L;

        private List<Primer> l = null;
        private String name = null;

        public ExportAndSaveAction(List<Primer> l) {

            this.l = l;

            // calc name
            StringBuffer b = new StringBuffer();
            // Two spaces follow the label. Primers F1 and R1 give "Save Primer(s)  F1, R1".
            b.append("Save Primer(s)  ");

            for (Iterator<Primer> it = l.iterator(); it.hasNext();) {

                Primer pr = it.next();
                b.append(pr.getName());

                // The separator is written only between names, never after the last one.
                if (it.hasNext()) {

                    b.append(", ");
                }
            }

            // The name is computed once here, so getName keeps returning the same text.
            name = b.toString();
        }

        @Override
        public void init(WorkbenchManager manager) {
            super.init(manager);
        }

        public double getVersion() {
            return 1.0;
        }

        public String getClassKey() {
            return "exportAndSaveAction";
        }

        public String getName() {
            return name;
        }

        @Override
        public int getPreferredMenuLocation() {
            // Menu location 80; the matching open action uses 70.
            return 80;
        }

        protected void execute(ActionEvent actionEvent) {

            // create sequences
            List<Sequence> seqs = new ArrayList<Sequence>();
            for (Primer pr : l) {

                // Each primer becomes its own sequence, built by the outer model.
                NucleotideSequence ol = PrimerTableModel.this.createPrimerSequence(pr);
                seqs.add(ol);
            }

            // throw save dialog
            SaveAsPanel.doSave(manager.getCurrentMainFrame(), seqs.toArray(new ClcObject[0]), manager, null);
        }
    }

    /**
     * Menu action that opens one new sequence per primer, each in its own editor.
     */
    private class ExportAndOpenAction extends DefaultClcAction {
        private static final long serialVersionUID = 4873321197865188614L;

        private List<Primer> l = null;
        private String name = null;

        public ExportAndOpenAction(List<Primer> l) {

            this.l = l;

            // calc name
            StringBuffer b = new StringBuffer();
            // Same naming scheme as the save action, with the label "Open Primer(s)  ".
            b.append("Open Primer(s)  ");

            for (Iterator<Primer> it = l.iterator(); it.hasNext();) {

                Primer pr = it.next();
                b.append(pr.getName());

                if (it.hasNext()) {

                    b.append(", ");
                }
            }

            name = b.toString();
        }

        @Override
        public void init(WorkbenchManager manager) {
            super.init(manager);
        }

        public double getVersion() {
            return 1.0;
        }

        public String getClassKey() {
            return "ExportAndOpenAction";
        }

        public String getName() {
            return name;
        }

        @Override
        public int getPreferredMenuLocation() {
            // Menu location 70.
            return 70;
        }

        protected void execute(ActionEvent actionEvent) {

            // create sequences
            for (Primer pr : l) {

                // A fresh sequence is created and opened for each primer in turn, so n primers
                // give n edit calls.
                final NucleotideSequence seq = PrimerTableModel.this.createPrimerSequence(pr);
                final Editor sde = manager.getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[]{seq});
                // Only sequence-type editors get primer features switched on; other editors are
                // left as they open.
                if (sde instanceof SequenceTypeEditor) {

                    // The feature settings are deferred with invokeLater, so they run on the Swing
                    // event thread after events already queued.
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            // sets the feature types true !!
                            ((SequenceTypeEditor) sde).getFeatureLayoutModel().setShowFeatures(true);
                            ((SequenceTypeEditor) sde).getFeatureShowModel().setShouldShow(FeatureTypes.PRIMER, true);
                        }
                    });
                }
            }
        }
    }

    /**
     * Menu action that saves the tuple's PCR fragment through the save dialog.
     */
    private class ExportAndSaveFragmentAction extends DefaultClcAction {
        private static final long serialVersionUID = 579869347904362552L;

        private PrimerTuple tuple = null;

        public ExportAndSaveFragmentAction(PrimerTuple tuple) {

            this.tuple = tuple;

            // Enabled only when the tuple has at least one pair; getCellActionGroup may still
            // disable it afterwards for alignment primers.
            if (tuple.getNumPairs() > 0) {
                setEnabled(true);
            } else {
                setEnabled(false);
            }
        }

        @Override
        public void init(WorkbenchManager manager) {
            super.init(manager);
        }

        public double getVersion() {
            return 1.0;
        }

        public String getClassKey() {
            return "ExportAndSaveFragmentAction";
        }

        public String getName() {
            return "Save Fragment";
        }

        @Override
        public int getPreferredMenuLocation() {
            return 100;
        }

        /**
         * Only the first primer's template is checked; a missing template stops execution before
         * any fragment is built.
         */
        protected void execute(ActionEvent actionEvent) {

            // if deleted display dialog
            Primer p = tuple.get(0);
            if (p.getTemplate() == null) {

                // Reports the missing sequence and returns without building the fragment.
                ClcMessages.showInformation(manager.getCurrentMainFrame(), "The sequence from which these primers were derived has been deleted. Fragment can not be extracted!", "Missing sequence");
                return;
            }


            // create sequence
            NucleotideSequence ol = PrimerTableModel.this.createPrimerSequence(tuple, manager);

            // save
            SaveAsPanel.doSave(manager.getCurrentMainFrame(), ol, manager, null);
        }
    }

    /**
     * Menu action that opens the tuple's PCR fragment in an editor.
     */
    private class ExportAndOpenFragmentAction extends DefaultClcAction {
        private static final long serialVersionUID = -4795221702759176408L;

        private PrimerTuple tuple = null;

        public ExportAndOpenFragmentAction(PrimerTuple tuple) {

            this.tuple = tuple;
            // Enabled only when the tuple has at least one pair, as with the save fragment action.
            if (tuple.getNumPairs() > 0) {
                setEnabled(true);
            } else {
                setEnabled(false);
            }
        }

        @Override
        public void init(WorkbenchManager manager) {
            super.init(manager);
        }

        public double getVersion() {
            return 1.0;
        }

        public String getClassKey() {
            return "ExportAndOpenFragmentAction";
        }

        public String getName() {
            return "Open Fragment";
        }

        @Override
        public int getPreferredMenuLocation() {
            return 90;
        }

        protected void execute(ActionEvent actionEvent) {

            // if deleted display dialog
            Primer p = tuple.get(0);
            // The first primer's template must still exist; otherwise the user is told and nothing
            // opens.
            if (p.getTemplate() == null) {

                ClcMessages.showInformation(manager.getCurrentMainFrame(), "The sequence from which these primers were derived has been deleted. Fragment can not be extracted!", "Missing sequence");
                return;
            }

            // create sequence
            final NucleotideSequence seq = PrimerTableModel.this.createPrimerSequence(tuple, manager);

            // open editor
            final Editor sde = manager.getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[]{seq});
            // Unlike the primer open action, this also switches on PROBE features, so a TaqMan
            // probe annotation is displayed.
            if (sde instanceof SequenceTypeEditor) {

                // sets the feature types true !!
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        ((SequenceTypeEditor) sde).getFeatureLayoutModel().setShowFeatures(true);
                        ((SequenceTypeEditor) sde).getFeatureShowModel().setShouldShow(FeatureTypes.PRIMER, true);
                        ((SequenceTypeEditor) sde).getFeatureShowModel().setShouldShow(FeatureTypes.PROBE, true);
                    }
                });
            }
        }
    }

    /**
     * Menu action that adds the tuple's primers as features on the template sequence or on the
     * alignment's sequences.
     */
    private class MarkTupleAction extends DefaultClcAction {
        private static final long serialVersionUID = -1024533569087539355L;

        private PrimerTuple tuple = null;

        public MarkTupleAction(PrimerTuple tuple) {

            this.tuple = tuple;
        }

        @Override
        public void init(WorkbenchManager manager) {
            super.init(manager);
        }

        public double getVersion() {
            return 1.0;
        }

        public String getClassKey() {
            return "MarkTupleAction";
        }

        public String getName() {
            return "Mark Primer Annotation on Sequence";
        }

        @Override
        public int getPreferredMenuLocation() {
            return 90;
        }

        protected void execute(ActionEvent actionEvent) {

            // get template
            Primer p = tuple.get(0);
            // The first primer's class decides whether the whole tuple is marked on an alignment
            // or on a plain sequence.
            if (p instanceof AlignmentPrimer) {

                Alignment align = ((AlignmentPrimer) p).getTemplateAlignment();
                // A deleted template alignment shows a message and stops before anything is
                // written.
                if (align == null) {
                    ClcMessages.showInformation(manager.getCurrentMainFrame(), "The alignment from which these primers were derived has been deleted. Annotations cannot be added!", "Missing sequence");
                    return;
                }
                // Passes the alignment indices of the sequences to annotate.
                markOnAlign(align, ((AlignmentPrimer) p).getTemplateSequences());
            } else {
                NucleotideSequence oligoSeq = p.getTemplate();

                if (oligoSeq == null) {

                    ClcMessages.showInformation(manager.getCurrentMainFrame(), "The sequence from which these primers were derived has been deleted. Annotations cannot be added!", "Missing sequence");
                    return;
                }

                // Sequence primers are marked directly in template coordinates.
                markOnSeq(oligoSeq);
            }
        }

        /**
         * Marks every primer of the tuple on each listed alignment sequence. Each sequence gets
         * its own history entry, and the alignment gets one combined entry.
         */
        private void markOnAlign(Alignment align, int[] sequences) {

            // edit in memory if not edited
            if (manager.getWorkspaceManager().getEditorsForObject(align).isEmpty()) {
                // If no editor shows the alignment, one is opened in the current workspace before
                // it is changed.
                manager.getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[]{align});
            }

            // get features
            List<Primer> ols = tuple.getPrimers();

            // write
            align.startUndoAndEventBlock("add annotation");
            // Edits run inside an undo/event block named "add annotation"; child histories are
            // suppressed, and histories are written explicitly below.
            align.startNoChildHistoriesBlock();
            HistoryEntry hist = new HistoryEntry("Marked oligo regions on sequences", manager);
            // Each index in sequences selects one alignment row.
            for (int n = 0; n < sequences.length; n++) {

                // get seq
                Sequence seq = align.getSequence(sequences[n]);

                // get features
                List<Feature> lFeatures = new ArrayList<Feature>();
                // Collects one parameter entry per primer for this sequence only.
                HistoryEntry seqHist = new HistoryEntry("Marked oligo region on sequence", manager);
                for (Primer p : ols) {

                    // create new region
                    Feature f = getFeature(p);
                    // Feature regions from getFeature are in alignment coordinates and are
                    // converted to this sequence's own coordinates below.
                    Region r = f.getRegion();
                    // The indexer is built for this row, so the same primer can land at different
                    // positions on different sequences.
                    r = RegionTools.convertFromAlignmentCoordinates(r, new AlignmentSequenceIndexer(align, sequences[n]));
                    // Replaces the feature's region with the converted one; the converted region
                    // is also what both history entries record.
                    f = f.getFeatureWithRegion(r);
                    lFeatures.add(f);

                    // history - one for feature
                    seqHist.addParameterEntry(p.getType() + " oligo marked at ", r.toString());

                    // another for sequence
                    hist.addParameterEntry(p.getType() + " oligo marked on sequence " + seq.getName() + " at ", r.toString());
                }

                // mark sequence
                seq.addFeatures(lFeatures);

                // history
                seq.addHistory(seqHist);
            }

            // One alignment-level entry lists every primer on every sequence.
            align.addHistory(hist);

            // The undo/event block is closed, then the no-child-histories block.
            align.endUndoAndEventBlock();
            align.endNoChildHistoriesBlock();
        }

        /**
         * Marks every primer of the tuple on a plain sequence; features, history and undo name are
         * passed in one addFeatures call.
         */
        private void markOnSeq(Sequence seq) {

            // edit in memory if not edited
            if (manager.getWorkspaceManager().getEditorsForObject(seq).isEmpty()) {
                // If no editor shows the sequence, one is opened before the features are added.
                manager.getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[]{seq});
            }

            // get features
            List<Primer> ols = tuple.getPrimers();

            // write
            List<Feature> lFeatures = new ArrayList<Feature>();

            // A single history entry covers all the primers added by this call.
            HistoryEntry hist = new HistoryEntry("Marked oligo region on sequence", manager);
            for (Primer p : ols) {

                // create new region
                Feature f = getFeature(p);
                // Template coordinates are used unchanged here.
                lFeatures.add(f);

                // history - same for features and sequence
                hist.addParameterEntry(p.getType() + " oligo marked at ", f.getRegion().toString());
            }

            // mark sequence
            seq.addFeatures(lFeatures, hist, "add primer annotation");
        }

        /**
         * Builds a primer feature whose strand and name follow the primer's direction, with type,
         * origin and melting-temperature notes.
         */
        private Feature getFeature(Primer ol) {

            Feature f = null;
            Region r = null;
            // Forward primers go on the plus strand as "Fwd primer"; all others go on the minus
            // strand as "Rev primer".
            if (ol.isForward()) {

                // create feature
                r = new Region(ol.getStartPosition(), ol.getEndPostition(), Region.STRAND_PLUS);
                f = new Feature("Fwd primer", r);
            } else {

                // create feature
                r = new Region(ol.getStartPosition(), ol.getEndPostition(), Region.STRAND_MINUS);
                f = new Feature("Rev primer", r);
            }
            f.setType(FeatureTypes.PRIMER);
            f.addAnnotation("note", "Oligo predicted by CLC primer designer");
            f.addAnnotation("note", "Oligo type: " + ol.getType());
            // Rounds to two decimals: 58.4567 becomes round(5845.67) = 5846, then 58.46.
            f.addAnnotation("note", "Melting temp.: " + Math.round(ol.getMeltTemp() * 100.0) / 100.0);
            return f;
        }
    }
}
