/*
 * Table model for recycle bin contents that shows each structure's type icon and name directly,
 * and takes deletion time, deleting user and original location from a cache of
 * CachedRecycleBinFields kept in row order. buildSubclassData rebuilds the cache in bulk and
 * onDataLoaded installs it. The row insert and remove hooks keep it aligned, and getOrCreateFields
 * fills it lazily per row when a cell is read. Removal details come from the recycle bin only when
 * it supports restoring.
 */
package com.zalvevio.persistence.editors;

import com.zalvevio.api.base.persistence.IconUtils;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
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
 * Table model for the contents of the recycle bin.
 *
 */
class RecycleBinTableModel extends FolderTableModel {
    private static final long serialVersionUID = -1758785543841006851L;

    private static Integer[] batchSizes = { 15000, 50000, 80000, 30000, 70000 };
    private final RecycleBin recycleBin;

    // Cache of meta information restore information
    private DefaultIoList<CachedRecycleBinFields> cachedFields = new DefaultIoList<CachedRecycleBinFields>();

    /**
     * Constructor.
     *
     * @param editor editor container
     */
    RecycleBinTableModel(WorkbenchManager manager,
                         FolderObject closedFolder, FolderEditor editor) {
        super(manager, closedFolder, editor);
        columnNames = new String[]{"Type", "Name", "Deleted", "Deleted by", "Original location"};
        columnClasses = new Class[]{Icon.class, String.class, Date.class, String.class, String.class};
        // Resolved once here from the folder's persistence model and used for every later removal
        // lookup.
        recycleBin = closedFolder.getPersistenceContainer().getPersistenceModel().getRecycleBin();
    }

    @Override
    public synchronized Object getValueAt(int rowIndex, int columnIndex) {
        PersistenceStructure ps = getStructureAt(rowIndex);
        CachedRecycleBinFields fields = null;

        // Only columns 2 and up touch the cache; for example, reading row 3, column 2 calls
        // getOrCreateFields(3, ps) and returns its deletedTime.
        if (columnIndex > 1) {
            // Acquiring the field object
            fields = getOrCreateFields(rowIndex, ps);
        }

        switch (columnIndex) {
            case 0:
                try {
                    return new LabelledIcon(ps.getIcon(), ps.getObject() == null ? "" : ps.getObject().getTypeName());
                } catch (PersistenceExceptionUnchecked e) {
                    // An unchecked persistence failure while looking up the icon or object falls
                    // back to a generic icon labelled with an error text.
                    return new LabelledIcon(IconUtils.getIcon(null), "Unable to lookup file");
                }
            case 1:
                return ps.getName();
            case 2:
                return fields.getDeletedTime();
            case 3:
                return fields.getDeletedBy();
            case 4:
                return fields.getOriginalLocation();
            default:
                return super.getValueAt(rowIndex, columnIndex);
        }
    }

    private void populateRemovalInfo(CachedRecycleBinFields fields, PersistenceStructure ps) {
        // Each of the three lookups has its own catch, so one failure leaves only that field at
        // its default while the others still fill in; a null remove time also leaves deletedTime
        // empty.
        if (recycleBin instanceof RecycleBinRestoreSupport) {

            try {
                Date d = ((RecycleBinRestoreSupport) recycleBin).getRemoveTime(ps);
                if (d != null) {
                    fields.setDeletedTime(d.toString());
                }
            } catch (PersistenceException x) {// Obviously  something went wrong - stay calm
            }
            try {
                fields.setDeletedBy(((RecycleBinRestoreSupport) recycleBin).getUser(ps));
            } catch (PersistenceException x) { // Obviously something went wrong - stay calm
            }
            try {
                fields.setOriginalLocation(PersistenceUtil.getPath(((RecycleBinRestoreSupport) recycleBin).getOriginalContainer(ps)));
            } catch (PersistenceException x) {// Obviously something went wrong - stay calm
            }
        }
    }

