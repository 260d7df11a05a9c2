/*
 * Maps the folder operations of a persistence location onto database tables, using connections
 * handed out by the SqlPersistenceModel. Each operation opens its own connection, runs its
 * statements, commits once, rolls back on failure, and closes the connection in a finally block.
 * Only after the commit does it update the cached child count, the in-memory names and parents,
 * and either notify listeners directly or record the change in the given transaction. Child order
 * is a newline-separated list of ids that is read, changed and written back inside the same
 * transaction. Objects are stored as packed files through working copies kept by the model; saves
 * can happen in one call or in two steps, startInsertBefore then commitInsert, and startUpdate
 * then commitUpdate.
 */
package com.zalvevio.sql_db_api;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.OperationNotAllowedException;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.accesscontrol.PersistencePermissions;
import com.zalvevio.api.base.persistence.fulltext.LuceneDocument;
import com.zalvevio.api.base.persistence.model.AbstractPersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.persistence.model.PersistenceTransactionImpl;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.persistence.FolderSortComparator;
import com.zalvevio.api.clc.persistence.file.ContainerUtils;
import com.zalvevio.api.clc.persistence.file.PackedFile;
import com.zalvevio.api.clc.persistence.file.PackedFileImpl;
import com.zalvevio.api.clc.persistence.filemodel.AbstractFileSystemPersistenceContainer;
import com.zalvevio.api.clc.persistence.fulltextsearch.LuceneIndexerTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.free.datatypes.lazyreference.RootLazyReference;
import com.zalvevio.api.free.datatypes.project.CorruptClcFileObject;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.datatypes.project.UnknownClcFileObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * A container of an SQL location. Sub-containers are rows of the <CODE>containers</CODE> table,
 * objects are rows of the <CODE>elements</CODE> table (the object is kept in its packed file form
 * in the <CODE>data</CODE> column), and plain files are rows of the <CODE>files</CODE> table. The
 * <CODE>parent</CODE> column of each row is the id of the container it is in; the order of the
 * children is the container's <CODE>order_list</CODE>.
 */
public abstract class AbstractSqlPersistenceContainer extends AbstractPersistenceContainer {

