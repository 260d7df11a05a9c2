/*
 * Supplies table rows for a project's recycle bin. Type and name come straight from each
 * PersistenceStructure. Deletion time, deleting user and original location are looked up through
 * the bin and held in a cache list indexed by row. Rebuilds reuse entries whose id still matches
 * at the same position, and row insert and remove notifications shift the cache in step. The
 * context menu offers restore and delete actions that act on this model.
 */
package com.zalvevio.persistence.editors;

import com.zalvevio.api.base.persistence.IconUtils;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.persistence.model.RecycleBinRestoreSupport;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.free.datatypes.project.FolderObject;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTable;

/**
 * Model for table containing the elements in a projects recycle bin. Various
 * values are fetched from the Recycle Bin, and thus rather slow to aquire. This
 * is mitigated with caching, on top of initializing columns in background
 * threads
 **/
class RecycleBinTableModel extends FolderTableModel {

    private static final long serialVersionUID = -1758785543841006851L;
    /**
     * One entry per column, in header order; getSizes hands out this shared static array itself.
     */
    private static Integer[] sizes = new Integer[] { 15000, 50000, 80000, 30000, 70000 };
    private final RecycleBin rBin;
    /**
     * Indexed by row; each entry carries the id of the structure it was fetched for, and that id
     * is checked before reuse. applyNewDataStructure replaces the whole list.
     */
    private DefaultIoList<CachedRecycleBinFields> cache;

    RecycleBinTableModel(WorkbenchManager manager, FolderObject fo, FolderEditor folderEditor) {
        super(manager, fo, folderEditor);
        cache = new DefaultIoList<CachedRecycleBinFields>();
        headers = new String[] { "Type", "Name", "Deleted", "Deleted by", "Original location" };

        headerTypes = new Class[] { Icon.class, String.class, Date.class, String.class, String.class };

        // Fetched once. If it does not implement RecycleBinRestoreSupport, the three lookup
        // columns keep whatever CachedRecycleBinFields holds before fetching.
        rBin = fo.getPersistenceContainer().getPersistenceModel().getRecycleBin();

    }

    public synchronized Object getValueAt(int rowIndex, int columnIndex) {

        PersistenceStructure struct = getPStructure(rowIndex);
        CachedRecycleBinFields cachedValues = null;
        // Only columns above 1 touch the cache, so rendering the type and name columns does not
        // start the slower bin lookups.
        if (columnIndex > 1) {
            cachedValues = fetchOrUpdateValues(rowIndex, struct);
        }
        switch (columnIndex) {
            case 0:
                // A structure whose object cannot be resolved still renders, with the default icon
                // and a fixed message in place of the type name.
                try {
                    return new IconWithToString(struct.getIcon(),
                            struct.getObject() == null ? "" : struct.getObject().getTypeName());
                } catch (PersistenceExceptionUnchecked e) {
                    return new IconWithToString(IconUtils.getIcon(null), "Unable to lookup file");
                }
            case 1:
                return struct.getName();
            case 2:
                return cachedValues.getDeletedTime();
            case 3:
                return cachedValues.getDeletedBy();
            case 4:
                return cachedValues.getOriginalLocation();
            default:
                return super.getValueAt(rowIndex, columnIndex);
        }

    }

    /**
     * Each of the three lookups is tried on its own, so a PersistenceException in one leaves just
     * that field unset while the others are still filled. The deletion time is stored as its
     * Date.toString text, and a null time is skipped.
     */
    private void fetchValues(CachedRecycleBinFields values, PersistenceStructure structure) {
        if (rBin instanceof RecycleBinRestoreSupport) {
            try {
                Date rTime = ((RecycleBinRestoreSupport) rBin).getRemoveTime(structure);
                if (rTime != null) {
                    values.setDeletedTime(rTime.toString());
                }
            } catch (PersistenceException e) {
            }

            try {
                values.setDeletedBy(((RecycleBinRestoreSupport) rBin).getUser(structure));
            } catch (PersistenceException e) {
            }

            try {
                PersistenceContainer orig = ((RecycleBinRestoreSupport) rBin).getOriginalContainer(structure);
                values.setOriginalLocation(PersistenceUtil.getPath(orig));
            } catch (PersistenceException e) {
            }
        }

    }

