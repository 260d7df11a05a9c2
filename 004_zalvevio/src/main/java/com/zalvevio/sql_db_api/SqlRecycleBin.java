/*
 * Runs a SQL-backed recycle bin that records and permanently deletes recycled structures.
 * Structures moved in through moveBefore can get a row in extended_recycle_bin recording the user,
 * the time and the container they came from. remove, empty and emptyStructuresOlderThan delete
 * rows from the elements, containers or files tables, drop the matching extended entries and
 * remove ids from the Lucene full-text index. The restore queries (original container, removal
 * time, user) read that extended table and work only when the enabled flag given to the
 * constructor is set. Most database helpers here open their own connection, commit and close it;
 * deleteRecycleBinEntry instead uses and commits its caller's connection.
 */
package com.zalvevio.sql_db_api;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.OperationNotAllowedException;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.persistence.model.PersistenceTransactionImpl;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.persistence.model.RecycleBinRestoreSupport;
import com.zalvevio.api.base.persistence.model.RecycleBinRestoreSupportException;
import com.zalvevio.api.base.persistence.model.VoidResultHandler;
import com.zalvevio.api.clc.persistence.fulltextsearch.LuceneFront;
import com.zalvevio.api.clc.persistence.fulltextsearch.LuceneFrontException;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.datatypes.project.UnknownClcFileObject;
import com.zalvevio.sql_db_api.mysql.MySqlDriver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

import org.slf4j.Logger;

/**
 * SQL implementation of the recycle bin.
 */
