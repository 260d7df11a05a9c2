/*
 * Keeps the state of a wizard step that filters restriction enzymes and lets the user check which
 * ones to use. Each criterion setter, and each change of the list in use, calls updateEnzymes,
 * which rebuilds the offered enzymes and tells the inner table model to refresh. The table model
 * reads enzymes and checkedNames directly, so its rows always follow the latest rebuild. Check
 * marks are held by enzyme name apart from the offered rows, so a mark survives while a criterion
 * hides its enzyme. getSelectedEnzymes returns the offered enzymes whose names are checked.
 */
package com.zalvevio.plugins.actions.wizards.restrictionsites;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterDB;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterList;
import com.zalvevio.api.clc.plugins.editors.table.TableSorter;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;

/**
 * Filter step of the restriction site wizard. The enzymes offered are those of the chosen enzyme
 * list, or of the enzyme database when no existing list is used, that comply with the criteria
 * (minimum recognition sequence length, end types). Each offered enzyme has a check box; the
 * checked ones are the enzymes to search with.
 */
class RestrictionFilterStepModel extends ClcWizardStepModel {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "RestrictionFilterStepModel");

    /**
     * Column order must match the switch in getValueAt; column 0 is the check box column, so it
     * has an empty header.
     */
    private static final String[] COLUMN_NAMES = {"", "Name", "Overhang", "Methylation", "Popularity"};

    private final WorkbenchManager manager;
    /** Enzyme lists browsed for, the most recent first, as the list combo shows them. */
    private final List<SequenceCutterList> enzymeLists = new ArrayList<SequenceCutterList>();
    /**
     * Null means the enzyme database; the list is only consulted while existingListSelected is
     * true.
     */
    private SequenceCutterList enzymeList = null;
    private boolean existingListSelected = false;
    /**
     * A minimum of 0 accepts every pattern length; all three end types start enabled, so nothing
     * is filtered out at first.
     */
    private int minLength = 0;
    private boolean bluntEnds = true;
    private boolean threePrimeOverhang = true;
    private boolean fivePrimeOverhang = true;
    /**
     * Replaced on each rebuild, never changed in place; table row indexes point into this list.
     */
    private List<SequenceCutter> enzymes = new ArrayList<SequenceCutter>();
    /**
     * Names rather than objects, so marks survive rebuilds that yield new cutter objects; enzymes
     * with the same name share one mark.
     */
    private final Set<String> checkedNames = new HashSet<String>();
    private final EnzymeTableModel tableModel = new EnzymeTableModel();
    private final SortableTable enzymeTable;
    private RestrictionFilterStepView2 view = null;

    RestrictionFilterStepModel(WorkbenchManager manager) {
        this.manager = manager;
        // The table wraps tableModel; the first updateEnzymes fills the rows from the database,
        // with nothing checked.
        this.enzymeTable = new SortableTable(this, tableModel);
        updateEnzymes();
    }

    static Logger getLogger() {
        return LOGGER;
    }

    @Override
    public String getDescription() {
        return "Enzymes to be considered in calculation";
    }

    @Override
    public String getUniqueStepID() {
        return "RestrictionFilterStep";
    }

    @Override
    public ClcWizardStepView getView() {
        if (view == null) {
            view = new RestrictionFilterStepView2(this);
        }
        return view;
    }

    @Override
    public void cleanup() {
        super.cleanup();
        enzymeTable.cleanup();
    }

    public TableSorter getEnzymeTable() {
        return enzymeTable;
    }

    public String[] getEnzymeListNames() {
        // Same order as enzymeLists, so index i here is the index that setEnzymeList and
        // updateEnzymeSelection take.
        String[] names = new String[enzymeLists.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = enzymeLists.get(i).getName();
        }
        return names;
    }

    /**
     * Opens the navigator selector for a non-empty enzyme list; the confirmed list is loaded with
     * {@link #loadEnzyme(String)}.
     */
    public void browseForEnzymeList() {
        SelectedObjectDialog dialog = new SelectedObjectDialog(this, manager.getCurrentMainFrame(), "OK", "Cancel",
            manager, new CutterClassRestrictor(this, new Class[] {SequenceCutterList.class}, "Select non-empty enzyme list"));
        dialog.setModal(true);
        dialog.setSize(520, 640);
        dialog.setLocationRelativeTo(manager.getCurrentMainFrame());
        dialog.setTitle("Select new enzyme list");
        dialog.setVisible(true);
    }

    /**
     * Fetches the enzyme list with the given id, puts it first among the lists, uses it and checks
     * all its enzymes.
     */
    public void loadEnzyme(String id) throws PersistenceException, IOException {
        SequenceCutterList list = (SequenceCutterList)PersistenceModelManager.getInstance().fetch(id).getObject();
        // A fetch without an object leaves the lists, the selection and the marks unchanged.
        if (list == null) {
            return;
        }
        // Walks backwards so removals do not shift unvisited entries; drops any earlier entry with
        // the same id, e.g. loading B into [A, B, C] gives [B, A, C].
        for (int i = enzymeLists.size() - 1; i >= 0; i--) {
            if (id.equals(enzymeLists.get(i).getId())) {
                enzymeLists.remove(i);
            }
        }
        enzymeLists.add(0, list);
        // Set before setEnzymeListFile so that its rebuild uses the list instead of the database.
        existingListSelected = true;
        setEnzymeListFile(id);
        // Index 0 is the list just loaded; its enzymes replace every earlier mark.
        updateEnzymeSelection(0);
        fireModelChanged();
    }

    /**
     * Uses the enzyme list with the given id; an empty id uses the enzyme database.
     */
    public void setEnzymeListFile(String id) throws PersistenceException, IOException {
        SequenceCutterList list = null;
        if (id != null && id.length() > 0) {
            // No break, so with duplicate ids the last match wins; loadEnzyme keeps ids unique.
            for (SequenceCutterList known : enzymeLists) {
                if (id.equals(known.getId())) {
                    list = known;
                }
            }
            if (list == null) {
                // A list not browsed for is fetched but not added to enzymeLists.
                list = (SequenceCutterList)PersistenceModelManager.getInstance().fetch(id).getObject();
            }
        }
        enzymeList = list;
        updateEnzymes();
    }

    /**
     * Uses the list at the given index of {@link #getEnzymeListNames()}; -1 uses the enzyme
     * database.
     */
    public void setEnzymeList(int index) {
        try {
            // Any index out of range, -1 included, falls back to the enzyme database.
            if (index < 0 || index >= enzymeLists.size()) {
                setEnzymeListFile("");
            } else {
                setEnzymeListFile(enzymeLists.get(index).getId());
            }
        } catch (PersistenceException | IOException e) {
            // A failed fetch throws before enzymeList is assigned, so the list in use and the
            // offered enzymes stay as they were.
            LOGGER.error("", e);
        }
    }

    /**
     * Checks exactly the enzymes of the list at the given index.
     */
    public void updateEnzymeSelection(int index) {
        if (index < 0 || index >= enzymeLists.size()) {
            return;
        }
        // Names of list enzymes are checked even when the criteria currently hide them.
        checkedNames.clear();
        for (SequenceCutter cutter : enzymeLists.get(index).getCutters()) {
            checkedNames.add(cutter.getName());
        }
        tableModel.fireTableDataChanged();
    }

    public void selectAll() {
        // Adds to the existing marks, so marks on hidden enzymes stay; only offered enzymes are
        // added.
        for (SequenceCutter cutter : enzymes) {
            checkedNames.add(cutter.getName());
        }
        tableModel.fireTableDataChanged();
    }

    public void deselectAll() {
        // Clears marks on hidden enzymes too.
        checkedNames.clear();
        tableModel.fireTableDataChanged();
    }

    /**
     * The checked enzymes among those that comply with the criteria.
     */
    public SequenceCutter[] getSelectedEnzymes() {
        List<SequenceCutter> selected = new ArrayList<SequenceCutter>();
        // Result order is that of enzymes, not the order the table is sorted in.
        for (SequenceCutter cutter : enzymes) {
            if (checkedNames.contains(cutter.getName())) {
                selected.add(cutter);
            }
        }
        return selected.toArray(new SequenceCutter[selected.size()]);
    }

    public boolean isExistingListSelected() {
        return existingListSelected;
    }

    public void setExistingListSelected(boolean existingListSelected) {
        // Rebuilds only on a real change; the other setters follow the same rule.
        if (this.existingListSelected != existingListSelected) {
            this.existingListSelected = existingListSelected;
            updateEnzymes();
        }
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        if (this.minLength != minLength) {
            this.minLength = minLength;
            updateEnzymes();
        }
    }

    public boolean isBluntEnds() {
        return bluntEnds;
    }

    public void setBluntEnds(boolean bluntEnds) {
        if (this.bluntEnds != bluntEnds) {
            this.bluntEnds = bluntEnds;
            updateEnzymes();
        }
    }

    public boolean isThreePrimeOverhang() {
        return threePrimeOverhang;
    }

    public void setThreePrimeOverhang(boolean threePrimeOverhang) {
        if (this.threePrimeOverhang != threePrimeOverhang) {
            this.threePrimeOverhang = threePrimeOverhang;
            updateEnzymes();
        }
    }

    public boolean isFivePrimeOverhang() {
        return fivePrimeOverhang;
    }

    public void setFivePrimeOverhang(boolean fivePrimeOverhang) {
        if (this.fivePrimeOverhang != fivePrimeOverhang) {
            this.fivePrimeOverhang = fivePrimeOverhang;
            updateEnzymes();
        }
    }

    /**
     * Rebuilds the offered enzymes from the list in use (or the database) and the criteria, with
     * the same rule as {@link SequenceCutterDB#getSequenceCutters(int, boolean, boolean, boolean)}.
     * Check marks are kept by enzyme name.
     */
    private void updateEnzymes() {
        // A selected existing list that is still null falls back to the database.
        if (existingListSelected && enzymeList != null) {
            List<SequenceCutter> complying = new ArrayList<SequenceCutter>();
            for (SequenceCutter cutter : enzymeList.getCutters()) {
                // Kept when the pattern is at least minLength long and the enzyme can yield one of
                // the enabled end types; e.g. minLength 6 with only blunt ends on keeps a blunt
                // 6-long cutter but drops a 4-long one and a 6-long one that yields only 5'
                // overhangs. Null entries are skipped.
                if (cutter != null && minLength <= cutter.getPattern().length()
                    && ((bluntEnds && cutter.canYieldBluntEnd()) || (threePrimeOverhang && cutter.canYield3Overhang())
                        || (fivePrimeOverhang && cutter.canYield5Overhang()))) {
                    complying.add(cutter);
                }
            }
            enzymes = complying;
        } else {
            enzymes = new ArrayList<SequenceCutter>(Arrays.asList(
                SequenceCutterDB.getSequenceCutters(minLength, bluntEnds, threePrimeOverhang, fivePrimeOverhang)));
        }
        // Fired after enzymes is replaced, so the table reads the new rows.
        tableModel.fireTableDataChanged();
    }

    /**
     * One row an offered enzyme: check box, name, overhang, methylation and popularity as that
     * many stars (the last column, which {@link SortableTable} sorts by length).
     */
    private class EnzymeTableModel extends AbstractTableModel {

        private static final long serialVersionUID = 4120374635912276507L;

        @Override
        public int getRowCount() {
            return enzymes.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMN_NAMES[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // JTable renders a Boolean column as a check box.
            return column == 0 ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Only the check box can be edited; the other columns are read-only.
            return column == 0;
        }

        @Override
        public Object getValueAt(int row, int column) {
            SequenceCutter cutter = enzymes.get(row);
            switch (column) {
                case 0:
                    // The mark is looked up by name, so a rebuilt row shows the mark given before
                    // the rebuild.
                    return Boolean.valueOf(checkedNames.contains(cutter.getName()));
                case 1:
                    return cutter.getName();
                case 2:
                    // Overhang type and overhang sequence joined by " - ".
                    return cutter.getOverhangType() + " - " + cutter.getOverhang();
                case 3:
                    return cutter.getMethylationDescription();
                default:
                    // A popularity of 3 gives "***"; 0 gives an empty string.
                    char[] stars = new char[cutter.getPopularity()];
                    Arrays.fill(stars, '*');
                    return String.copyValueOf(stars);
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            if (column == 0) {
                // The row is a model row, an index into enzymes; its name is stored so the mark
                // outlives the row.
                String name = enzymes.get(row).getName();
                // Any value but Boolean.TRUE, null included, removes the mark.
                if (Boolean.TRUE.equals(value)) {
                    checkedNames.add(name);
                } else {
                    checkedNames.remove(name);
                }
                // Only the edited cell is repainted; no other row changes.
                fireTableCellUpdated(row, column);
            }
        }
    }
}