    private synchronized CachedRecycleBinFields fetchOrUpdateValues(int rowIndex, PersistenceStructure structure) {
        // Reuse needs both an entry at this index and a matching id. A stale entry left at this
        // index after the list changed fails the id check and is fetched again.
        if (cache.size() > rowIndex) {
            CachedRecycleBinFields cachedValues = cache.get(rowIndex);
            if (cachedValues.getId().equals(structure.getId())) {
                return cachedValues;
            }
        }
        CachedRecycleBinFields cachedValues = new CachedRecycleBinFields(structure, rowIndex);
        fetchValues(cachedValues, structure);
        // Worked cases with a cache of 3 entries: row 1 overwrites slot 1 and row 3 is appended.
        // Row 5 is returned but not stored, so it is fetched again on every call until the gap is
        // filled.
        if (rowIndex < cache.size()) {
            cache.set(rowIndex, cachedValues);
        } else if (rowIndex == cache.size()) {
            cache.add(cachedValues);
        }
        return cachedValues;
    }

    Integer[] getSizes() {
        return sizes;
    }

    public ActionGroup getCellActionGroup(int row, int col, int[] selectedRows, JTable table, MouseEvent event) {
        // An empty selection yields null, so no group is built.
        if (selectedRows.length >= 1) {
            ActionGroup group = new ActionGroup(WorkbenchManager.getSharedInstance(), "", "", ActionGroup.AREATYPE,
                    null);
            RestoreFromTableAction restoreAction = new RestoreFromTableAction(table, this);
            restoreAction.init(WorkbenchManager.getSharedInstance());
            group.addAction(restoreAction);
            DeleteFromTableAction delAction = new DeleteFromTableAction(this);
            delAction.init(WorkbenchManager.getSharedInstance());
            // Delete is disabled when selectionContainsRecycleBin returns true. Restore sets its
            // own enabled state from the table selection.
            delAction.setEnabled(!selectionContainsRecycleBin());
            group.addAction(delAction);
            return group;
        }
        return null;
    }

    @Override
    protected Object buildNewDataStructure(List<PersistenceStructure> newPersistenceStructures, Activity activity) {
        DefaultIoList<CachedRecycleBinFields> newDataStructure = new DefaultIoList<CachedRecycleBinFields>();
        IoListBuffer<CachedRecycleBinFields> ioListBuffer = new IoListBuffer<>(newDataStructure);
        for (int i = 0; i < newPersistenceStructures.size(); i++) {
            PersistenceStructure persistenceStructure = newPersistenceStructures.get(i);
            CachedRecycleBinFields values = null;
            // Same reuse rule as fetchOrUpdateValues: only an entry at the same index with the
            // same id carries over, so after a shift every later row is fetched again.
            if (cache.size() > i && cache.get(i).getId().equals(persistenceStructure.getId())) {
                values = cache.get(i);
            } else {
                values = new CachedRecycleBinFields(persistenceStructure, i);
                fetchValues(values, persistenceStructure);
            }
            // Progress is i/n, taken before the item is added. For 4 structures it reports 0,
            // 0.25, 0.5 and 0.75.
            activity.setProgress((double) i / newPersistenceStructures.size());
            ioListBuffer.add(values);
        }
        // Pushes anything still held in the buffer into newDataStructure before it is returned.
        ioListBuffer.flush();

        return newDataStructure;
    }

    @Override
    protected void applyNewDataStructure(Object newDataStructure) {
        if (newDataStructure instanceof DefaultIoList) {
            // Only the first element's type is checked; an empty list passes.
            if (!((DefaultIoList<?>) newDataStructure).isEmpty()
                    && !(((DefaultIoList<?>) newDataStructure).get(0) instanceof CachedRecycleBinFields)) {
                throw new IllegalArgumentException("Content of DefaultIoList was not instanceof CachedRecycleBinFields");
            }
            // The old cache is cleaned up before the reference is swapped, so nothing may keep
            // using it after this call.
            cache.cleanup();
            cache = (DefaultIoList) newDataStructure;
        } else {
            throw new IllegalArgumentException("Argument must be of type DefaultIoList<CachedRecycleBinFields>");
        }
    }

    @Override
    protected void notifyRemoveRow(int index) {
        // Keeps cache slots aligned with rows: later entries shift down one index, as the table
        // rows do.
        cache.remove(index);
    }

    @Override
    protected void notifyInsertedRow(PersistenceStructure struct, int rowIndex) {
        CachedRecycleBinFields cachedValues = new CachedRecycleBinFields(struct, rowIndex);
        fetchValues(cachedValues, struct);
        // Inserted at the row's index so following entries shift up, keeping each cache position
        // equal to its row position.
        cache.add(rowIndex, cachedValues);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Releases the cache after the superclass cleanup.
        cache.cleanup();
    }

}