    /**
     * Used by reloadCount and readElement, which log their failures instead of throwing.
     */
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Persistence, AbstractSqlPersistenceContainer.class);

    /**
     * Plain files whose names start with '.' are left out when a folder is inserted.
     */
    private static final java.io.FilenameFilter VISIBLE_FILES = (dir, name) -> name.indexOf('.') != 0;

    /**
     * Only sets the inherited fields; nothing is read from the database here.
     */
    protected AbstractSqlPersistenceContainer(PersistenceContainer parent, String id, String name) {
        this.parent = parent;
        this.id = id;
        this.name = name;
    }

    /**
     * Gives this container the name now stored for it.
     */
    void renameTo(String newName) {
        // Only the in-memory name changes; the containers row is not updated by this call.
        rename(newName);
    }

    SqlPersistenceModel getSqlPersistenceModel() {
        // The cast requires this container to belong to an SqlPersistenceModel; any other model
        // gives a ClassCastException.
        return (SqlPersistenceModel) getPersistenceModel();
    }

    protected Connection getDbConnection() throws SQLException {
        // Every call gets a connection that the caller must commit and close, which every method
        // here does in its own finally block.
        return getSqlPersistenceModel().getConnection();
    }

    @Override
    protected boolean persistenceModelContains(String id) {
        // Asks the whole model, so an id already used anywhere in the location counts as
        // contained.
        return getPersistenceModel().exists(id);
    }

    /**
     * Reads the ids of this container's children in their stored order. No stored list gives an
     * empty list.
     */
    protected List<String> readOrderList(Connection conn) throws SQLException {
        List<String> res = new ArrayList<String>();
        PreparedStatement st = conn.prepareStatement("SELECT order_list FROM containers WHERE id=?");
        try {
            st.setString(1, getId());
            ResultSet rs = st.executeQuery();
            // When no row exists for this container, or its order_list is null, the result stays
            // empty.
            if (rs.next()) {
                byte[] bytes = rs.getBytes(1);
                if (bytes != null) {
                    // Empty lines are skipped, so the trailing newline written by writeOrderList
                    // yields no empty id: "a\nb\n" gives [a, b].
                    for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
                        if (line.length() > 0) {
                            res.add(line);
                        }
                    }
                }
            }
        } finally {
            SqlPersistenceModel.closeIfPossible(st);
        }
        return res;
    }

    /**
     * Stores the ids of this container's children in the given order, one per line. The caller
     * commits.
     */
    protected void writeOrderList(List<String> orderList, Connection conn) throws SQLException {
        StringBuilder sb = new StringBuilder();
        for (String s : orderList) {
            // Each id is followed by a newline, so [a, b] is stored as "a\nb\n", and an empty list
            // stores zero bytes rather than null.
            sb.append(s).append('\n');
        }
        PreparedStatement st = conn.prepareStatement("UPDATE containers SET order_list=? WHERE id=?");
        try {
            st.setBytes(1, sb.toString().getBytes(StandardCharsets.UTF_8));
            st.setString(2, getId());
            // If no containers row has this id, the update changes nothing and nothing is
            // reported.
            st.executeUpdate();
        } finally {
            SqlPersistenceModel.closeIfPossible(st);
        }
    }

    /**
     * Counts the rows directly in this container again.
     */
    protected void reloadCount() {
        Connection conn = null;
        try {
            conn = getDbConnection();
            int c = 0;
            // Sums the direct children across all three tables; for example 2 folders, 3 objects
            // and 1 file give 6.
            for (String table : new String[] { "containers", "elements", "files" }) {
                PreparedStatement st = conn.prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE parent=?");
                st.setString(1, getId());
                ResultSet rs = st.executeQuery();
                if (rs.next()) {
                    c += rs.getInt(1);
                }
                st.close();
            }
            conn.commit();
            // The count only changes after all three queries and the commit succeed; on an
            // SQLException the error is logged and the old count is kept.
            count = c;
        } catch (SQLException e) {
            logger.error("Could not count the contents of " + getName(), e);
        } finally {
            SqlPersistenceModel.closeIfPossible(conn);
        }
    }

    @Override
    public Iterator<PersistenceStructure> list() throws PersistenceException {
        checkReadPermission();
        SqlPersistenceModel model = getSqlPersistenceModel();
        // Keyed by id, the LinkedHashMap keeps read order: folders first, then objects, then plain
        // files.
        Map<String, PersistenceStructure> children = new LinkedHashMap<String, PersistenceStructure>();
        List<String> orderList;
        Connection conn = null;
        try {
            conn = getDbConnection();
            PreparedStatement st = conn.prepareStatement("SELECT id, name FROM containers WHERE parent=?");
            st.setString(1, getId());
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                PersistenceContainer c = model.getContainer(rs.getString(1), this, rs.getString(2));
                children.put(c.getId(), c);
            }
            st.close();

            st = conn.prepareStatement("SELECT id, name FROM elements WHERE parent=?");
            st.setString(1, getId());
            rs = st.executeQuery();
            // The element ids and names are collected and the statement closed before readElement
            // runs its own queries on the same connection.
            Map<String, String> elementNames = new LinkedHashMap<String, String>();
            while (rs.next()) {
                elementNames.put(rs.getString(1), rs.getString(2));
            }
            st.close();
            for (Map.Entry<String, String> element : elementNames.entrySet()) {
                PersistenceElement e = readElement(element.getKey(), element.getValue(), conn);
                // readElement returns null when there is no working copy or it cannot be fetched,
                // and such an element is left out of the listing.
                if (e != null) {
                    children.put(element.getKey(), e);
                }
            }

            st = conn.prepareStatement("SELECT name FROM files WHERE parent=?");
            st.setString(1, getId());
            rs = st.executeQuery();
            while (rs.next()) {
                // A plain file child is built from its stored name alone; its data stays in the
                // database until copyFileTo is called.
                SqlFileObject f = new SqlFileObject(new File(rs.getString(1)));
                f.setParent(this);
                children.put(f.getId(), f);
            }
            st.close();
            // The order list is read in the same transaction as the rows, so it matches the
            // children that were listed.
            orderList = readOrderList(conn);
            conn.commit();
        } catch (SQLException e) {
            throw new PersistenceException("Could not list " + getName(), e);
        } finally {
            SqlPersistenceModel.closeIfPossible(conn);
        }

        // Children in the order list come first, in that order; the rest follow in the order read.
        List<PersistenceStructure> res = new ArrayList<PersistenceStructure>();
        // For example, a stored order [c, a] with children a, b, c read gives c, a, b; ids in the
        // list that match no child are skipped.
        for (String childId : orderList) {
            PersistenceStructure s = children.remove(childId);
            if (s != null) {
                res.add(s);
            }
        }
        res.addAll(children.values());
        // The model lists its recycle bin last.
        if (this instanceof PersistenceModel) {
            RecycleBin bin = ((PersistenceModel) this).getRecycleBin();
            if (bin != null) {
                // The bin is taken out wherever it sorted and added back at the end, including
                // after sort has placed it among the folders.
                res.remove(bin);
                res.add(bin);
            }
        }
        // The cached count becomes the number of children listed, including the recycle bin when
        // there is one.
        count = res.size();
        return res.iterator();
    }

    /**
     * Reads the element with the given id from its packed file; the object takes the name stored in
     * its row. An element that cannot be read is shown as a corrupt file.
     */
    PersistenceElement readElement(String elementId, String storedName, Connection conn) throws SQLException {
        File file;
        try {
            // The model supplies the element's working copy file on this connection; an
            // IOException is logged and the element is left out.
            file = getSqlPersistenceModel().getWorkingCopy(elementId, conn);
        } catch (IOException e) {
            logger.error("Could not read " + elementId, e);
            return null;
        }
        if (file == null) {
            return null;
        }
        PersistenceElement o;
        try (PackedFile pf = PackedFileImpl.getPackedFileForReading(file)) {
            Object mainObject = pf.readMainObject();
            if (mainObject instanceof ClcObjectHolder) {
                ClcObjectHolder holder = (ClcObjectHolder) mainObject;
                // Every lazy child reference is pointed at this holder, so later lazy loads go
                // through fetchLazyObject on its container; the casts assume the holder is a
                // LazyReferenceUser whose children are RootLazyReferences.
                for (LazyReference<?> reference : ((LazyReferenceUser) holder).getLazyChildren()) {
                    ((RootLazyReference) reference).setMainObject(holder);
                }
                // The file size shown for the object is the length of its working copy.
                holder.setFileSize(file.length());
                // The row's name wins over the name inside the packed data, because renameChild
                // updates only the row and the in-memory holder.
                if (storedName != null && !storedName.equals(holder.getName())) {
                    holder.setName(storedName);
                }
                o = holder;
            } else {
                // A readable packed file whose main object is not a holder is shown as corrupt.
                o = new CorruptClcFileObject(file);
            }
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            o = new CorruptClcFileObject(file);
        }
        o.setParent(this);
        // A holder whose type is UnknownClcFileObject is wrapped while keeping the original
        // holder; isPlainFile then still treats it as an elements row.
        if (o.getType().equals(UnknownClcFileObject.class) && o instanceof ClcObjectHolder) {
            o = new UnknownClcFileObject(file, (ClcObjectHolder) o);
            o.setParent(this);
        }
        return o;
    }

    /**
     * Gives a name that no child of this container has yet: the name itself, or the name followed
     * by "-1", "-2" and so on. Plain files must be unique in the whole location, as they are kept by
     * name.
     */
    String findUniqueName(String origName, boolean wholeLocation, Connection conn) throws SQLException {
        // For example " .data/x " becomes ".data_x" after the slash is replaced and the name
        // trimmed, and then "_data_x", so no name starts with '.' or contains '/'.
        String newName = origName.replace('/', '_').trim();
        if (newName.startsWith(".")) {
            newName = "_" + newName.substring(1);
        }
        String base = newName;
        int i = 0;
        // The counter is added to the cleaned base each time, so with "Reads" and "Reads-1" taken
        // the result is "Reads-2", never "Reads-1-1".
        while (nameTaken(newName, wholeLocation, conn)) {
            i++;
            newName = base + "-" + i;
        }
        return newName;
    }

    private boolean nameTaken(String candidate, boolean wholeLocation, Connection conn) throws SQLException {
        // Plain files are matched by name alone in later queries (copyFileTo, moveBefore,
        // renameChild), so a file name must not exist under any parent.
        if (wholeLocation) {
            PreparedStatement st = conn.prepareStatement("SELECT name FROM files WHERE name=?");
            try {
                st.setString(1, candidate);
                if (st.executeQuery().next()) {
                    return true;
                }
            } finally {
                SqlPersistenceModel.closeIfPossible(st);
            }
        }
        // All three tables are checked within this container, so a folder, an object and a plain
        // file never share a name there.
        for (String table : new String[] { "containers", "elements", "files" }) {
            PreparedStatement st = conn.prepareStatement("SELECT name FROM " + table + " WHERE parent=? AND name=?");
            try {
                st.setString(1, getId());
                st.setString(2, candidate);
                if (st.executeQuery().next()) {
                    return true;
                }
            } finally {
                SqlPersistenceModel.closeIfPossible(st);
            }
        }
        return false;
    }

    /**
     * A read-modify-write of this container's order list on the caller's connection; the caller's
     * single commit covers both the row and the order.
     */
    private void insertInStoredOrderList(PersistenceStructure object, PersistenceStructure reference, Connection conn) throws SQLException {
        List<String> orderList = readOrderList(conn);
        insertInOrderList(orderList, object, reference);
        writeOrderList(orderList, conn);
    }

    private void notifyInserted(PersistenceStructure object, PersistenceStructure reference, PersistenceTransaction t) {
        // With no transaction, listeners hear about the insert at once; otherwise the transaction
        // records it and reports it later.
        if (t == null) {
            notifyListenersInserted(new PersistenceStructure[] { object }, reference);
        } else {
            ((PersistenceTransactionImpl) t).inserted(this, object, reference);
        }
    }

    @Override
    protected void writeObjectToMedia(ClcObject o, PersistenceStructure reference, Activity measurer) throws PersistenceException {
        checkWritePermission();
        SqlPersistenceModel model = getSqlPersistenceModel();
        // Kept so the object's parent can be restored if the save fails.
        PersistenceContainer oldParent = o.getParent();
        File file = null;
        Connection conn = null;
        try {
            conn = getDbConnection();
            measurer.setCurrentActivity("Finding unique name");
            // Only this container's children are checked, as objects, unlike plain files, need not
            // be unique across the location.
            final String newName = findUniqueName(o.getName(), false, conn);
            if (!o.getName().equals(newName)) {
                // The rename runs on the event thread inside a no-undo block, so it does not
                // become an undo step; an InterruptedException from the wait ends in the catch
                // below.
                Edt.executeAndWait(() -> {
                    o.startNoUndoBlock();
                    o.setName(newName);
                    o.endNoUndoBlock();
                });
            }
            measurer.setCurrentActivity("Indexing");
            LuceneDocument doc = LuceneIndexerTools.indexToDocument(o, this);
            measurer.setCurrentActivity("Saving");
            o.setParent(this);
            ClcObjectHolder holder = o.getObjectHolder();
            // Objects are stored at object version 3 or higher; startUpdate raises the version in
            // the same way.
            if (holder.getObjectVersion() < 3) {
                holder.setObjectVersion(3);
            }
            // A new work file is written, then the row with its data and the order list entry are
            // added, all in one transaction.
            file = model.createWorkFile();
            ContainerUtils.writeToPackedFile(true, o, file, measurer, true);
            model.insertElementRow(holder.getId(), getId(), holder.getName(), file, conn);
            insertInStoredOrderList(holder, reference, conn);
            conn.commit();
            // Indexing happens only after the commit, so the search index never holds an object
            // whose row was rolled back.
            model.index(doc, false);
        } catch (IOException | SQLException | InterruptedException e) {
            // On failure the row and order change are rolled back, the parent is restored and the
            // work file deleted; a name changed above is not reverted.
            SqlPersistenceModel.rollbackIfPossible(conn);
            o.setParent(oldParent);
            if (file != null) {
                file.delete();
            }
            throw new PersistenceException("Could not save " + o.getName() + " in " + getName(), e);
        } finally {
            SqlPersistenceModel.closeIfPossible(conn);
        }
    }

    @Override
    public void update(PersistenceElement object, PersistenceTransaction t, Activity progressMeasurer) throws PersistenceException {
        checkWritePermission();
        if (object == null) {
            throw new PersistenceException("argument to update cannot be null!");
        }
        ClcObject o = object.getObject();
        // Elements inside a container object are saved by updating that container object instead.
        if (o.getContainerObject() != null) {
            // The container object's element is saved in place of this one, by the same method.
            update(object.getContainerObject(), t, progressMeasurer);
            return;
        }
        SqlPersistenceModel model = getSqlPersistenceModel();
        String elementId = getHolder(object).getId();
        Connection conn = null;
        try {
            conn = getDbConnection();
            File file = model.getWorkingCopy(elementId, conn);
            if (file == null) {
                // The row is gone, for example deleted by another session; this exception is a
                // PersistenceException, so it skips the catch below and the connection is only
                // closed.
                throw new OperationNotAllowedException(object.getName() + " is no longer in " + getName());
            }
            // The check runs before the save count is raised: stored 5 against in-memory 4 is
            // refused, while 5 against 5 passes and becomes 6.
            checkNotOutOfDate(file, object.getName(), o.getSaveCount());
            o.incrementSaveCount();
            LuceneDocument doc = LuceneIndexerTools.indexToDocument(o);
            try {
                ContainerUtils.writeToPackedFile(false, o, file, progressMeasurer, true);
                model.storeWorkingCopy(elementId, object.getName(), file, conn);
                conn.commit();
            } catch (IOException | SQLException e) {
                // A failed write or store drops the model's working copy of the element before the
                // error reaches the outer catch, which rolls back.
                model.discardWorkingCopy(elementId);
                throw e;
            }
            // Dirty is cleared and the index updated only after the commit has succeeded.
            o.setDirty(false);
            model.index(doc, true);
            progressMeasurer.setProgress(1.0);
        } catch (IOException | SQLException e) {
            SqlPersistenceModel.rollbackIfPossible(conn);
            throw new PersistenceException("Could not save " + object.getName(), e);
        } finally {
            SqlPersistenceModel.closeIfPossible(conn);
        }
    }

    /**
     * Refuses to save a copy that was loaded before the stored one was last saved.
     */
    private static void checkNotOutOfDate(File file, String name, int saveCount) throws IOException, PersistenceException {
        try (PackedFile pf = PackedFileImpl.getPackedFileForReading(file)) {
            // The cast assumes the working copy's main object is a holder; a different class fails
            // with a ClassCastException.
            ClcObjectHolder stored = (ClcObjectHolder) pf.readMainObject();
            if (stored.getSaveCount() > saveCount) {
                throw new OperationNotAllowedException(name + " has been saved by someone else since it was opened. Open it again to see the changes.");
            }
        } catch (ClassNotFoundException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public PersistenceContainer createContainerBefore(String newName, PersistenceTransaction t, PersistenceStructure reference) throws PersistenceException {
        checkWritePermission();
        SqlPersistenceModel model = getSqlPersistenceModel();
        Connection conn = null;
        try {
            conn = getDbConnection();
            String uniqueName = findUniqueName(newName, false, conn);
            // The id is the location prefix followed by a random UUID.
            String containerId = PersistenceUtil.getLocationPrepend(model) + UUID.randomUUID().toString();
            PreparedStatement st = conn.prepareStatement("INSERT INTO containers (id, parent, name) VALUES (?, ?, ?)");
            st.setString(1, containerId);
            st.setString(2, getId());
            st.setString(3, uniqueName);
            st.executeUpdate();
            st.close();
            PersistenceContainer c = model.getContainer(containerId, this, uniqueName);
            insertInStoredOrderList(c, reference, conn);
            conn.commit();
            // The count and the notification change only after the commit.
            count++;
            notifyInserted(c, reference, t);
            return c;
        } catch (SQLException e) {
            SqlPersistenceModel.rollbackIfPossible(conn);
            throw new PersistenceException("Could not create the folder " + newName + " in " + getName(), e);
        } finally {
            SqlPersistenceModel.closeIfPossible(conn);
        }
    }

    @Override
    public PersistenceContainer createContainerBeforeIfNotExist(String newName, PersistenceTransaction t, PersistenceStructure reference) throws PersistenceException {
        Iterator<PersistenceStructure> it = list();
        while (it.hasNext()) {
            PersistenceStructure s = it.next();
            // The recycle bin is skipped even if its name matches. If the name is held by an
            // object or a plain file, createContainerBefore makes a new folder with a suffixed
            // name such as "Results-1".
            if (s instanceof PersistenceContainer && !(s instanceof RecycleBin) && newName.equals(s.getName())) {
                return (PersistenceContainer) s;
            }
        }
        return createContainerBefore(newName, t, reference);
    }

    @Override
    public void moveBefore(PersistenceStructure object, PersistenceTransaction t, PersistenceStructure reference) throws PersistenceException {
        PersistenceContainer oldParent = object.getParent();
        if (object instanceof PersistenceModel) {
            // A location cannot be moved.
            throw new OperationNotAllowedException("Cannot insert a location into another location");
        }
        if (!(this instanceof RecycleBin)) {
            // Moving into the recycle bin skips this container's write check, but the source
            // container is still checked.
            checkWritePermission();
        }
        if (oldParent != null) {
            oldParent.checkWritePermission();
        }
        // From another location the object is inserted as a copy.
        if (oldParent == null || !oldParent.getPersistenceModel().getId().equals(getPersistenceModel().getId())
                || !(oldParent instanceof AbstractSqlPersistenceContainer)) {
            insertBefore(object, t, reference);
            return;
        }
        AbstractSqlPersistenceContainer source = (AbstractSqlPersistenceContainer) oldParent;
        if (object instanceof PersistenceContainer) {
            PersistenceContainer destParent = this;
            // Walks from this container up to the root; moving folder A into A/B meets A on the
            // way up and is refused.
            while (destParent != null) {
                if (object.getId().equals(destParent.getId())) {
                    throw new OperationNotAllowedException("Cannot move folder to itself or to a subfolder.");
                }
                destParent = destParent.getParent();
            }
        }
        String newName = object.getName();
        Connection conn = null;
        try {
            conn = getDbConnection();
            // Within one container only the order list changes; no row is updated and the count
            // stays the same.
            if (source.getId().equals(getId())) {
                List<String> orderList = readOrderList(conn);
                moveInOrderList(orderList, object, reference, true);
                writeOrderList(orderList, conn);
                conn.commit();
                if (t == null) {
                    notifyListenersContent();
                } else {
                    ((PersistenceTransactionImpl) t).contentChanged(this);
                }
                return;
            }
            boolean isFile = isPlainFile(object);
            // Plain files keep their name, as it is already unique across the location; folders
            // and objects get a name that is unique in the destination.
            if (!isFile) {
                newName = findUniqueName(object.getName(), false, conn);
            }
            PreparedStatement st;
            if (object instanceof PersistenceContainer) {
                st = conn.prepareStatement("UPDATE containers SET parent=?, name=? WHERE id=?");
            } else if (isFile) {
                // A files row is found by its old name, since the name is its key.
                st = conn.prepareStatement("UPDATE files SET parent=?, name=? WHERE name=?");
            } else {
                st = conn.prepareStatement("UPDATE elements SET parent=?, name=? WHERE id=?");
            }
            st.setString(1, getId());
            st.setString(2, newName);
            // The third parameter is the old name for a plain file, and the id for a folder or an
            // object.
            st.setString(3, isFile ? object.getName() : getId(object));
            st.executeUpdate();
            st.close();
            // The id is removed from the source order and inserted in the destination order, in
            // the same transaction as the parent change.
            List<String> oldOrder = source.readOrderList(conn);
            oldOrder.remove(getId(object));
            source.writeOrderList(oldOrder, conn);
            List<String> orderList = readOrderList(conn);
            moveInOrderList(orderList, object, reference, false);
            writeOrderList(orderList, conn);
            conn.commit();
            // The model's container map is cleared once the move is committed, since a moved
            // item's parent has changed.
            getSqlPersistenceModel().clearContainerMap();
        } catch (SQLException e) {
            SqlPersistenceModel.rollbackIfPossible(conn);
            throw new PersistenceException("Could not move " + object.getName() + " to " + getName(), e);
        } finally {
            SqlPersistenceModel.closeIfPossible(conn);
        }
        // The in-memory name changes only when a suffix was needed; for example "Reads" moved next
        // to an existing "Reads" becomes "Reads-1".
        if (!newName.equals(object.getName())) {
            if (object instanceof AbstractSqlPersistenceContainer) {
                ((AbstractSqlPersistenceContainer) object).rename(newName);
            } else if (object instanceof PersistenceElement) {
                getHolder((PersistenceElement) object).setName(newName);
            }
        }
        object.setParent(this);
        // Both counts are adjusted in memory without a query; the source is told of a removal and
        // this container of an insert.
        source.count--;
        count++;
        if (t == null) {
            source.notifyListenersRemoved(new PersistenceStructure[] { object });
            notifyListenersInserted(new PersistenceStructure[] { object }, reference);
        } else {
            ((PersistenceTransactionImpl) t).removed(source, object);
            ((PersistenceTransactionImpl) t).inserted(this, object, reference);
        }
    }

    /**
     * Whether the structure is kept as a row of the files table (a file that is no program object).
     */
    static boolean isPlainFile(PersistenceStructure structure) {
        // True for file-object types, except an UnknownClcFileObject that wraps an original
        // holder, which readElement built from an elements row.
        return FileObject.class.isAssignableFrom(structure.getType())
                && (!(structure instanceof UnknownClcFileObject) || ((UnknownClcFileObject) structure).getOriginalHolder() == null);
    }

    @Override
    public PersistenceStructure insertFileBefore(File f, PersistenceTransaction t, PersistenceStructure reference, Activity activity) throws PersistenceException, InterruptedException {
        checkWritePermission();
        // A stop is checked on every file, so a folder insert can be stopped between children.
        activity.checkStop();
        if (f.isDirectory()) {
            // A directory becomes a folder whose visible children are each inserted at its end
            // with an equal share of progress: 4 children get 0.25 each. If the directory cannot
            // be listed, the folder is left empty.
            PersistenceContainer folder = createContainerBefore(f.getName(), t, reference);
            File[] files = f.listFiles(VISIBLE_FILES);
            if (files != null) {
                for (File child : files) {
                    folder.insertFileBefore(child, t, null, activity.getChildActivity(1.0 / files.length));
                }
            }
            return folder;
        }
        // A ".clc" file is first tried as an object; a null result means it is stored as a plain
        // file below.
        if (f.getName().endsWith(".clc")) {
            PersistenceStructure s = insertClcFileBefore(f, t, reference);
            if (s != null) {
                return s;
            }
        }
        Connection conn = null;
        try {
            conn = getDbConnection();
            // Unique across the whole location, because plain files are found by name alone.
            String fileName = findUniqueName(f.getName(), true, conn);
            // A plain file's id is its name.
            PreparedStatement st = conn.prepareStatement("INSERT INTO files (name, id, parent, data) VALUES (?, ?, ?, ?)");
            st.setString(1, fileName);
            st.setString(2, fileName);
            st.setString(3, getId());
            // The stream length is given to the driver, and the stream is closed once the insert
            // has run.
            try (InputStream in = new FileInputStream(f)) {
                st.setBinaryStream(4, in, f.length());
                st.executeUpdate();
            }
            st.close();
            // The returned object carries the stored unique name, which may differ from f's name.
            SqlFileObject fo = new SqlFileObject(new File(fileName));
            fo.setParent(this);
            insertInStoredOrderList(fo, reference, conn);
            conn.commit();
            count++;
            notifyInserted(fo, reference, t);
            activity.setProgress(1);
            return fo;
        } catch (SQLException | IOException e) {
            SqlPersistenceModel.rollbackIfPossible(conn);
            throw new PersistenceException("Could not insert " + f.getName() + " in " + getName(), e);
        } finally {
            SqlPersistenceModel.closeIfPossible(conn);
        }
    }

    /**
     * Inserts a packed file of the program as an object of this container. Gives null if the file
     * holds no object, so that it is kept as a plain file instead.
     */
    private PersistenceStructure insertClcFileBefore(File f, PersistenceTransaction t, PersistenceStructure reference) throws PersistenceException {
        SqlPersistenceModel model = getSqlPersistenceModel();
        File file = null;
        Connection conn = null;
        try {
            file = model.createWorkFile();
            // The import works on a copy, so rewriting the holder below does not change the source
            // file.
            Files.copy(f.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            ClcObjectHolder holder;
            try (PackedFile pf = PackedFileImpl.getPackedFile(file)) {
                Object mainObject = pf.readMainObject();
                if (!(mainObject instanceof ClcObjectHolder)) {
                    file.delete();
                    return null;
                }
                holder = (ClcObjectHolder) mainObject;
                // The id gets the location prefix; if that id already exists, a new random one is
                // used, so importing the same file twice gives two objects.
                String newId = PersistenceUtil.getIdPrependedWithLocation(model, holder.getId());
                if (model.exists(newId)) {
                    newId = PersistenceUtil.getLocationPrepend(model) + UUID.randomUUID().toString();
                }
                holder.setId(newId);
                removeNonDerivableAttributes(holder);
                conn = getDbConnection();
                // With no name in the holder, the file name minus ".clc" is used: "reads.clc"
                // gives "reads".
                String name = holder.getName() == null ? f.getName().substring(0, f.getName().length() - 4) : holder.getName();
                holder.setName(findUniqueName(name, false, conn));
                // The holder is written back with its new id and name before the row is inserted
                // from the work file.
                pf.writeMainObject(holder);
            }
            model.insertElementRow(holder.getId(), getId(), holder.getName(), file, conn);
            holder.setParent(this);
            insertInStoredOrderList(holder, reference, conn);
            conn.commit();
            count++;
            for (LazyReference<?> lazy : ((LazyReferenceUser) holder).getLazyChildren()) {
                ((RootLazyReference) lazy).setMainObject(holder);
            }
            model.index(LuceneIndexerTools.indexToDocument(holder, this), false);
            notifyInserted(holder, reference, t);
            return holder;
        } catch (ClassNotFoundException | IOException | RuntimeException e) {
            SqlPersistenceModel.rollbackIfPossible(conn);
            if (file != null) {
                file.delete();
            }
            return null;
        } catch (SQLException e) {
            SqlPersistenceModel.rollbackIfPossible(conn);
            throw new PersistenceException("Could not insert " + f.getName() + " in " + getName(), e);
        } finally {
            SqlPersistenceModel.closeIfPossible(conn);
        }
    }

    /**
     * Copies the plain file of this container that has the name of the given file to that file.
     */
    void copyFileTo(File destination) throws IOException, PersistenceException {
        Connection conn = null;
        try {
            conn = getDbConnection();
            // The row is found by the destination's file name within this container, so the
            // destination must carry the stored name.
            PreparedStatement st = conn.prepareStatement("SELECT data FROM files WHERE name=? AND parent=?");
            st.setString(1, destination.getName());
            st.setString(2, getId());
            ResultSet rs = st.executeQuery();
            if (!rs.next()) {
                st.close();
                // The statement is closed before the missing row is reported.
                throw new PersistenceException(destination.getName() + " is no longer in " + getName());
            }
            try (InputStream in = rs.getBinaryStream(1)) {
                Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            st.close();
            conn.commit();
        } catch (SQLException e) {
            throw new PersistenceException("Could not read " + destination.getName(), e);
        } finally {
            SqlPersistenceModel.closeIfPossible(conn);
        }
    }

    @Override
    public void renameChild(PersistenceStructure child, String newName) {
        try {
            checkWritePermission();
            // The recycle bin cannot be renamed; checked exceptions are wrapped, as this method
            // declares none.
            if (child instanceof RecycleBin) {
                throw new PersistenceExceptionUnchecked("Cannot rename recycle bin");
            }
        } catch (PersistenceException e) {
            throw new PersistenceExceptionUnchecked(e);
        }
        Connection conn = null;
        try {
            conn = getDbConnection();
            boolean isFile = isPlainFile(child);
            // Plain files need a name unique in the whole location, others only among this
            // container's children.
            String uniqueName = findUniqueName(newName, isFile, conn);
            PreparedStatement st;
            if (child instanceof PersistenceContainer) {
                st = conn.prepareStatement("UPDATE containers SET name=? WHERE id=?");
            } else if (isFile) {
                // A plain file's id follows its name, since both columns hold the same value.
                st = conn.prepareStatement("UPDATE files SET name=?, id=? WHERE name=?");
            } else {
                st = conn.prepareStatement("UPDATE elements SET name=? WHERE id=?");
            }
            st.setString(1, uniqueName);
            if (isFile) {
                st.setString(2, uniqueName);
                st.setString(3, child.getName());
            } else {
                st.setString(2, getId(child));
            }
            st.executeUpdate();
            st.close();
            conn.commit();
            // In-memory names change only after the commit: folders are renamed, plain files get a
            // new file name, and objects get a new holder name.
            if (child instanceof AbstractSqlPersistenceContainer) {
                ((AbstractSqlPersistenceContainer) child).rename(uniqueName);
            } else if (isFile && child instanceof FileObject) {
                ((FileObject) child).setFile(new File(uniqueName));
            } else if (child instanceof PersistenceElement) {
                getHolder((PersistenceElement) child).setName(uniqueName);
            }
        } catch (SQLException e) {
            SqlPersistenceModel.rollbackIfPossible(conn);
            throw new PersistenceExceptionUnchecked("Could not rename " + child.getName(), e);
        } finally {
            SqlPersistenceModel.closeIfPossible(conn);
        }
        // Listeners are told directly, as this method takes no transaction.
        notifyListenersContent();
    }

    @Override
    public void sort(PersistenceTransaction t) throws PersistenceException {
        checkWritePermission();
        // Folders come first, then all other children, each group ordered by FolderSortComparator
        // on the names; only the order list is rewritten.
        List<PersistenceStructure> folders = new ArrayList<PersistenceStructure>();
        List<PersistenceStructure> others = new ArrayList<PersistenceStructure>();
        Iterator<PersistenceStructure> it = list();
        while (it.hasNext()) {
            PersistenceStructure s = it.next();
            if (s instanceof PersistenceContainer) {
                folders.add(s);
            } else {
                others.add(s);
            }
        }
        // The recycle bin is a container, so it sorts among the folders here, although list()
        // still shows it last.
        Collections.sort(folders, (a, b) -> FolderSortComparator.INSTANCE.compare(a.getName(), b.getName()));
        Collections.sort(others, (a, b) -> FolderSortComparator.INSTANCE.compare(a.getName(), b.getName()));
        List<String> orderList = new ArrayList<String>();
        for (PersistenceStructure s : folders) {
            orderList.add(getId(s));
        }
        for (PersistenceStructure s : others) {
            orderList.add(getId(s));
        }
        Connection conn = null;
        try {
            conn = getDbConnection();
            writeOrderList(orderList, conn);
            conn.commit();
        } catch (SQLException e) {
            SqlPersistenceModel.rollbackIfPossible(conn);
            throw new PersistenceException("Could not sort " + getName(), e);
        } finally {
            SqlPersistenceModel.closeIfPossible(conn);
        }
        if (t == null) {
            notifyListenersContent();
        } else {
            ((PersistenceTransactionImpl) t).contentChanged(this);
        }
    }

    @Override
    public File export(PersistenceStructure structure, File destination, PersistenceTransaction t) throws PersistenceException {
        if (structure instanceof PersistenceContainer) {
            // A folder is exported as a directory with a legal name, and each child is exported by
            // its own container into it.
            File dir = new File(destination, ContainerUtils.getLegalName(structure.getName(), false));
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new PersistenceException("Could not create the folder " + dir.getAbsolutePath());
            }
            PersistenceContainer container = (PersistenceContainer) structure;
            Iterator<PersistenceStructure> it = container.list();
            while (it.hasNext()) {
                container.export(it.next(), dir, t);
            }
            return dir;
        }
        if (isPlainFile(structure)) {
            // The file is looked up in this container, so export has to be called on the
            // structure's parent, as the folder branch does with container.export.
            File file = new File(destination, structure.getName());
            try {
                copyFileTo(file);
            } catch (IOException e) {
                throw new PersistenceException("Could not export " + structure.getName(), e);
            }
            return file;
        }
        // Objects are written out by ContainerUtils, which returns the file it created.
        return ContainerUtils.export(structure.getObject(), destination);
    }

    @Override
    public Object fetchLazyObject(LazyReference<?> lazyReference) throws PersistenceExceptionUnchecked {
        PersistenceElement main = lazyReference.getMainObject();
        try {
            // The lazy part is read from the working copy of the main object's holder.
            File file = getSqlPersistenceModel().getWorkingCopy(getHolder(main).getId());
            return AbstractFileSystemPersistenceContainer.fetchLazyObject(file, lazyReference);
        } catch (IOException | PersistenceException e) {
            throw new PersistenceExceptionUnchecked("Could not read " + main.getName(), e);
        }
    }

    @Override
    public int allocateObjectId(PersistenceElement main, Object o) throws IOException {
        File file;
        try {
            file = getSqlPersistenceModel().getWorkingCopy(getHolder(main).getId());
        } catch (PersistenceException e) {
            throw new IOException(e);
        }
        // The new id comes from the packed file opened for multi-use, so it is allocated within
        // that object's file.
        try (PackedFile pf = PackedFileImpl.getPackedFileForMultiUse(file)) {
            return pf.allocateNewId();
        }
    }

    @Override
    public void startUpdate(ClcObjectHolder holder) throws PersistenceException {
        checkWritePermission();
        // First step of a two-step save: only the working copy is rewritten here, and the database
        // changes at commitUpdate.
        File file = getSqlPersistenceModel().getWorkingCopy(holder.getId());
        try {
            checkNotOutOfDate(file, holder.getName(), holder.getSaveCount());
            try (PackedFile pf = PackedFileImpl.getPackedFile(file)) {
                if (holder.getObjectVersion() < 3) {
                    holder.setObjectVersion(3);
                }
                // The save count is raised after the out-of-date check passes, as in update.
                holder.incrementSaveCount();
                pf.writeMainObject(holder);
            }
        } catch (IOException e) {
            throw new PersistenceException("Could not save " + holder.getName(), e);
        }
    }

    @Override
    public void commitUpdate(String mainId, LuceneDocument doc, int lazyId) throws PersistenceException {
        SqlPersistenceModel model = getSqlPersistenceModel();
        Connection conn = null;
        try {
            conn = getDbConnection();
            File file = model.getWorkingCopy(mainId, conn);
            // The working copy is stored without passing a name; failure rolls back and drops the
            // working copy.
            model.storeWorkingCopy(mainId, null, file, conn);
            conn.commit();
        } catch (SQLException | IOException e) {
            SqlPersistenceModel.rollbackIfPossible(conn);
            model.discardWorkingCopy(mainId);
            throw new PersistenceException("Could not save " + mainId, e);
        } finally {
            SqlPersistenceModel.closeIfPossible(conn);
        }
        // The index is updated only after a successful commit.
        model.index(doc, true);
    }

    @Override
    public boolean startInsertBefore(ClcObjectHolder holder, PersistenceStructure reference) throws PersistenceException {
        checkWritePermission();
        SqlPersistenceModel model = getSqlPersistenceModel();
        String idPrependedWithLocation = PersistenceUtil.getIdPrependedWithLocation(model, holder);
        // An id already present in the location makes the method return false without writing
        // anything.
        if (persistenceModelContains(idPrependedWithLocation)) {
            return false;
        }
        holder.setId(idPrependedWithLocation);
        Connection conn = null;
        try {
            conn = getDbConnection();
            holder.setName(findUniqueName(holder.getName(), false, conn));
            // The commit only ends the name lookup; no row exists until commitInsert.
            conn.commit();
            File file = model.createWorkFile();
            try (PackedFile pf = PackedFileImpl.getPackedFile(file)) {
                holder.incrementSaveCount();
                pf.writeMainObject(holder);
            }
            // The model keeps the work file, name and reference until commitInsert ends the
            // pending insert under the same id.
            model.startPendingInsert(holder.getId(), file, holder.getName(), reference);
        } catch (SQLException | IOException e) {
            throw new PersistenceException("Could not save " + holder.getName(), e);
        } finally {
            SqlPersistenceModel.closeIfPossible(conn);
        }
        // The parent is set only once the pending insert has been recorded.
        holder.setParent(this);
        return true;
    }

    @Override
    public void commitInsert(String insertId, LuceneDocument doc, int lazyId) throws PersistenceException {
        SqlPersistenceModel model = getSqlPersistenceModel();
        SqlPersistenceModel.PendingInsert pending = model.endPendingInsert(insertId);
        // No pending insert under this id, whether never started or already ended, is an error.
        if (pending == null) {
            throw new PersistenceException("No save of " + insertId + " was started");
        }
        Connection conn = null;
        try {
            conn = getDbConnection();
            model.insertElementRow(insertId, getId(), pending.name, pending.file, conn);
            List<String> orderList = readOrderList(conn);
            // With order [a, b] and reference b, the result is [a, new, b]; a null reference, or
            // one not in the list, appends at the end.
            int index = pending.referenceId == null ? -1 : orderList.indexOf(pending.referenceId);
            if (index >= 0) {
                orderList.add(index, insertId);
            } else {
                orderList.add(insertId);
            }
            writeOrderList(orderList, conn);
            conn.commit();
            count++;
        } catch (SQLException | IOException e) {
            SqlPersistenceModel.rollbackIfPossible(conn);
            // The pending entry was already removed from the model, so its work file is deleted
            // and the insert cannot be committed again.
            pending.file.delete();
            throw new PersistenceException("Could not save " + pending.name, e);
        } finally {
            SqlPersistenceModel.closeIfPossible(conn);
        }
        model.index(doc, false);
    }

    /**
     * An SQL location has no permissions of its own on folders: whoever can use the location can
     * read it.
     */
    @Override
    public void checkReadPermission() throws PersistenceException {
    }

    /**
     * An SQL location has no permissions of its own on folders: whoever can use the location can
     * write to it.
     */
    @Override
    public void checkWritePermission() throws PersistenceException {
    }

    @Override
    public List<PersistencePermissions> getPermissions() throws PersistenceException {
        // A new empty list on each call, as no permissions are kept.
        return new ArrayList<PersistencePermissions>();
    }

    @Override
    public void setPermission(String groupId, boolean canRead, boolean canWrite, boolean recurse) throws PersistenceException {
        throw new OperationNotAllowedException("Permissions are not supported on SQL locations.");
    }

    @Override
    public boolean equals(Object o) {
        // The classes must match exactly, so two different subclasses with the same id are not
        // equal; ids are compared with null treated as a value.
        if (o == null || !o.getClass().equals(getClass())) {
            return false;
        }
        String otherId = ((AbstractSqlPersistenceContainer) o).getId();
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        // Uses only the id, which keeps it consistent with equals.
        return id == null ? 0 : id.hashCode();
    }
}