    private synchronized CachedRecycleBinFields getOrCreateFields(int rowIndex, PersistenceStructure ps) {
        CachedRecycleBinFields fields;
        // A cached entry is reused only when its id matches the structure now at that row; a
        // shifted or replaced row gets a freshly populated entry.
        if (cachedFields.size() > rowIndex) {
            fields = cachedFields.get(rowIndex);
            if (fields.getId().equals(ps.getId())) {
                return fields;
            }
        }
        fields = new CachedRecycleBinFields(ps, rowIndex);
        populateRemovalInfo(fields, ps);

        // The new entry replaces a stale one, or is appended when rowIndex equals the cache size;
        // beyond that it is returned uncached. For example, with 5 entries, row 5 is appended but
        // row 7 is rebuilt on every read.
        if (rowIndex < cachedFields.size()) {
            cachedFields.set(rowIndex, fields);
        } else if (rowIndex == cachedFields.size()) {
            cachedFields.add(fields);
        }
        return fields;
    }

    @Override
    public ActionGroup getCellActionGroup(int row, int column, final int rows[], JTable table, MouseEvent evt) {
        // No menu is offered without a selected row; the restore action follows the table
        // selection itself, while delete's state is set once here.
        if (rows.length >= 1) {
            ActionGroup actionGroup = new ActionGroup(
                    WorkbenchManager.getSharedInstance(), "", "", ActionGroup.AREATYPE, null);

            RestoreFromTableAction restore = new RestoreFromTableAction(table, this);
            restore.init(WorkbenchManager.getSharedInstance());
            actionGroup.addAction(restore);

            DeleteFromTableAction delete = new DeleteFromTableAction(this);
            delete.init(WorkbenchManager.getSharedInstance());
            // If recycle bin is selected - disable delete
            boolean enabled = !hasRecycledSelection();
            delete.setEnabled(enabled);
            actionGroup.addAction(delete);
            return actionGroup;
        }
        return null;
    }

    @Override
    protected Object buildSubclassData(List<PersistenceStructure> c, Activity a) {
        DefaultIoList<CachedRecycleBinFields> fields = new DefaultIoList<CachedRecycleBinFields>();

        IoListBuffer<CachedRecycleBinFields> buffer = new IoListBuffer<CachedRecycleBinFields>(fields);
        for (int i = 0; i < c.size(); i++) {
            CachedRecycleBinFields field = null;
            PersistenceStructure ps = c.get(i);
            // Reuse the cached fields if they still belong to this structure

            if (cachedFields.size() > i && cachedFields.get(i).getId().equals(ps.getId())) {
                field = cachedFields.get(i);
            } else {
                field = new CachedRecycleBinFields(ps, i);
                populateRemovalInfo(field, ps);
            }
            // Progress runs from 0 toward, but never reaching, 1; with 4 structures it reports 0,
            // 0.25, 0.5 and 0.75.
            a.setProgress(i / ((double) c.size()));
            buffer.add(field);
        }
        // Flushed before returning so that the buffer's pending adds reach fields.
        buffer.flush();
        return fields;
    }

    @Override
    protected void onDataLoaded(Object data) {
        // Only the first element is type-checked; an empty list passes and becomes the new cache.
        if (!(data instanceof DefaultIoList)) {
            throw new IllegalArgumentException("Argument must be of type DefaultIoList<CachedRecycleBinFields>");
        }
        if (!(((DefaultIoList) data).isEmpty())
            && !(((DefaultIoList) data).get(0) instanceof CachedRecycleBinFields)) {
            throw new IllegalArgumentException("Content of DefaultIoList was not instanceof CachedRecycleBinFields");
        }
        // The old cache is cleaned up before the reference is swapped, so it must not be used
        // afterwards.
        cachedFields.cleanup();
        cachedFields = (DefaultIoList<CachedRecycleBinFields>) data;
    }

    @Override
    protected void onRowRemoved(int elementIndex) {
        // Keeps the cache aligned with the rows: later entries shift down one place, and reuse
        // matches them by id rather than by their stored index.
        cachedFields.remove(elementIndex);
    }

    @Override
    protected void onRowInserted(PersistenceStructure ps, int elementIndex) {
        CachedRecycleBinFields fields = new CachedRecycleBinFields(ps, elementIndex);
        populateRemovalInfo(fields, ps);
        // Inserted at the same position, shifting later entries up so that the cache and the rows
        // stay aligned.
        cachedFields.add(elementIndex, fields);
    }

    @Override
    public void dispose() {
        super.dispose();
        // Releases the cache after the superclass has been disposed.
        cachedFields.cleanup();
    }
}
