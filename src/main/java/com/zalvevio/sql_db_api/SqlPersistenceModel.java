/*
 * Keeps a location's folders, elements, files and custom attributes in an SQL database reached
 * over JDBC, and gives the rest of the program a persistence model over it. Each operation opens
 * its own connection with getConnection and commits or rolls back before closing it.
 * updateActiveFlag reads the parentless container row to learn the location's id and name, and
 * creates the recycle bin on the first successful read. fetch resolves an id by looking in the
 * containers, elements and files tables in that order, then resolving the parent the same way.
 * Element data is handled through temporary working copies keyed by element id and stored version,
 * while full-text search goes through an optional LuceneFront and custom attributes are serialized
 * into the location row.
 */
package com.zalvevio.sql_db_api;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.fulltext.LuceneDocument;
import com.zalvevio.api.base.persistence.fulltext.LuceneQuery;
import com.zalvevio.api.base.persistence.model.IndexStatus;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceListener;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceStructureScore;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.persistence.model.PersistenceTransactionImpl;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.persistence.model.SearchResult;
import com.zalvevio.api.base.persistence.model.SearchResultMetadataAssociation;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.persistence.file.PackedFile;
import com.zalvevio.api.clc.persistence.file.PackedFileImpl;
import com.zalvevio.api.clc.persistence.fulltextsearch.FullTextSearchResult;
import com.zalvevio.api.clc.persistence.fulltextsearch.LuceneFront;
import com.zalvevio.api.clc.persistence.fulltextsearch.LuceneFrontException;
import com.zalvevio.api.clc.persistence.fulltextsearch.SearchException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.project.LocationObject;
import com.zalvevio.api.free.framework.persistence.model.PersistenceModelDescriptionBean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.swing.Icon;

import org.slf4j.Logger;

/**
 * A location kept in an SQL database. The tables are made by the scripts
 * <CODE>createTables&lt;driver&gt;.sql</CODE> and <CODE>createData.sql</CODE>; the latter adds the
 * row of the location itself (the container row without a parent) and the row of its recycle bin.
 * Objects are kept in the program's packed file form; each object that is read or written has a
 * working copy in a temporary folder, which is fetched again when the stored version changes.
 */
public class SqlPersistenceModel extends AbstractSqlPersistenceContainer implements PersistenceModel, Cleanupable {