class SqlRecycleBin
    extends AbstractSqlPersistenceContainer
    implements RecycleBinRestoreSupport
{
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Persistence, SqlRecycleBin.class);

    /**
     * The enabled flag decides whether extended_recycle_bin rows are written, deleted and queried;
     * with it off, the restore-support methods throw RecycleBinRestoreSupportException.
     */
    public SqlRecycleBin(PersistenceContainer parent, String id, String pathElement, boolean enabled)
    {
        super(parent, id, pathElement);
        // The bin's display name is its id.
        name = id;
        this.restoreSupportEnabled = enabled;
    }

    /**
     * Callback form of remove: the handler gets null on success, a PersistenceException as it was
     * thrown, or any other exception wrapped in a new PersistenceException.
     */
    @Override
    public void remove(VoidResultHandler handler, PersistenceStructure structure, PersistenceTransaction it) {
        try {
            remove(structure,it);
            handler.callHandler(null);
        } catch (Exception ex) {
            if (ex instanceof PersistenceException) {
                handler.callHandler(ex);
            } else {
                handler.callHandler(new PersistenceException(ex));
            }
        }
    }

    /**
     * Permanent deletion is allowed only for structures already in the recycle bin. The rows are
     * deleted first, then listeners or the transaction are told, and count is lowered last.
     */
    @Override
    public void remove(PersistenceStructure structure, PersistenceTransaction it) throws PersistenceException {
        if (!PersistenceUtil.isRecycled(structure)) {
            throw new PersistenceException("Cannot permanently remove " + structure.getName() + ". It is not in the recycle bin.");
        }

        int deleted = 0;
        try {
            deleted = deleteStructureRows(structure);
        } catch (SQLException sex) {
            throw new PersistenceException(sex);
        }

        // With no transaction, listeners hear of the removal at once; inside a transaction, the
        // transaction is told instead.
        if (it == null) {
            notifyListenersRemoved(new PersistenceStructure[] { structure });
        } else {
            ((PersistenceTransactionImpl)it).removed(this,structure);
        }
        
        
        // deleted is the row count of the single top-level DELETE in deleteStructureRows, so
        // sub-container rows removed separately are not subtracted here.
        this.count -= deleted;
    }

    /**
     * The old parent and the timestamp must be read before super.moveBefore, because after the
     * move the parent of what is this bin. The entry is written after the move and uses the
     * current session's user id.
     */
    @Override
    public void moveBefore(PersistenceStructure what, PersistenceTransaction it, PersistenceStructure beforeWhat) throws PersistenceException {
        PersistenceContainer oldPar = what.getParent();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        super.moveBefore(what,it,beforeWhat);
        insertRecycleBinEntry(what, this.getAuthenticator().getSession().getUserId(), now, oldPar.getId());
    }
    

    /**
     * Moving the bin itself is refused through the handler, not by throwing; any other structure
     * is moved as usual with no beforeWhat target.
     */
    public void move(VoidResultHandler handler, PersistenceContainer toParent, PersistenceStructure what, PersistenceTransaction it) {
        if (this.equals(what)) {
            handler.callHandler(new OperationNotAllowedException("Recycle bin cannot be moved."));
            return;
        }
        super.moveBefore(handler, what, it, null); // move like other structures
    }

    /**
     * Depth-first, pre-order collection of ids. For a container A holding container B (which holds
     * C) and then element D, the list gets A, B, C, D. If listing one container fails, the error
     * is logged, that container's children are skipped and the ids already added stay.
     */
    private void addIdsRecursively(PersistenceStructure parent, List<String> appendTo)
    {
        appendTo.add(parent.getId());

        if (parent instanceof PersistenceContainer) {
            PersistenceContainer persCont = (PersistenceContainer)parent;
            try {
                Iterator<PersistenceStructure> iterator = persCont.list();
                while (iterator.hasNext()) {
                    PersistenceStructure s = iterator.next();
                    addIdsRecursively(s, appendTo);
                }
            } catch (PersistenceException persex) {
		        logger.error("Could not list " + parent.getName(), persex);
	        }
        }
    }

    /**
     * Each id is deleted from the index on its own, so one failure is logged and the rest still
     * run. Nothing happens when the model has no LuceneFront.
     */
    public void removeRecycledFromIndex(List<String> ids)
    {
        LuceneFront lf = ((SqlPersistenceModel)getPersistenceModel()).getLuceneFront();
        if (lf != null) {
            for (String id : ids) {
                try {
                    lf.delete(id);
                } catch (LuceneFrontException lfe) {
			        logger.error("", lfe);
                }
            }
        }
    }

    /**
     * Writes anything only when reading the order list fails: it then stores an empty list and
     * commits. A successful read leaves the list untouched. If no connection can be had, it logs
     * and returns.
     */
    private void resetOrderList()
    {
        Connection conn = null;
        try {
            conn = getDbConnection();
        } catch (SQLException sex) {
		    logger.error("", sex);
            return;
        }

        try {
            readOrderList(conn);
        } catch (SQLException sex) {
		    logger.error("Error reading orderlist while emptying recycle bin", sex);
		    logger.error("Deleting orderlist");
            try {
                writeOrderList(new ArrayList<String>(),conn);
                conn.commit();
            } catch (SQLException sex2) {
                logger.error("Could not write order list for recycle bin", sex2);
            }
        } finally {
            SqlPersistenceModel.closeIfPossible(conn);
        }
    }

    /**
     * Stores an empty order list without reading it first; errors are logged, not thrown.
     */
    private void clearOrderList()
    {
        Connection conn = null;
        try {
            conn = getDbConnection();
            writeOrderList(new ArrayList<String>(),conn);
            conn.commit();
        } catch (SQLException sex) {
		    logger.error("", sex);
        } finally {
            SqlPersistenceModel.closeIfPossible(conn);
        }
    }

    /**
     * Empties all of the recycle bin, that is, permanently removes all
     * structures.
     */
    @Override
    public void empty()
    {
		// Runs before the deletions, so an order list that can't be read is reset before the bin
		// is iterated.
		resetOrderList();
        Iterator<PersistenceStructure> iterator;
        try {
            // The first exception ends the loop and leaves the remaining structures in place. The
            // order list is still cleared, the count reloaded and listeners notified afterwards.
            iterator = list();
            while (iterator.hasNext())
            {
                PersistenceStructure next = iterator.next();
                deleteStructureRows(next);
            }
		} catch (Exception ex) {
		    logger.error("", ex);
		}
		clearOrderList();
        // The count is reloaded from the database, because the loop may stop partway and a running
        // tally would be wrong.
        reloadCount();
        notifyListenersContent();
    }

    /**
     * Called only for the MySQL driver. For each non-empty list of sub-container ids from the
     * model, it builds a quoted, comma-separated IN list and deletes those rows in one statement;
     * for example, ids x and y give IN ('x','y').
     */
    private void deleteContainerRows(PersistenceContainer structure, Connection conn) throws SQLException, PersistenceException
    {
        List<List<String>> childLists = ((SqlPersistenceModel)getPersistenceModel()).getSubContainerIds(structure,conn);
        // No sub-containers means no statement is created.
        if (childLists.size() == 0)
            return;

        Statement stmt = conn.createStatement();

        for (List<String> list : childLists)
        {
            // An empty list is skipped, because IN () with no values is not valid SQL.
            if (list.size() == 0)
                continue;
            StringBuilder idListString = new StringBuilder();
            Iterator<String> strIt = list.iterator();

            while (strIt.hasNext())
            {
                String ent = strIt.next();
                idListString.append("'");
                idListString.append(ent);
                idListString.append("'");
                if (strIt.hasNext())
                    idListString.append(",");

            }
            ((SqlPersistenceModel)getPersistenceModel()).clearContainerMap();
            // The model's container map is cleared just before each delete, so cached container
            // data is dropped once any of these rows go.
            stmt.executeUpdate("DELETE FROM containers WHERE id IN (" + idListString.toString() + ")");
        }
        stmt.close();
    }


    /**
     * Deletes the rows of the given structure.
     * @return number of actual rows deleted.
     */
   private int deleteStructureRows(PersistenceStructure structure)
            throws SQLException, PersistenceException
    {
		// Picks the table and key by structure kind, runs one delete, removes the extended entry,
		// commits, and only then updates the full-text index. The return value is the row count of
		// that single delete.
		int numActuallyDeleted = 0;
        Connection conn = null;
        try {
            conn = getDbConnection();
            List<String> idList = new ArrayList<String>(); //we only need the id to remove the index entry, so that is all we keep in memory
            String query = null;
            String key = null;
            // For containers, all descendant ids are collected for index removal, and the
            // container row is deleted by its own id.
            if (structure instanceof PersistenceContainer)
            {
                // Ids are gathered before any DELETE runs, so the listing still sees the whole
                // subtree.
                addIdsRecursively(structure, idList);
                query = "DELETE FROM containers WHERE id=?";
                key = structure.getId();

                // Only the MySQL driver gets an explicit delete of sub-container rows here.
                if (((SqlPersistenceModel)getPersistenceModel()).getSqlDriver() instanceof MySqlDriver) {
                    deleteContainerRows((PersistenceContainer)structure, conn);
                }

            }
            else
            {
                // Under file types, an unknown file object wrapping an original holder is deleted
                // as that holder's element row; other file objects are deleted from files by name.
                if (FileObject.class.isAssignableFrom(structure.getType())) {
                    if (structure instanceof UnknownClcFileObject && ((UnknownClcFileObject)structure).getOriginalHolder() != null) {
                        query = "DELETE FROM elements WHERE id=?";
                        key = ((UnknownClcFileObject)structure).getOriginalHolder().getId();
                    } else {
                        query = "DELETE FROM files WHERE name=?";
                        key = structure.getName();
                    }
                } else {
                    // Every other non-container structure is deleted from elements by its own id.
                    query = "DELETE FROM elements WHERE id=?";
                    key = structure.getId();
                }
            }
            ((SqlPersistenceModel)getPersistenceModel()).clearContainerMap();
            PreparedStatement stmt = conn.prepareStatement(query);
            stmt.setString(1, key);

            numActuallyDeleted = stmt.executeUpdate();
            stmt.close();
            // This call uses the same connection, so with restore support on, its commit also
            // commits the delete above.
            deleteRecycleBinEntry(structure, conn);

            // With restore support off, this commit is the one that makes the delete stick.
            conn.commit();

            // For non-containers idList is empty, so the index delete of structure.getId() just
            // below is what removes their entry. For containers, that id was already in idList.
            removeRecycledFromIndex(idList);
            LuceneFront lf = ((SqlPersistenceModel)getPersistenceModel()).getLuceneFront();
            if (lf != null)
            {
                try {
                    lf.delete(structure.getId());
                } catch (LuceneFrontException ioex) {
		            logger.error("", ioex);
                }
            }


        } catch (SQLException sex) {
            // Only SQL failures roll back; the connection is closed in every case by the finally
            // block.
            SqlPersistenceModel.rollbackIfPossible(conn);
            throw sex;
        } finally {
            SqlPersistenceModel.closeIfPossible(conn);
        }

        return numActuallyDeleted;
    }


    /**
     * Inserts a new entry in the <CODE>extended_recycle_bin</CODE> table.
     * @param structure the structure which was deleted
     * @param userId the user who performed the delete
     * @param deleteDate the time it was deleted
     * @param containerId the id of the container from which it was deleted
     */
    private void insertRecycleBinEntry(PersistenceStructure structure, String userId, Timestamp deleteDate, String containerId)
    {
        // With restore support off, moves into the bin leave no extended record.
        if (!isRecycleBinRestoreSupportEnabled()) {
            return;
        }

        Connection conn = null;
        PreparedStatement ps = null;
        
        try {
            conn = getDbConnection();

            // Values are bound by position: element id, container id, file name, user id, delete
            // date and source container id, in that order. For each structure kind exactly one of
            // the first three is non-null.
            ps = conn.prepareStatement("INSERT INTO extended_recycle_bin VALUES(?, ?, ?, ?, ?, ?)");

            //element and container id are used for regular containers and data type objects
            //file name is used for "de-elementized" file objects
            //user id and delete date are used in all cases
            if (structure instanceof PersistenceContainer) {
                ps.setString(1, null);
                ps.setString(2, structure.getId());
                ps.setString(3, null);
            } else if (FileObject.class.isAssignableFrom(structure.getType()) && (!(structure instanceof UnknownClcFileObject) || ((UnknownClcFileObject)structure).getOriginalHolder() == null)) {
                // Plain file objects, and unknown file wrappers without an original holder, are
                // recorded by file name. Wrappers that have a holder fall through to the element
                // branch, keyed by their own id.
                ps.setString(1, null);
                ps.setString(2, null);
                ps.setString(3, ((FileObject)structure).getName());
            } else {
                ps.setString(1, structure.getId());
                ps.setString(2, null);
                ps.setString(3, null);
            }

            ps.setString(4, userId);
            ps.setTimestamp(5, deleteDate);
            ps.setString(6,containerId);

            int rowsAffected = ps.executeUpdate();

            // The assert only runs with assertions enabled; otherwise the row count is not
            // checked.
            assert rowsAffected == 1;
            conn.commit();
            
        } catch (SQLException sex) {
            // Failures are rolled back and logged but not thrown, so the move into the bin stands
            // even when its record is not written.
            SqlPersistenceModel.rollbackIfPossible(conn);
		    logger.error("", sex);
        } finally {
            SqlPersistenceModel.closeIfPossible(ps);
            SqlPersistenceModel.closeIfPossible(conn);
        }
    }


    /**
     * Removes relevant extended recycle bin entries from the table if there
     * are any. This is essentially the same as the insert version.
     * @param structure the structure that was permanently removed
     * @param conn the connection to use (assumed to not be null)
     */
    void deleteRecycleBinEntry(PersistenceStructure structure, Connection conn)
    {
        // With restore support off there are no entries, so nothing is deleted.
        if (!isRecycleBinRestoreSupportEnabled()) {
            return;
        }
        
        PreparedStatement st = null;
        StringBuilder query = null;

        try {
            query = new StringBuilder();
            String key;

            query.append("DELETE FROM ").append("extended_recycle_bin").append(" WHERE ");
            // The file test comes before the container test, and the key columns match those used
            // by fetchRecycleObjectInfo.
            if (FileObject.class.isAssignableFrom(structure.getType()) && (!(structure instanceof UnknownClcFileObject) || ((UnknownClcFileObject)structure).getOriginalHolder() == null)) {
                query.append("file_name_=?");
                key = ((FileObject)structure).getName();
            } else if (structure instanceof PersistenceContainer) {
                query.append("container_id_=?");
                key = structure.getObject().getId();
            } else {
                query.append("element_id_=?");
                key = structure.getId();
            }

            st = conn.prepareStatement(query.toString());
            st.setString(1, key);
            // execute returns false when the statement yields an update count, as a DELETE does;
            // the assert relies on that.
            boolean success = st.execute();

            assert !success;
            
            // This commits everything pending on the caller's connection, not just this delete.
            conn.commit();
            
        } catch (SQLException sex) {
            if (query != null) {
                logger.error("Error executing query: " + query.toString(), sex);
            } else {
		        logger.error("", sex);
            }

            // Rollback also undoes uncommitted work the caller did on this connection. The
            // connection itself is left open because the caller owns it; only the statement is
            // closed.
            SqlPersistenceModel.rollbackIfPossible(conn);
        } finally {
            SqlPersistenceModel.closeIfPossible(st);
        }
    }

    /**
     * Always returns 0; getIcon uses count() rather than this.
     */
    public long size() {
        return 0;
    }

    /**
     * An SQL location has one recycle bin, shared by all users.
     */
    @Override
    public String getRecycleBinUserId() {
        return null;
    }

    /**
     * Holder-class idiom: the JVM initializes LazyInitialized only on first access, so both icons
     * load on the first getIcon call, not when SqlRecycleBin is loaded.
     */
    private static final class LazyInitialized {

        private static final Icon trashIcon =
            IconLoader.loadIcon("actions/trash_16_n_p.png");

        private static final Icon fullTrashIconIcon =
            IconLoader.loadIcon("actions/fulltrash_16_n_p.png");
    }

    /**
     * An empty bin (count() of 0) shows the empty-trash icon; anything else shows the full one.
     */
    @Override
    public Icon getIcon() {
        if (count() == 0)
            return LazyInitialized.trashIcon;
        else
            return LazyInitialized.fullTrashIconIcon;
    }

    /**
     * The open and closed states share one icon.
     */
    public Icon getOpenIcon() {
        return getIcon();
    }

    /**
     * Determines the original container that the given structure was in
     * before it was moved to the recycle bin. If the original container does
     * not exist anymore, an exception is thrown. See
     * <code>getRemoveTime(PersistenceStructure object).</code>
     * @param object the thing that was deleted
     * @return the container
     * @throws RecycleBinRestoreSupportException if something was wrong
     * @throws OperationNotAllowedException if the original container can no
     * longer be found
     * @throws PersistenceException if something else goes wrong 
     */
    @Override
    public PersistenceContainer getOriginalContainer(PersistenceStructure object) throws RecycleBinRestoreSupportException, PersistenceException {
        // fetchRecycleObjectInfo throws if restore support is off. The stored container id is then
        // resolved in this order: the model's own id, an existing structure (a container itself,
        // or the parent of a non-container), and otherwise an OperationNotAllowedException.
        SqlRecycleObjectInfo info = fetchRecycleObjectInfo(object);
        PersistenceStructure strct = getPersistenceModel().fetch(info.getOriginalContainer());

        // A stored id equal to the model's id means the structure was removed from the top level,
        // so the model itself is the container.
        if (info.getOriginalContainer().equals(getPersistenceModel().getId())) {
            return getPersistenceModel();
        } else if (getPersistenceModel().exists(info.getOriginalContainer())) {
            if (strct instanceof PersistenceContainer) {
                return (PersistenceContainer)strct;
            } else {
                // If the stored id names a non-container, its parent is returned as the restore
                // target.
                return strct.getParent();
            }
        } else {
            throw new OperationNotAllowedException("Original folder can no longer be found in " + getPersistenceModel().getName() + ". Just drag " + object.getName() + " to where you want it instead.");
        }
    }

    /**
     * Determines the time the given structure was removed.
     * @param object the thing that was deleted
     * @return the date
     * @throws RecycleBinRestoreSupportException if something was wrong
     * @throws PersistenceException if something else goes wrong
     */
    @Override
    public Date getRemoveTime(PersistenceStructure object) throws RecycleBinRestoreSupportException, PersistenceException {
        // Each accessor runs its own query, so asking for the time and the user issues two
        // database reads.
        return fetchRecycleObjectInfo(object).getDate();
    }

    /**
     * Determines who removed the given structure.
     * @param object the thing that was deleted
     * @return the user at the time of deletion
     * @throws RecycleBinRestoreSupportException if something was wrong
     * @throws PersistenceException if something else goes wrong
     */
    @Override
    public String getUser(PersistenceStructure object) throws RecycleBinRestoreSupportException, PersistenceException {
        return fetchRecycleObjectInfo(object).getUser();
    }

    /**
     * Returns the info stored about when the recycle object was deleted.
     * @param object the thing that was deleted
     * @return the stored recycle information
     * @throws PersistenceException if something goes wrong
     */
    private SqlRecycleObjectInfo fetchRecycleObjectInfo(PersistenceStructure object) throws PersistenceException {
        // The enabled check runs before any connection is opened.
        checkRestoreSupportEnabled();

        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        StringBuilder query = null;
        
        try {
            conn = getDbConnection();

            query = new StringBuilder();
            String key;
            query.append("SELECT * FROM ").append("extended_recycle_bin").append(" WHERE ");
            
            if (FileObject.class.isAssignableFrom(object.getType()) && (!(object instanceof UnknownClcFileObject) || ((UnknownClcFileObject)object).getOriginalHolder() == null)) {
                query.append("file_name_=?");
                key = ((FileObject)object).getName();
            } else if (object instanceof PersistenceContainer) {
                query.append("container_id_=?");
                key = object.getId();
            } else {
                query.append("element_id_=?");
                key = object.getId();
            }

            st = conn.prepareStatement(query.toString());
            st.setString(1, key);
            rs = st.executeQuery();

            // SqlRecycleObjectInfo must read everything it needs from rs right here, because the
            // finally block closes the statement and connection, and with them the result set.
            return new SqlRecycleObjectInfo(rs);
            
        } catch (SQLException sex) {
            if (query != null) {
		        logger.error("", sex);
                throw new PersistenceException("Problem executing query: " + query.toString(), sex);
	        }
            else
            {
		        logger.error("", sex);
                throw new PersistenceException("Problem executing query", sex);
            }
        } finally {
            // rs is not closed directly; closing its statement closes it under JDBC rules.
            SqlPersistenceModel.closeIfPossible(st);
            SqlPersistenceModel.closeIfPossible(conn);
        }
    }

    /**
     * Whether the extended recycle bin restore support is enabled.
     */
    private boolean restoreSupportEnabled = false;

    @Override
    public boolean isRecycleBinRestoreSupportEnabled() {
        // The value is fixed by the constructor and never changed afterwards.
        return this.restoreSupportEnabled;
    }

    /**
     * Checks the enabled status, throwing an exception if disabled.
     */
    private void checkRestoreSupportEnabled() throws RecycleBinRestoreSupportException {
        // Guards every restore-support query and emptyStructuresOlderThan.
        if (!isRecycleBinRestoreSupportEnabled()) {
            throw new RecycleBinRestoreSupportException("The additional methods defined in RecycleBinRestoreSupport is not enabled. Use isRecycleBinRestoreSupportEnabled() to check this.");
        }
    }
    

    /**
     * Permanently removes from the recycle bin all the structures directly in
     * it that were removed longer ago than the given duration.
     * @param durationInMillis the age of the structures to be removed in ms
     * @throws RecycleBinRestoreSupportException if restore support is not enabled
     * @throws PersistenceException if something goes wrong
     */
    @Override
    public void emptyStructuresOlderThan(long durationInMillis) throws RecycleBinRestoreSupportException, PersistenceException {
        // Runs in two phases. First, direct children of this bin whose extended entry is older
        // than the cut-off are deleted from elements, containers and files, and that work is
        // committed. Then, on a new connection, extended entries whose target row no longer exists
        // are deleted and committed, and the count is reloaded.
        checkRestoreSupportEnabled();

        final String elemIdColumnName = "element_id_";
        final String cntIdColumnName = "container_id_";
        final String fileIdColumnName = "file_name_";

        long startTime = System.currentTimeMillis();

        // The cut-off is now minus the duration. For example, a duration of 604800000 ms (seven
        // days) at time T removes entries with date_ earlier than T - 604800000.
        Timestamp cutOffTime = new Timestamp(startTime - durationInMillis);
        
        Connection conn = null;
        PreparedStatement ps = null;
        
        try {
            conn = getDbConnection();

            //first delete elements
            String stmt = buildDeleteOlderQuery("elements", "id", elemIdColumnName);
            ps = conn.prepareStatement(stmt);

            // The parent filter limits each delete to structures sitting directly in this bin;
            // nested items go only with their container's row.
            ps.setString(1, getId());
            ps.setTimestamp(2, cutOffTime);
            boolean o = ps.execute();

            // A DELETE yields an update count, not a result set, so execute returns false.
            assert o == false;
            ps.close();

            //and then containers
            stmt = buildDeleteOlderQuery("containers", "id", cntIdColumnName);
            ps = conn.prepareStatement(stmt);

            ps.setString(1, getId());
            ps.setTimestamp(2, cutOffTime);
            o = ps.execute();

            assert o == false;
            ps.close();

            //and finally files
            stmt = buildDeleteOlderQuery("files", "name", fileIdColumnName);
            ps = conn.prepareStatement(stmt);

            ps.setString(1, getId());
            ps.setTimestamp(2, cutOffTime);
            o = ps.execute();

            assert o == false;
            ps.close();
            
            // The first phase is committed and its connection closed, so a later failure in the
            // orphan cleanup cannot undo these deletes.
            conn.commit();
            conn.close();


            //remove orphaned entries
            conn = getDbConnection();

            // Removes element entries with no matching elements row. This covers the rows just
            // deleted and any removed by other paths.
            stmt = "DELETE FROM extended_recycle_bin WHERE extended_recycle_bin.element_id_ IS NOT NULL " +
                    "AND NOT EXISTS (SELECT id FROM elements WHERE " +
                    "extended_recycle_bin.element_id_ = elements.id)";

            ps = conn.prepareStatement(stmt);
            o = ps.execute();
            
            assert o == false;
            ps.close();

            // Same cleanup for container entries, matched against containers.id.
            stmt = "DELETE FROM extended_recycle_bin WHERE extended_recycle_bin.container_id_ IS NOT NULL " +
                    "AND NOT EXISTS (SELECT container_id_ FROM containers WHERE " +
                    "extended_recycle_bin.container_id_ = containers.id)";
            ps = conn.prepareStatement(stmt);
            o = ps.execute();

            assert o == false;
            ps.close();

            // Same cleanup for file entries, matched by name against files.
            stmt = "DELETE FROM extended_recycle_bin WHERE extended_recycle_bin.file_name_ IS NOT NULL " +
                    "AND NOT EXISTS (SELECT file_name_ FROM files WHERE " +
                    "extended_recycle_bin.file_name_ = files.name)";

            ps = conn.prepareStatement(stmt);
            o = ps.execute();

            assert o == false;
            ps.close();

            conn.commit();

            //then we need to make sure the recycle bin count is loaded again
            reloadCount();
            
        } catch (SQLException sex) {
            // The rollback only touches the phase that has not yet been committed.
            SqlPersistenceModel.rollbackIfPossible(conn);
            throw new PersistenceException(sex);
        } finally {
            SqlPersistenceModel.closeIfPossible(conn);
            SqlPersistenceModel.closeIfPossible(ps);
        }
    }


    /**
     * Helper method in <CODE>emptyStructuresOlderThan</CODE>
     */
    private String buildDeleteOlderQuery(String tableName, String keyName, String joinFromColumnName)
    {
        // Builds a two-parameter delete: first the parent id, then the cut-off time. The default
        // form is a multi-table join delete; for example, ("elements", "id", "element_id_") gives
        // DELETE other FROM extended_recycle_bin erb, elements other WHERE other.parent = ? AND
        // erb.element_id_ = other.id AND erb.date_ < ?.
        String baseQueryDeleteTemplate = "DELETE other FROM extended_recycle_bin erb, " +
                tableName + " other WHERE other.parent = ? AND " +
                "erb." + joinFromColumnName + " = other." + keyName +
                " AND erb.date_ < ?";

        SqlDriver sqlDrv = ((SqlPersistenceModel)getPersistenceModel()).getSqlDriver();
        // Oracle, PostgreSQL and H2 get an EXISTS subquery instead, with the same two parameters
        // in the same order.
        if (SqlDriver.ORACLESQL.isThisType(sqlDrv.getName()) ||
            SqlDriver.POSTGRESQL.isThisType(sqlDrv.getName()) ||
            SqlDriver.H2SQL.isThisType(sqlDrv.getName())) {

            //oracle (and postgresql) does not support multi-table delete
            baseQueryDeleteTemplate = "DELETE FROM " + tableName + " other WHERE other.parent = ? AND " +
                    "EXISTS (SELECT other.id FROM " +
                    "extended_recycle_bin erb WHERE " +
                    "erb." +joinFromColumnName + " = other." + keyName + " AND erb.date_ < ?)";
        }

        return baseQueryDeleteTemplate;
    }




    @Override
    public void checkReadPermission() throws PersistenceException
    {
        // Reads and writes share one rule.
        checkOwnerOrAdminAccess();
    }


    @Override
    public void checkWritePermission() throws PersistenceException
    {
        checkOwnerOrAdminAccess();
    }


    private void checkOwnerOrAdminAccess() throws PersistenceException
    {
         // A bin whose id matches the model's recycle bin passes with no further check. Any other
         // bin needs admin permission.
         if (!(this.getId().equals(getPersistenceModel().getRecycleBin().getId())))
        {
            if (getAuthenticator() != null) {
                try {
                    getAuthenticator().checkAdminPermission();
                    // A failed admin check is swallowed and replaced below by the generic access
                    // message. With no authenticator, access is always refused.
                    return; //which will not throw if we are actually executing as an admin
                } catch (PersistenceException ex) {
                    //ignore
                }
            }
            throw new PersistenceException("Only user who owns the recycle bin or administrators can access it.");
        }
    }

}