    /**
     * Used for unreachable-database messages and by the static close and rollback helpers, which
     * log their failures at debug level.
     */
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Persistence, SqlPersistenceModel.class);

    /**
     * Id and name of the recycle bin row that createData.sql adds.
     */
    static final String RECYCLE_BIN_ID = "Recycle Bin";

    /**
     * Read on every getConnection and getAddress call, so the address and the connection URL
     * always follow these settings.
     */
    private final SqlDbParameters params;
    private final SqlDriver sqlDriver;
    private final Authenticator authenticator;
    /**
     * Stays null until setLuceneFront is called; while null, index does nothing and both searches
     * return empty iterators.
     */
    private LuceneFront luceneFront;
    /**
     * Written by updateActiveFlag and read by isActive; volatile so a value written on one thread
     * is seen on another.
     */
    private volatile boolean active = false;
    /**
     * Package-visible and volatile; cleanup sets it to true and nothing in this class sets it
     * back.
     */
    volatile boolean stopped = false;
    /**
     * Null until the first updateActiveFlag call that reads the location row, so getRecycleBin
     * returns null before that.
     */
    private SqlRecycleBin recycleBin;
    private final ActiveFlagThread activeFlagThread;

    /**
     * The map is concurrent, but each per-structure list is a plain ArrayList that every access
     * guards by synchronizing on the list itself.
     */
    private final Map<String, List<PersistenceListener>> listeners = new ConcurrentHashMap<String, List<PersistenceListener>>();
    /**
     * A plain HashMap, so every access synchronizes on the map; it keeps one container object per
     * folder id so all callers share the same instance.
     */
    private final Map<String, AbstractSqlPersistenceContainer> containerMap = new HashMap<String, AbstractSqlPersistenceContainer>();
    /**
     * Also the lock that guards workDir in createWorkFile.
     */
    private final Map<String, WorkingCopy> workingCopies = new HashMap<String, WorkingCopy>();
    /**
     * Concurrent because entries are added and removed without any other lock held.
     */
    private final Map<String, PendingInsert> pendingInserts = new ConcurrentHashMap<String, PendingInsert>();
    /**
     * Created lazily by createWorkFile and made again under a new random name if it no longer
     * exists.
     */
    private File workDir;

    /**
     * Pairs a temporary file with the version column value it was copied from or stored as;
     * getWorkingCopy compares that value with the database to decide whether to reuse the file.
     */
    private static final class WorkingCopy {
        final File file;
        final int version;

        WorkingCopy(File file, int version) {
            this.file = file;
            this.version = version;
        }
    }

    /**
     * An object whose saving was started by startInsertBefore and is ended by commitInsert.
     */
    static final class PendingInsert {
        final File file;
        final String name;
        /**
         * The id of the reference structure given to startPendingInsert, or null when none was
         * given.
         */
        final String referenceId;

        PendingInsert(File file, String name, String referenceId) {
            this.file = file;
            this.name = name;
            this.referenceId = referenceId;
        }
    }

    /**
     * Holder class: the two icons are loaded when getIcon or getOpenIcon first touches it, not
     * when SqlPersistenceModel is loaded.
     */
    private static final class LazyInitialized {
        private static final Icon CLOSED_ICON = IconLoader.loadIcon("navigator/location_closed_16_n_p.png");
        private static final Icon OPEN_ICON = IconLoader.loadIcon("navigator/location_open_16_n_p.png");
    }

    public SqlPersistenceModel(SqlDbParameters params, Authenticator authenticator) {
        // The model has no parent, and its id and name stay null until updateActiveFlag reads the
        // location row; until then getId and getName return the address.
        super(null, null, null);
        this.params = params;
        this.authenticator = authenticator;
        // The driver is chosen from the driver setting in the parameters.
        this.sqlDriver = SqlDriver.createDriver(params.getDriver());
        // getAddress needs params and sqlDriver, so both must be assigned before this line builds
        // the thread name.
        this.activeFlagThread = new ActiveFlagThread(this, "SQL location " + getAddress());
        // A daemon thread does not keep the JVM running after the other threads end; cleanup
        // interrupts it.
        this.activeFlagThread.setDaemon(true);
        this.activeFlagThread.start();
    }

    /**
     * The address as createData.sql writes it into the id of the location row:
     * <CODE>&lt;driver&gt;:&lt;host&gt;/&lt;databasename&gt;</CODE>.
     */
    private String getAddress() {
        // With a connection string, the driver turns that string into the URL and the URL is the
        // address.
        if (params.getUseConnectionString()) {
            return sqlDriver.getUrl(params.getConnectionString());
        }
        // Otherwise the address is driver name, colon, host, slash and the driver's short form of
        // the database name.
        return sqlDriver.getName() + ":" + params.getHost() + "/" + sqlDriver.getShortDbName(params.getDatabaseName());
    }

    public SqlDriver getSqlDriver() {
        return sqlDriver;
    }

    public void setLuceneFront(LuceneFront luceneFront) {
        this.luceneFront = luceneFront;
    }

    public LuceneFront getLuceneFront() {
        return luceneFront;
    }

    /**
     * Opens a connection to the database, without auto-commit and reading committed data only.
     */
    Connection getConnection() throws SQLException {
        try {
            // Called on every connection, and a missing driver class is rethrown as SQLException
            // so callers handle a single exception type.
            sqlDriver.loadDriver();
        } catch (ClassNotFoundException e) {
            throw new SQLException("SQL driver not available: " + sqlDriver.getName(), e);
        }
        String url;
        if (params.getUseConnectionString()) {
            url = sqlDriver.getUrl(params.getConnectionString());
        } else {
            // An empty or null port falls back to the driver's default port, turned into a string.
            String port = StringTools.isEmptyOrNull(params.getPort()) ? "" + sqlDriver.getDefaultPort() : params.getPort();
            url = sqlDriver.getUrl(params.getHost(), port, params.getDatabaseName());
        }
        Connection con = DriverManager.getConnection(url, params.getUsername(), params.getPassword());
        // With auto-commit off, every caller must commit or roll back; even read-only callers
        // commit before closing to end their transaction.
        con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        con.setAutoCommit(false);
        return con;
    }

    /**
     * The location is active while its row can be read from the database. The first read gives the
     * location its id and name.
     */
    public void updateActiveFlag() {
        // Any SQL failure leaves this false, so an unreachable database marks the location
        // inactive instead of throwing.
        boolean nowActive = false;
        Connection conn = null;
        try {
            conn = getConnection();
            // The location row is the container with no parent; createData.sql adds it.
            PreparedStatement st = conn.prepareStatement("SELECT id, name FROM containers WHERE parent IS NULL");
            ResultSet rs = st.executeQuery();
            if (rs.next()) {
                // Id and name are taken only on the first successful read; later changes to that
                // row are not picked up here.
                if (id == null) {
                    id = rs.getString(1);
                    name = rs.getString(2);
                }
                nowActive = true;
            }
            st.close();
            conn.commit();
        } catch (SQLException e) {
            logger.debug("SQL location " + getAddress() + " not reachable", e);
        } finally {
            closeIfPossible(conn);
        }
        // Synchronized so two concurrent calls cannot both see a null recycle bin and create two.
        synchronized (this) {
            if (nowActive && recycleBin == null) {
                recycleBin = new SqlRecycleBin(this, RECYCLE_BIN_ID, RECYCLE_BIN_ID, true);
                // Loads the bin's item count as soon as the bin is made.
                recycleBin.reloadCount();
            }
        }
        // Set after the recycle bin block, so the bin already exists when the flag first turns
        // true.
        active = nowActive;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void updateActive() {
        updateActiveFlag();
    }

    @Override
    public void cleanup() {
        // The stopped flag is set before the interrupt.
        stopped = true;
        activeFlagThread.interrupt();
        // Deletes every working copy file and empties the map; the work folder itself and the
        // files of pending inserts are not deleted here.
        synchronized (workingCopies) {
            for (WorkingCopy wc : workingCopies.values()) {
                wc.file.delete();
            }
            workingCopies.clear();
        }
    }

    @Override
    public String getId() {
        // Falls back to the address until the location row has been read once.
        return id == null ? getAddress() : id;
    }

    @Override
    public String getName() {
        return name == null ? getAddress() : name;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public String getLongDescription() {
        return "SQL database " + getName() + " (" + getAddress() + ")" + (isActive() ? "" : " - not reachable");
    }

    @Override
    public PersistenceContainer getParent() {
        return null;
    }

    @Override
    public SqlPersistenceModel getPersistenceModel() {
        return this;
    }

    @Override
    public ClcObject getObject() {
        // The location object is made once and reused, but its parent is set again on every call.
        if (folderObject == null) {
            folderObject = new LocationObject(this);
        }
        folderObject.setParent(getParent());
        return folderObject;
    }

    @Override
    public int getUsage() {
        // An inactive location reports zero usage without calling the inherited count.
        if (isActive()) {
            return super.getUsage();
        }
        return 0;
    }

    @Override
    public Icon getIcon() {
        return LazyInitialized.CLOSED_ICON;
    }

    @Override
    public Icon getOpenIcon() {
        return LazyInitialized.OPEN_ICON;
    }

    @Override
    public Object[] getArgumentsToStaticCreate() {
        // Host, port, database name and driver, in that order.
        return new Object[] { params.getHost(), params.getPort(), params.getDatabaseName(), params.getDriver() };
    }

    @Override
    public PersistenceModelDescriptionBean getPersistenceModelDescriptionBean() {
        return new PersistenceModelDescriptionBean(this);
    }

    @Override
    public RecycleBin getRecycleBin() {
        return recycleBin;
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public boolean permissionsSupport() {
        return false;
    }

    @Override
    public Authenticator getAuthenticator() {
        return authenticator;
    }

    @Override
    public PersistenceTransaction beginTransaction() {
        // While the database cannot be reached, a transaction whose commit and rollback do nothing
        // is returned.
        if (!isActive()) {
            return new PersistenceTransaction() {

                @Override
                public void commit() throws PersistenceExceptionUnchecked {
                }

                @Override
                public void rollback() throws PersistenceExceptionUnchecked {
                }
            };
        }
        return new PersistenceTransactionImpl(this);
    }

    @Override
    public List<PersistenceListener> getListeners(PersistenceStructure struct) {
        // Returns a copy, so callers can work through the listeners while others add or remove
        // listeners on the shared list.
        List<PersistenceListener> res = new ArrayList<PersistenceListener>();
        List<PersistenceListener> l = listeners.get(struct.getId());
        if (l != null) {
            synchronized (l) {
                res.addAll(l);
            }
        }
        return res;
    }

    @Override
    public void addListener(PersistenceStructure struct, PersistenceListener listener) {
        // computeIfAbsent on the concurrent map makes sure that two threads adding to the same
        // structure share one list.
        List<PersistenceListener> structListeners = listeners.computeIfAbsent(struct.getId(), k -> new ArrayList<PersistenceListener>());
        synchronized (structListeners) {
            structListeners.add(listener);
        }
    }

    @Override
    public void removeListener(PersistenceStructure struct, PersistenceListener listener) {
        // The list stays in the map even when the last listener is removed.
        List<PersistenceListener> structListeners = listeners.get(struct.getId());
        if (structListeners != null) {
            synchronized (structListeners) {
                structListeners.remove(listener);
            }
        }
    }

    /**
     * Gives the one container object of the given id, made on first use.
     */
    PersistenceContainer getContainer(String containerId, PersistenceContainer parent, String containerName) {
        // The location's id and the recycle bin's id resolve to the fixed objects instead of
        // entries in the map.
        if (containerId.equals(getId())) {
            return this;
        }
        // Before the recycle bin exists, its id goes through the map like any other folder id.
        if (RECYCLE_BIN_ID.equals(containerId) && recycleBin != null) {
            return recycleBin;
        }
        synchronized (containerMap) {
            AbstractSqlPersistenceContainer c = containerMap.get(containerId);
            if (c == null) {
                // The first request for an id creates the container; later requests return that
                // same object.
                c = new SqlFolderContainer(parent, containerId, containerName);
                containerMap.put(containerId, c);
            } else {
                // An existing object is moved and renamed in place, so every holder of it sees the
                // database's current parent and name; containerName must not be null, because
                // equals is called on it.
                c.setParent(parent);
                if (!containerName.equals(c.getName())) {
                    c.renameTo(containerName);
                }
            }
            return c;
        }
    }

    /**
     * After this, getContainer makes new objects, and objects handed out earlier are no longer
     * moved or renamed by it.
     */
    void clearContainerMap() {
        synchronized (containerMap) {
            containerMap.clear();
        }
    }

    /**
     * The ids of the containers below the given one, one list per level, the deepest level first.
     */
    List<List<String>> getSubContainerIds(PersistenceContainer container, Connection conn) throws SQLException {
        // Walks the tree breadth first, one query per parent id. For example, if A holds B and C,
        // and B holds D, the levels for A are [[B, C], [D]], and after reversal [[D], [B, C]], so
        // a caller can handle children before their parents.
        List<List<String>> levels = new ArrayList<List<String>>();
        // The starting container is the first level to search but is never added to the result.
        List<String> current = Collections.singletonList(container.getId());
        // One prepared statement is reused for every parent id and closed once at the end.
        PreparedStatement st = conn.prepareStatement("SELECT id FROM containers WHERE parent=?");
        try {
            while (!current.isEmpty()) {
                List<String> next = new ArrayList<String>();
                for (String parentId : current) {
                    st.setString(1, parentId);
                    ResultSet rs = st.executeQuery();
                    while (rs.next()) {
                        next.add(rs.getString(1));
                    }
                    rs.close();
                }
                // The last, empty level is not added, and it ends the loop.
                if (!next.isEmpty()) {
                    levels.add(next);
                }
                current = next;
            }
        } finally {
            closeIfPossible(st);
        }
        Collections.reverse(levels);
        return levels;
    }

    @Override
    public PersistenceStructure fetch(String structureId) throws PersistenceException {
        // The location and the recycle bin are answered without querying the database.
        if (structureId.equals(getId())) {
            return this;
        }
        if (recycleBin != null && structureId.equals(recycleBin.getId())) {
            return recycleBin;
        }
        String parentId = null;
        String storedName = null;
        // 0 means not found yet, 1 a container row, 2 an element row and 3 a files row; each table
        // is only queried while nothing has been found.
        int kind = 0;
        Connection conn = null;
        try {
            conn = getConnection();
            PreparedStatement st = conn.prepareStatement("SELECT parent, name FROM containers WHERE id=?");
            st.setString(1, structureId);
            ResultSet rs = st.executeQuery();
            if (rs.next()) {
                parentId = rs.getString(1);
                storedName = rs.getString(2);
                kind = 1;
            }
            st.close();
            if (kind == 0) {
                st = conn.prepareStatement("SELECT parent, name FROM elements WHERE id=?");
                st.setString(1, structureId);
                rs = st.executeQuery();
                if (rs.next()) {
                    parentId = rs.getString(1);
                    storedName = rs.getString(2);
                    kind = 2;
                }
                st.close();
            }
            if (kind == 0) {
                // File rows are looked up by their name column, so a file's structure id is its
                // name.
                st = conn.prepareStatement("SELECT parent FROM files WHERE name=?");
                st.setString(1, structureId);
                rs = st.executeQuery();
                if (rs.next()) {
                    parentId = rs.getString(1);
                    kind = 3;
                }
                st.close();
            }
            conn.commit();
            // Only the location row has a null parent, and that row was answered above, so a null
            // parent here counts as not found.
            if (kind == 0 || parentId == null) {
                throw new PersistenceException("Could not find " + structureId + " in " + getName());
            }
            // The parent is resolved by calling fetch again, so the lookup walks up to the
            // location. This connection stays open during the call, so a structure n levels deep
            // has up to n connections open at once.
            PersistenceStructure parentStructure = fetch(parentId);
            // Only a container can hold the requested structure, so any other parent type counts
            // as not found.
            if (!(parentStructure instanceof AbstractSqlPersistenceContainer)) {
                throw new PersistenceException("Could not find " + structureId + " in " + getName());
            }
            AbstractSqlPersistenceContainer parentContainer = (AbstractSqlPersistenceContainer) parentStructure;
            if (kind == 1) {
                return getContainer(structureId, parentContainer, storedName);
            } else if (kind == 2) {
                // The parent reads the element on this same connection, which stays open after the
                // commit above.
                PersistenceStructure e = parentContainer.readElement(structureId, storedName, conn);
                if (e == null) {
                    throw new PersistenceException("Could not read " + structureId + " in " + getName());
                }
                return e;
            } else {
                // A file row becomes a file object built from its name and attached to the
                // resolved parent.
                SqlFileObject f = new SqlFileObject(new File(structureId));
                f.setParent(parentContainer);
                return f;
            }
        } catch (SQLException e) {
            throw new PersistenceException("Could not read " + structureId + " in " + getName(), e);
        } finally {
            closeIfPossible(conn);
        }
    }

    @Override
    public boolean exists(String structureId) {
        // Answers the same shortcuts as fetch without opening a connection.
        if (structureId.equals(getId()) || (recycleBin != null && structureId.equals(recycleBin.getId()))) {
            return true;
        }
        Connection conn = null;
        try {
            conn = getConnection();
            boolean found = false;
            // Checks the tables in the same order as fetch and stops at the first query that
            // returns a row.
            String[] queries = { "SELECT id FROM containers WHERE id=?", "SELECT id FROM elements WHERE id=?", "SELECT name FROM files WHERE name=?" };
            for (int i = 0; i < queries.length && !found; i++) {
                PreparedStatement st = conn.prepareStatement(queries[i]);
                st.setString(1, structureId);
                found = st.executeQuery().next();
                st.close();
            }
            conn.commit();
            return found;
        } catch (SQLException e) {
            // A database failure is logged and reported as false, not thrown.
            logger.error("Could not look up " + structureId, e);
            return false;
        } finally {
            closeIfPossible(conn);
        }
    }

    File createWorkFile() throws IOException {
        synchronized (workingCopies) {
            // Checked under the workingCopies lock so concurrent callers create at most one
            // folder.
            if (workDir == null || !workDir.isDirectory()) {
                workDir = new File(FileUtil.getTempDir(), "sql-location-" + UUID.randomUUID());
                if (!workDir.mkdirs()) {
                    throw new IOException("Could not create " + workDir.getAbsolutePath());
                }
            }
        }
        // Called outside the lock; createTempFile gives each call its own unique name in the
        // folder.
        File f = File.createTempFile("element", ".clc", workDir);
        // Even files that lose their map entry are removed when the JVM exits.
        f.deleteOnExit();
        return f;
    }

    /**
     * Gives the working copy of the element with the given id, or null if there is no such element.
     * The copy is fetched from the database when there is none or the stored version is newer.
     */
    File getWorkingCopy(String elementId, Connection conn) throws SQLException, IOException {
        // An element whose insert is pending has no row yet, so its pending file is returned
        // without a query.
        PendingInsert pending = pendingInserts.get(elementId);
        if (pending != null) {
            return pending.file;
        }
        int version;
        PreparedStatement st = conn.prepareStatement("SELECT version FROM elements WHERE id=?");
        try {
            st.setString(1, elementId);
            ResultSet rs = st.executeQuery();
            // No row means no such element; this overload returns null and leaves the error to its
            // callers.
            if (!rs.next()) {
                return null;
            }
            version = rs.getInt(1);
        } finally {
            closeIfPossible(st);
        }
        synchronized (workingCopies) {
            WorkingCopy wc = workingCopies.get(elementId);
            // The cached file is reused only if it has the same version and is still on disk;
            // otherwise a new copy is fetched.
            if (wc != null && wc.version == version && wc.file.exists()) {
                return wc.file;
            }
        }
        // The new copy gets a new file; recordWorkingCopy then deletes the file it replaces.
        File file = createWorkFile();
        st = conn.prepareStatement("SELECT data FROM elements WHERE id=?");
        try {
            st.setString(1, elementId);
            ResultSet rs = st.executeQuery();
            // The row can disappear between the version query and this one; the empty new file is
            // then deleted.
            if (!rs.next()) {
                file.delete();
                return null;
            }
            try (InputStream in = rs.getBinaryStream(1)) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            closeIfPossible(st);
        }
        // The recorded version is the one read before copying the data.
        recordWorkingCopy(elementId, file, version);
        return file;
    }

    File getWorkingCopy(String elementId) throws PersistenceException {
        Connection conn = null;
        try {
            conn = getConnection();
            File file = getWorkingCopy(elementId, conn);
            // Committed before the null check, so a missing element still ends its transaction
            // cleanly before the exception.
            conn.commit();
            if (file == null) {
                throw new PersistenceException("Could not find " + elementId + " in " + getName());
            }
            return file;
        } catch (SQLException | IOException e) {
            throw new PersistenceException("Could not read " + elementId + " in " + getName(), e);
        } finally {
            closeIfPossible(conn);
        }
    }

    private void recordWorkingCopy(String elementId, File file, int version) {
        WorkingCopy old;
        synchronized (workingCopies) {
            // Only the map update is under the lock; the replaced file is deleted after it is
            // released.
            old = workingCopies.put(elementId, new WorkingCopy(file, version));
        }
        // The old file is kept when it is the same file, as when storeWorkingCopy saves the copy
        // it already holds.
        if (old != null && !old.file.equals(file)) {
            old.file.delete();
        }
    }

    /**
     * Forgets the working copy, so that the element is fetched from the database again.
     */
    void discardWorkingCopy(String elementId) {
        synchronized (workingCopies) {
            // Only the map entry is removed; the file stays on disk and cleanup will no longer
            // delete it, while the next getWorkingCopy fetches into a new file.
            workingCopies.remove(elementId);
        }
    }

    void insertElementRow(String elementId, String parentId, String elementName, File file, Connection conn) throws SQLException, IOException {
        // A new element row always starts at version 1.
        PreparedStatement st = conn.prepareStatement("INSERT INTO elements (id, parent, name, version, data) VALUES (?, ?, ?, ?, ?)");
        try (InputStream in = new FileInputStream(file)) {
            st.setString(1, elementId);
            st.setString(2, parentId);
            st.setString(3, elementName);
            st.setInt(4, 1);
            st.setBinaryStream(5, in, file.length());
            st.executeUpdate();
        } finally {
            closeIfPossible(st);
        }
        // Recording version 1 lets the next read reuse this file instead of fetching the data just
        // written.
        recordWorkingCopy(elementId, file, 1);
    }

    /**
     * Stores the working copy as the new version of the element; a null name keeps the stored name.
     */
    void storeWorkingCopy(String elementId, String elementName, File file, Connection conn) throws SQLException, IOException {
        int version;
        // The next version is taken from the cached copy: a copy at version 3 is stored as 4, and
        // an element with no cached copy is stored as 1.
        synchronized (workingCopies) {
            WorkingCopy wc = workingCopies.get(elementId);
            version = wc == null ? 1 : wc.version + 1;
        }
        PreparedStatement st = conn.prepareStatement(elementName == null
                ? "UPDATE elements SET data=?, version=? WHERE id=?"
                : "UPDATE elements SET data=?, version=?, name=? WHERE id=?");
        try (InputStream in = new FileInputStream(file)) {
            st.setBinaryStream(1, in, file.length());
            st.setInt(2, version);
            if (elementName == null) {
                st.setString(3, elementId);
            } else {
                st.setString(3, elementName);
                st.setString(4, elementId);
            }
            // Any count other than one row means the element is gone; the exception leaves the
            // caller's transaction to be rolled back by the caller.
            if (st.executeUpdate() != 1) {
                throw new SQLException(elementId + " is no longer in " + getName());
            }
        } finally {
            closeIfPossible(st);
        }
        // The cache now holds the stored version, so the next read does not fetch the data again.
        recordWorkingCopy(elementId, file, version);
    }

    void startPendingInsert(String elementId, File file, String elementName, PersistenceStructure reference) {
        // Only the reference's id is kept, or null when no reference is given.
        pendingInserts.put(elementId, new PendingInsert(file, elementName, reference == null ? null : reference.getId()));
    }

    PendingInsert endPendingInsert(String elementId) {
        return pendingInserts.remove(elementId);
    }

    @Override
    public void addLazyObject(byte[] byteArray, String mainRefId, int lazyRefId) throws PersistenceException {
        // Writes only into the working copy; the database row is unchanged until the copy is
        // stored.
        File file = getWorkingCopy(mainRefId);
        try (PackedFile pf = PackedFileImpl.getPackedFile(file)) {
            pf.overWriteByteArray(lazyRefId, byteArray);
        } catch (IOException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public byte[] fetchLazyByteArray(String mainId, int objId) throws PersistenceExceptionUnchecked {
        // The working copy is opened read-only; an element that cannot be found or read becomes an
        // unchecked exception.
        try (PackedFile pf = PackedFileImpl.getPackedFileForReading(getWorkingCopy(mainId))) {
            return pf.readByteArray(objId);
        } catch (IOException | PersistenceException e) {
            throw new PersistenceExceptionUnchecked("Could not read " + mainId, e);
        }
    }

    void index(LuceneDocument doc, boolean deleteOld) {
        try {
            // Without a LuceneFront, indexing is skipped.
            if (luceneFront != null) {
                if (deleteOld) {
                    // deleteOld replaces the existing document by update instead of adding a
                    // second one.
                    luceneFront.update(doc);
                } else {
                    luceneFront.add(doc);
                }
            }
        } catch (LuceneFrontException e) {
            // Index errors are logged and not thrown, so the caller's save still goes ahead.
            logger.error("", e);
        }
    }

    @Override
    public Iterator<PersistenceStructureScore> searchWithScore(String query, int start, int max) throws PersistenceException {
        // Hits whose structure can no longer be fetched become null and are dropped by
        // searchWithMapping.
        return searchWithMapping(new LuceneQuery("name", query), start, max, hit -> {
            try {
                return new PersistenceStructureScore(fetch(hit.getId()), hit.getSearchScore());
            } catch (PersistenceException e) {
                return null;
            }
        });
    }

    @Override
    public Iterator<SearchResult> searchForProperties(String query, int start, int max) throws PersistenceException {
        return searchWithMapping(new LuceneQuery("name", query), start, max, hit -> {
            // Hits the index reports as no longer existing are dropped.
            if (!hit.getExists()) {
                return null;
            }
            List<SearchResultMetadataAssociation> associations = new ArrayList<SearchResultMetadataAssociation>();
            hit.getMetadataAssociations().forEach(a -> associations.add(new SearchResultMetadataAssociation(a.getRowReferenceString(), a.getRoleString())));
            return new SearchResult(hit.getId(), hit.getSearchScore(), hit.getName(), hit.getPath(), associations);
        });
    }

    /**
     * Pages through the index until start + max hits are kept or there are no more hits; hits
     * that the mapper gives null for are dropped.
     */
    private <T> Iterator<T> searchWithMapping(LuceneQuery query, int start, int max, Function<FullTextSearchResult, T> mapper) throws PersistenceException {
        // A start of zero is accepted; max must be at least one.
        if (start < 0 || max < 1) {
            throw new IllegalArgumentException("start must be positive, max must be larger than 0. start=" + start + ", max=" + max);
        }
        List<T> res = new ArrayList<T>();
        // An inactive location or a missing index gives an empty result instead of an error.
        if (!isActive() || luceneFront == null) {
            return res.iterator();
        }
        // Hits are gathered from the first one so that dropped hits do not shift the page. With
        // start 10 and max 5, totalToFind is 15: pages of 5 hits are read until 15 mapped results
        // exist, and results 10 to 14 are returned.
        int totalToFind = start + max;
        int searchStart = 0;
        while (res.size() < totalToFind) {
            FullTextSearchResult[] hits;
            try {
                // max is the page size for every request to the index.
                hits = luceneFront.search(query, searchStart, max);
            } catch (LuceneFrontException e) {
                throw new PersistenceException(e);
            } catch (Exception e) {
                throw new SearchException(e.getMessage(), e);
            }
            if (hits.length == 0) {
                break;
            }
            // The next page starts after every hit received, kept or dropped.
            searchStart += hits.length;
            for (FullTextSearchResult hit : hits) {
                T t = mapper.apply(hit);
                // Hits beyond totalToFind in the last page are ignored.
                if (t != null && res.size() < totalToFind) {
                    res.add(t);
                }
            }
        }
        // If fewer than start results were kept, there is nothing to return.
        if (start >= res.size()) {
            return Collections.emptyIterator();
        }
        return res.subList(start, res.size()).iterator();
    }

    @Override
    public Iterator<PersistenceStructure> search(String query, int start, int max) throws PersistenceException {
        List<PersistenceStructure> res = new ArrayList<PersistenceStructure>();
        Iterator<PersistenceStructureScore> it = searchWithScore(query, start, max);
        while (it.hasNext()) {
            // Keeps the structures and drops their scores, in the same order.
            res.add(it.next().s);
        }
        return res.iterator();
    }

    /**
     * The index is brought up to date on every save, so it has no rebuild of its own running.
     */
    @Override
    public IndexStatus getIndexStatus() {
        // Always FINISHED.
        return IndexStatus.FINISHED;
    }

    @SuppressWarnings("unchecked")
    private Map<String, CustomAttribute> readAttributes() throws PersistenceException {
        Connection conn = null;
        try {
            conn = getConnection();
            // The attributes live in the location's own container row.
            PreparedStatement st = conn.prepareStatement("SELECT attributes FROM containers WHERE id=?");
            st.setString(1, getId());
            ResultSet rs = st.executeQuery();
            // A missing row or a null column gives an empty, writable map.
            byte[] bytes = rs.next() ? rs.getBytes(1) : null;
            st.close();
            conn.commit();
            if (bytes == null) {
                return new HashMap<String, CustomAttribute>();
            }
            try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                // The column holds a map serialized by persistAttributes; the cast is unchecked.
                return (Map<String, CustomAttribute>) ois.readObject();
            }
        } catch (SQLException | IOException | ClassNotFoundException e) {
            throw new PersistenceException(e);
        } finally {
            closeIfPossible(conn);
        }
    }

    private void persistAttributes(Map<String, CustomAttribute> customAttributes) throws PersistenceException {
        Connection conn = null;
        try {
            // The map is serialized before a connection is opened, so a serialization failure
            // never touches the database.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
                oos.writeObject(customAttributes);
            }
            conn = getConnection();
            PreparedStatement st = conn.prepareStatement("UPDATE containers SET attributes=? WHERE id=?");
            st.setBytes(1, bytes.toByteArray());
            st.setString(2, getId());
            st.executeUpdate();
            st.close();
            conn.commit();
        } catch (SQLException | IOException e) {
            // Undoes the update when the write or commit fails; conn is still null if serializing
            // failed.
            rollbackIfPossible(conn);
            throw new PersistenceException(e);
        } finally {
            closeIfPossible(conn);
        }
    }

    private void checkAdminPermission() throws PersistenceException {
        // Without an authenticator, no permission check is made.
        if (authenticator != null) {
            authenticator.checkAdminPermission();
        }
    }

    @Override
    public CustomAttribute getAttribute(String attributeId) throws PersistenceException {
        return readAttributes().get(attributeId);
    }

    @Override
    public CustomAttribute[] getAllAttributes() throws PersistenceException {
        Map<String, CustomAttribute> customAttributes = readAttributes();
        CustomAttribute[] array = customAttributes.values().toArray(new CustomAttribute[customAttributes.size()]);
        // Sorted by CustomAttribute's natural ordering, so the order does not depend on the map.
        Arrays.sort(array);
        return array;
    }

    @Override
    public void insertAttribute(CustomAttribute attribute) throws PersistenceException {
        checkAdminPermission();
        // Reads, changes and writes the whole map; attributes are keyed by class key, so inserting
        // one with an existing key replaces it.
        Map<String, CustomAttribute> customAttributes = readAttributes();
        customAttributes.put(attribute.getClassKey(), attribute);
        persistAttributes(customAttributes);
    }

    @Override
    public void removeAttribute(CustomAttribute attribute) throws PersistenceException {
        checkAdminPermission();
        // Removing a key that is not present still writes the map back unchanged.
        Map<String, CustomAttribute> customAttributes = readAttributes();
        customAttributes.remove(attribute.getClassKey());
        persistAttributes(customAttributes);
    }

    /**
     * Used in finally blocks: null is ignored and a close failure is logged at debug level instead
     * of hiding the original exception.
     */
    static void closeIfPossible(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                logger.debug("", e);
            }
        }
    }

    /**
     * Same as the connection helper, for statements.
     */
    static void closeIfPossible(Statement st) {
        if (st != null) {
            try {
                st.close();
            } catch (SQLException e) {
                logger.debug("", e);
            }
        }
    }

    /**
     * Rolls back and swallows any failure, so the caller's own exception is the one thrown.
     */
    static void rollbackIfPossible(Connection conn) {
        if (conn != null) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                logger.debug("", e);
            }
        }
    }
}
