/*
 * Connects a client-side persistence model to a server, passing each operation to a server facade
 * under the model's id and turning the facade's ServiceException into PersistenceException or
 * PersistenceExceptionUnchecked. Server answers that describe a structure arrive as a path list,
 * which getStructureFromTransportList rebuilds from this model downward. Several answers are
 * cached in fields after the first successful call: recycle bins (per user and per id), the
 * model's feature list, permission support and the admin check result. Lazy object bytes pass from
 * fetchLazyByteArray to fetchLazyByteArrayAsStream, then through a per-main-id neighborhood cache
 * or a single fetch, and finally through getTransportObjectBytes, which picks a decompressor.
 * Listeners are kept per structure id, and each list is locked on itself.
 */
package com.zalvevio.api.server.persistence;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.model.CompressionEnabledPersistenceModel;
import com.zalvevio.api.base.persistence.model.HasUserRecycleBins;
import com.zalvevio.api.base.persistence.model.IndexStatus;
import com.zalvevio.api.base.persistence.model.IteratorResultHandler;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceListener;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceStructureScore;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.persistence.model.PersistenceTransactionImpl;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.persistence.model.SearchResult;
import com.zalvevio.api.base.persistence.model.SearchResultMetadataAssociation;
import com.zalvevio.api.base.persistence.model.ServerPersistenceModel;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.base.util.ZstdNativeLibrariesEnforcer;
import com.zalvevio.api.clc.persistence.fulltextsearch.LuceneEnabled;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.datatypes.project.LocationObject;
import com.zalvevio.api.free.framework.persistence.model.PersistenceModelDescriptionBean;
import com.zalvevio.api.server.facade.impl.ServerFacadeImpl;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.api.server.facade.model.login.LoginManager;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.persistence.TransportMetadataAssociation;
import com.zalvevio.client.thin.model.persistence.TransportObjectByteArray;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceContainer;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceModelFeature;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceStructure;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceStructureScore;
import com.zalvevio.client.thin.model.persistence.TransportRecycleBin;
import com.zalvevio.client.thin.model.persistence.TransportSearchResult;
import com.github.luben.zstd.ZstdInputStreamNoFinalizer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.Icon;

import net.jpountz.lz4.LZ4FrameInputStream;

import org.slf4j.Logger;

/**
 * Implementation of a {@link PersistenceModel} backed by a server.
 */
class ServerPersistenceModelImpl extends AbstractServerPersistenceContainer implements ServerPersistenceModel, HasUserRecycleBins, CompressionEnabledPersistenceModel, LuceneEnabled {

    /**
     * Every remote call goes through getFacade(), which returns this field, so the facade chosen
     * at construction serves the whole lifetime of the model.
     */
    private final CLCServerFacade facade;

    /**
     * Holder class whose static fields are set when the class is first used, so both icons load on
     * the first getIcon or getOpenIcon call and not when the model is built.
     */
    private static final class LazyInitialized {
        private static final Icon CLOSED_ICON = IconLoader.loadIcon("actions/server_location_closed_16_n_p.png");
        private static final Icon OPEN_ICON = IconLoader.loadIcon("actions/server_location_open_16_n_p.png");
    }
    /**
     * The single bin used by getRecycleBin when getAuthenticator() returns null; it is never put
     * into the two maps below.
     */
    private RecycleBin noUserRecycleBin = null;
    /**
     * Recycle bins keyed by user id, filled by getRecycleBin for the current user and by
     * getAndCacheRecycleBin when a bin name carries a user id in parentheses.
     */
    private final Map<String, RecycleBin> user2RecycleBin = new HashMap<String, RecycleBin>();
    /**
     * Recycle bins keyed by bin id; listRecycleBins reads it so that a bin already cached is
     * handed out as the same instance.
     */
    private final Map<String, RecycleBin> id2RecycleBin = new HashMap<String, RecycleBin>();
    /**
     * Listener lists keyed by structure id; each list is locked on itself whenever it is read or
     * changed.
     */
    private final Map<String, List<PersistenceListener>> listeners;
    public static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, ServerPersistenceModelImpl.class);
    private final Authenticator ugm;
    /**
     * Null until permissionsSupport() gets a successful answer from the server; after that the
     * answer is reused.
     */
    private Boolean permissionsSupport = null;
    /**
     * Null until the server list has been fetched; a failed fetch leaves it null, so the next
     * supportsFeature call tries again.
     */
    private List<TransportPersistenceModelFeature> featureSupportForPersistenceModel;
    /**
     * Flag given at construction; isActive() also needs a logged-in session.
     */
    private final boolean isActive;
    /**
     * Null until checkAdminPermission has run the authenticator's check, after which it holds true
     * or false and the check is not run again.
     */
    private Boolean cachedAdminPermission = null;


    /**
     * Uses the shared facade from ServerFacadeImpl.getFacade() and a ServerUserGroupManager built
     * without an explicit facade.
     */
    public ServerPersistenceModelImpl(String pmId, String name, int count, boolean isActive) {
        this(pmId, name, ServerFacadeImpl.getFacade(), new ServerUserGroupManager(), count, isActive);
    }

    /**
     * Same as the four-argument constructor, then overrides the inherited readable and writeable
     * flags of the root with the given values.
     */
    public ServerPersistenceModelImpl(String pmId, String name, int count, boolean isActive, boolean canReadRoot, boolean canWriteRoot) {
        this(pmId, name, ServerFacadeImpl.getFacade(), new ServerUserGroupManager(), count, isActive);
        this.readable = canReadRoot;
        this.writeable = canWriteRoot;
    }

    /**
     * The user group manager is built on the same facade, so authentication and data calls go to
     * the same server connection.
     */
    public ServerPersistenceModelImpl(String pmId, String name, CLCServerFacade facade, int count, boolean isActive) {
        this(pmId, name, facade, new ServerUserGroupManager(facade), count, isActive);
    }

    /**
     * All public constructors end here; the listener map starts empty.
     */
    private ServerPersistenceModelImpl(String pmId, String name, CLCServerFacade facade, Authenticator authenticator, int count, boolean isActive) {
        super(pmId, name, count);
        this.isActive = isActive;
        this.facade = facade;
        this.ugm = authenticator;
        this.listeners = new HashMap<String, List<PersistenceListener>>();
    }

    public PersistenceModelDescriptionBean getPersistenceModelDescriptionBean() {
        return null;
    }

    /**
     * Blocks until the server reports that indexing for this model's id has finished.
     */
    public void waitForIndexThreadsToFinish() throws PersistenceException {
        try {
            getFacade().waitForIndexThreadsToFinish(getId());
        } catch (ServiceException e) {
            throw convertException(e);
        }
    }

    @Override
    protected CLCServerFacade getFacade() {
        return facade;
    }

    @Override
    public PersistenceModel getPersistenceModel() {
        return this;
    }

    /**
     * While inactive (flag off or not logged in), hands back a transaction whose commit and
     * rollback do nothing, so callers can keep the same begin/commit pattern.
     */
    public PersistenceTransaction beginTransaction() {
        if (!isActive()) {
            return new PersistenceTransaction() {
                public void commit() {
                }

                public void rollback() {
                }
            };
        }
        return new PersistenceTransactionImpl(this);
    }

    /**
     * A server error is logged and reported as false, so a failed call looks the same as a missing
     * id.
     */
    public boolean exists(String id) {
        try {
            return getFacade().exists(getId(), id);
        } catch (ServiceException e) {
            LOGGER.error("", e);
            return false;
        }
    }

    /**
     * Asking for the model's own id returns this at once, without calling the server.
     */
    @Override
    public PersistenceStructure fetch(String id) throws PersistenceException {
        if (getId().equals(id)) {
            return this;
        }
        try {
            List<TransportPersistenceStructure> list = getFacade().fetch(getId(), id);
            return getStructureFromTransportList(list);
        } catch (ServiceException e) {
            throw convertException(e);
        }
    }

    /**
     * The list runs from the target structure first to its outermost ancestor last, so walking it
     * backwards builds each element under the one before it, starting at the model. Example:
     * [file, folderB, folderA] gives model > folderA > folderB > file and returns the file. An
     * empty list returns the model itself. Every element except the first must become an
     * AbstractServerPersistenceContainer, or the cast fails.
     */
    private PersistenceStructure getStructureFromTransportList(List<TransportPersistenceStructure> list) {
        PersistenceStructure lastStructure = getPersistenceModel();
        for (int i = list.size() - 1; i >= 0; i--) {

            AbstractServerPersistenceContainer tmpParent = (AbstractServerPersistenceContainer) lastStructure;
            lastStructure = getPersistenceStructure(list.get(i), tmpParent);
        }
        return lastStructure;
    }

    /**
     * Paired with create(Object[]): the returned id and name are the exact arguments create
     * expects, in this order.
     */
    public Object[] getArgumentsToStaticCreate() {
        return new Object[]{getId(), getName()};
    }

    /**
     * Rebuilds a model from getArgumentsToStaticCreate() output; args[0] and args[1] must be the
     * id and name Strings. The count starts at 0, the model is active, and it uses the shared
     * facade.
     */
    public static PersistenceModel create(Object[] args) {

        PersistenceModel pm = new ServerPersistenceModelImpl((String) args[0], (String) args[1], 0, true);
        return pm;
    }

    public IndexStatus getIndexStatus() {
        return null;
    }

    public String getLongDescription() {
        return "Server: " + getName();
    }

    /**
     * Creates the Userbin if it does not already exist or returns an existing one. Users cache recyclebins.
     */
    /* package */ RecycleBin getAndCacheRecycleBin(TransportRecycleBin transportRecycleBin) {
        // Looks up the bin id first, so repeated calls for the same transport bin return one
        // instance. On a miss the bin is built, and if its name holds "(", the text between the
        // first "(" and the first ")" is taken as the user id. For example, "Bin (u42)" caches
        // under user "u42". The name must then also contain a ")" after the "(".
        RecycleBin userBin = id2RecycleBin.get(transportRecycleBin.getId());
        if (userBin == null) {
            userBin = getServerRecycleBin(transportRecycleBin);
            String binName = userBin.getName();
            int startIndex = binName.indexOf("(");
            if (startIndex != -1) {
                int endIndex = binName.indexOf(")");
                String userId = binName.substring(startIndex + 1, endIndex);
                user2RecycleBin.put(userId, userBin);
                id2RecycleBin.put(userBin.getId(), userBin);
            } else {
                id2RecycleBin.put(userBin.getId(), userBin);
            }
        }
        return userBin;
    }

    /**
     * With an authenticator, the bin is cached per current user id, and the first request for a
     * user asks the server and fills both maps. Without an authenticator, one bin is fetched once
     * and kept in noUserRecycleBin. Server errors come back unchecked, and nothing is cached on
     * failure.
     */
    public RecycleBin getRecycleBin() {
        if (getAuthenticator() != null) {
            String userId = getUserId();
            RecycleBin userBin = user2RecycleBin.get(userId);
            if (userBin == null) {
                TransportRecycleBin transportRecycleBin;
                try {
                    transportRecycleBin = getFacade().getRecycleBin(getId());
                    userBin = getServerRecycleBin(transportRecycleBin);

                } catch (ServiceException e) {
                    throw new PersistenceExceptionUnchecked(e);
                }
                user2RecycleBin.put(userId, userBin);
                id2RecycleBin.put(userBin.getId(), userBin);
            }
            return userBin;
        } else {
            if (noUserRecycleBin == null) {
                TransportRecycleBin transportRecycleBin;
                try {
                    transportRecycleBin = getFacade().getRecycleBin(getId());
                    noUserRecycleBin = getServerRecycleBin(transportRecycleBin);
                } catch (ServiceException e) {
                    throw new PersistenceExceptionUnchecked(e);
                }
            }
            return noUserRecycleBin;
        }
    }

    /**
     * Fetches the feature list on first use. Authorization and service errors are only logged, and
     * the feature then counts as unsupported for this call.
     */
    private boolean supportsFeature(TransportPersistenceModelFeature feature) {
        if(featureSupportForPersistenceModel == null) {
            try {
                featureSupportForPersistenceModel = getFacade().getFeatureSupportForPersistenceModel(this.getId());
            } catch (NotAuthorizedException e) {
                LOGGER.warn("Unable to retrieve features from persistence model with id: " + this.getId(), e);
            } catch (ServiceException e) {
                LOGGER.warn("Unable to retrieve features from persistence model with id: " + this.getId(), e);
            }
        }
        return featureSupportForPersistenceModel != null && featureSupportForPersistenceModel.contains(feature);
    }

    /**
     * Checked on every call, so logging out makes the model inactive right away, which in turn
     * makes beginTransaction hand out no-op transactions.
     */
    public boolean isActive() {
        LoginManager lm = facade.getLoginManager();
        return isActive && lm.isLoggedIn();
    }

    /**
     * Resolves each hit's path to a structure and keeps its score as a float, then sorts the hits
     * by score from high to low. The start and max values go to the server, so the sort covers
     * only the page the server returned.
     */
    @Override
    public Iterator<PersistenceStructureScore> searchWithScore(String query, int start, int max) throws PersistenceException {
        try {
            final List<TransportPersistenceStructureScore> searchWithScore = getFacade().searchWithScore(getId(), query, start, max);
            final List<PersistenceStructureScore> res = new ArrayList<>();
            for(TransportPersistenceStructureScore tpss: searchWithScore) {
                List<TransportPersistenceStructure> list = tpss.getStructures();
                final PersistenceStructure ps = getStructureFromTransportList(list);
                res.add(new PersistenceStructureScore(ps, tpss.getScore().floatValue()));
            }
            Collections.sort(res, Comparator.comparingDouble((PersistenceStructureScore pss)-> pss.score).reversed());
            return res.iterator();
        } catch (ServiceException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Keeps the server's order and converts each hit's metadata associations through
     * convertAssociations.
     */
    public Iterator<SearchResult> searchForProperties(String query, int start, int max) throws PersistenceException {
        try {
            final List<TransportSearchResult> searchResults = getFacade().searchForProperties(this.getId(), query, start, max);
            List<SearchResult> convertedValues = searchResults.stream().map(entry -> {
                return new SearchResult(entry.getId(), entry.getSearchScore(), entry.getName(), entry.getPath(), convertAssociations(entry.getMetadataAssociations()));
            }).collect(Collectors.toList());
            return convertedValues.iterator();
        } catch (ServiceException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Maps each transport association to its row reference string and role string, keeping their
     * order.
     */
    private static List<SearchResultMetadataAssociation> convertAssociations(List<TransportMetadataAssociation> metadataAssociations) {
        return metadataAssociations.stream().map(a -> new SearchResultMetadataAssociation(a.getRowReferenceString(), a.getRoleString())).collect(Collectors.toList());
    }

    public void updateActive() {
    }

    /**
     * The inherited folderObject is created once, but its parent is set again on every call from
     * getParent().
     */
    @Override
    public ClcObject getObject() {
        if (folderObject == null) {
            folderObject = new LocationObject(this);
        }
        folderObject.setParent(getParent());
        return folderObject;
    }

    /**
     * Returns a copy taken under the list's lock, so the caller can iterate while other threads
     * add or remove listeners; an id with no listeners gives an empty list.
     */
    public List<PersistenceListener> getListeners(PersistenceStructure struct) {
        List<PersistenceListener> res = new ArrayList<>();
        List<PersistenceListener> l = listeners.get(struct.getId());
        if (l != null) {
            synchronized (l) {
                res.addAll(l);
            }
        }
        return res;
    }

    /**
     * Creates the list for a structure id on its first listener. Adding the same listener twice
     * stores it twice, since ArrayList does not check for duplicates.
     */
    public void addListener(PersistenceStructure struct, PersistenceListener listener) {
        List<PersistenceListener> structListeners = listeners.get(struct.getId());
        if (structListeners == null) {
            structListeners = new ArrayList<PersistenceListener>();
            listeners.put(struct.getId(), structListeners);
        }
        synchronized (structListeners) {
            structListeners.add(listener);
        }
    }

    /**
     * Does nothing if the structure has no list; ArrayList.remove drops only the first equal
     * entry.
     */
    public void removeListener(PersistenceStructure struct, PersistenceListener listener) {
        List<PersistenceListener> structListeners = listeners.get(struct.getId());
        if (structListeners != null) {
            synchronized (structListeners) {
                structListeners.remove(listener);
            }
        }
    }

    /**
     * Removes the whole entry and gives the removed list to the caller, or a new empty list if
     * none was registered.
     */
    public List<PersistenceListener> removeAllListeners(PersistenceStructure struct) {
        List<PersistenceListener> structListeners = listeners.remove(struct.getId());
        if (structListeners == null) {
            structListeners = new ArrayList<>();
        }
        return structListeners;
    }

    /**
     * Both icon getters read the lazy holder, so the first call triggers loading of both icons.
     */
    @Override
    public Icon getIcon() {
        return LazyInitialized.CLOSED_ICON;
    }

    @Override
    public Icon getOpenIcon() {
        return LazyInitialized.OPEN_ICON;
    }

    /**
     * The model's parent is the PersistenceModelManager singleton, so the model sits at the top of
     * the structure tree.
     */
    @Override
    public PersistenceContainer getParent() {
        return PersistenceModelManager.getInstance();
    }

    /**
     * The server returns a Java-serialized CustomAttribute[], which is read back and sorted by
     * natural order, so CustomAttribute must be Comparable. Service, I/O and class-loading
     * failures are each wrapped in PersistenceException.
     */
    public CustomAttribute[] getAllAttributes() throws PersistenceException {
        try {
            final byte[] allAttributes = getFacade().getAllAttributes(this.getId());
            final ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(allAttributes));
            final CustomAttribute[] res = (CustomAttribute[]) ois.readObject();
            Arrays.sort(res);
            ois.close();
            return res;
        } catch (ServiceException e) {
            throw new PersistenceException(e);
        } catch (IOException e) {
            throw new PersistenceException(e);
        } catch (ClassNotFoundException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Same decoding as getAllAttributes, but for one serialized CustomAttribute picked out by
     * attributeId.
     */
    public CustomAttribute getAttribute(String attributeId) throws PersistenceException {
        try {
            final byte[] attribute = getFacade().getAttribute(this.getId(), attributeId);
            final ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(attribute));
            final CustomAttribute res = (CustomAttribute) ois.readObject();
            ois.close();
            return res;
        } catch (ServiceException e) {
            throw new PersistenceException(e);
        } catch (IOException e) {
            throw new PersistenceException(e);
        } catch (ClassNotFoundException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * The ObjectOutputStream is closed before toByteArray so all buffered serialized data is
     * flushed into the byte array that is sent.
     */
    public void insertAttribute(CustomAttribute attribute) throws PersistenceException {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(attribute);
            oos.close();
            final byte[] serialized = baos.toByteArray();
            getFacade().insertAttribute(this.getId(), serialized);
        } catch (IOException e) {
            throw new PersistenceException(e);
        } catch (ServiceException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * The attribute is sent in the same serialized form as insertAttribute, not by id, so the
     * server gets the whole object.
     */
    public void removeAttribute(CustomAttribute attribute) throws PersistenceException {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(attribute);
            oos.close();
            final byte[] serialized = baos.toByteArray();
            getFacade().removeAttribute(this.getId(), serialized);
        } catch (IOException e) {
            throw new PersistenceException(e);
        } catch (ServiceException e) {
            throw new PersistenceException(e);
        }
    }

    public Authenticator getAuthenticator() {
        return ugm;
    }

    /**
     * Any exception from rebuildIndexOnServer is logged and dropped, so callers get no signal of
     * failure.
     */
    public void rebuildIndexRemote() {
        try {
            rebuildIndexOnServer();
        } catch (Exception e) {
            LOGGER.error("", e);
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Total size budget for a neighborhood fetch, shared among the cached neighborhoods: each
     * request asks for MAX_NEIGHBORHOOD_SIZE / (cached count + 1). For example, 2 cached gives
     * 1000000.
     */
    private static final int MAX_NEIGHBORHOOD_SIZE = 3000000;
    /**
     * Passed to removeInvalidNeighborhoods at the start of every lazy fetch.
     */
    private static final long MAX_NEIGHBORHOOD_CACHE_AGE = 1000;


    /**
     * Lazy objects grouped by main id; fetchLazyByteArrayAsStream reads and fills it, and
     * clearNeighborhoodCache empties one main id.
     */
    private NeighborhoodCache cachedNeighborhood = new NeighborhoodCache();

    /**
     * Expires old neighborhoods first, and takes the cache size after expiry to split the size
     * budget. With no neighborhood for mainId, the object is fetched alone and nothing is cached;
     * a null server answer yields null. With a neighborhood, a cached entry is removed as it is
     * used, so each one is served once. On a miss, a whole neighborhood around objId is fetched,
     * stored, and the requested id is taken back out. Locking on the neighborhood keeps two
     * threads on the same main id from fetching or using one entry at the same time.
     */
    InputStream fetchLazyByteArrayAsStream(String mainId, int objId) throws PersistenceExceptionUnchecked {
        InputStream transportObjectBytes;
        //Get neighborhood from cache or new one from server
        NeighborhoodCache cn = this.cachedNeighborhood;
        cn.removeInvalidNeighborhoods(MAX_NEIGHBORHOOD_CACHE_AGE);
        int cnSize = cn.size();
        NeighborhoodCache.Neighborhood neighborhood = cn.getNeighborhood(mainId);
        if (neighborhood == null) {
            try {
                TransportObjectByteArray objectByteArray = getFacade().fetchLazyObjectByteArray(this.getPersistenceModel().getId(), mainId, objId);
                if (objectByteArray == null) {
                    return null;
                } else {
                    return getTransportObjectBytes(objectByteArray);
                }
            } catch (ServiceException | IOException e) {
                throw new PersistenceExceptionUnchecked(e);
            }
        } else {
            synchronized (neighborhood) {
                TransportObjectByteArray objectByteArray = neighborhood.remove(objId);
                try {
                    if (objectByteArray == null) {
                        Map<Integer, TransportObjectByteArray> fetchedMap = getFacade().fetchLazyByteArrayNeighborhood(this.getPersistenceModel().getId(), mainId, objId, MAX_NEIGHBORHOOD_SIZE / (cnSize + 1)).getMap();
                        objectByteArray = fetchedMap.get(objId);
                        cn.set(mainId, neighborhood, fetchedMap);
                        neighborhood.remove(objId);
                    }
                    transportObjectBytes = getTransportObjectBytes(objectByteArray);
                } catch (ServiceException | IOException e) {
                    throw new PersistenceExceptionUnchecked(e);
                }
            }
        }
        return transportObjectBytes;
    }

    /**
     * Reads the decoded stream to the end; I/O errors and the stream method's own unchecked errors
     * are both wrapped in a new PersistenceExceptionUnchecked.
     */
    public byte[] fetchLazyByteArray(String mainId, int objId) throws PersistenceExceptionUnchecked {
        try {
            return fetchLazyByteArrayAsStream(mainId, objId).readAllBytes();
        } catch (PersistenceExceptionUnchecked | IOException e) {
            throw new PersistenceExceptionUnchecked(e);
        }
    }

    /**
     * Buffer size in bytes for the BufferedInputStream that wraps the zstd decoder.
     */
    private static final int ZSTD_BUFFER_SIZE = 65536;

    /**
     * Picks the decoder from the transport's compression type: zstd through the native-library
     * enforcer plus a buffer, an LZ4 frame reader, or the raw bytes for any other type. Decoding
     * happens as the caller reads.
     */
    private static InputStream getTransportObjectBytes(TransportObjectByteArray objectByteArray) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(objectByteArray.getData());
        switch (objectByteArray.getCompressionType()) {
            case COMPRESSION_ZSTD:
                ZstdInputStreamNoFinalizer zstdInputStream = ZstdNativeLibrariesEnforcer.createInputStreamNoFinalizer(bais);
                return new BufferedInputStream(zstdInputStream, ZSTD_BUFFER_SIZE);
            case COMPRESSION_LZ4:
                return new LZ4FrameInputStream(bais);
            default:
                return bais;
        }
    }

    /**
     * Drops the cached neighborhood for one main id, so later reads for it go back to the server.
     */
    void clearNeighborhoodCache(String mainId) {
        cachedNeighborhood.clear(mainId);
    }

    public void addLazyObject(byte[] lazyObject, String mainId, int objId) throws PersistenceException {
        try {
            getFacade().addLazyObject(this.getPersistenceModel().getId(), lazyObject, mainId, objId);
        } catch (ServiceException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * A failed server call is thrown unchecked and not cached, so the next call asks again.
     */
    public boolean permissionsSupport() {
        if (permissionsSupport == null) {
            try {
                permissionsSupport = getFacade().permissionsSupport(getId());
            } catch (ServiceException e) {
                throw new PersistenceExceptionUnchecked(e);
            }
        }
        return permissionsSupport;
    }

    /**
     * Returns null when there is no login session, while getServerPort throws in the same case.
     */
    public String getServerHostname() {
        LoginManager lm = getFacade().getLoginManager();
        CLCClientSession session = lm.getLoginSession();
        if (session == null) {
            return null;
        }
        return session.getServerName();
    }

    public int getServerPort() {
        LoginManager lm = getFacade().getLoginManager();
        CLCClientSession session = lm.getLoginSession();
        if (session == null) {
            throw new PersistenceExceptionUnchecked("The is a problem with the current session. Not possible to obtain a server port");
        }
        return session.getServerPort();
    }

    /**
     * Like the next two methods, names the structure by model id, own id and parent id, so the
     * structure must have a parent.
     */
    public Date recycleBinGetRemoveTime(PersistenceStructure structure) throws PersistenceException {
        try {
            return getFacade().recycleBinGetRemoveTime(structure.getPersistenceModel().getId(), structure.getId(), structure.getParent().getId());
        } catch (NotAuthorizedException e) {
            throw new PersistenceException(e);
        } catch (ServiceException e) {
            throw new PersistenceException(e);
        }
    }

    public String recycleBinGetUser(PersistenceStructure structure) throws PersistenceException {
        try {
            return getFacade().recycleBinGetUser(structure.getPersistenceModel().getId(), structure.getId(), structure.getParent().getId());
        } catch (NotAuthorizedException e) {
            throw new PersistenceException(e);
        } catch (ServiceException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * The returned container is rebuilt with this model as the parent; if the result is not a
     * container, a PersistenceException with its id is thrown.
     */
    public PersistenceContainer recycleBinGetOriginalContainer(PersistenceStructure structure) throws PersistenceException {
        try {
            TransportPersistenceContainer recycleBinGetOriginalContainer = getFacade().recycleBinGetOriginalContainer(structure.getPersistenceModel().getId(), structure.getId(), structure.getParent().getId());
            final PersistenceStructure persistenceStructure = getPersistenceStructure(recycleBinGetOriginalContainer, this);
            if(!(persistenceStructure instanceof PersistenceContainer)) {
                throw new PersistenceException("Returned PersistenceStructure was not of type PersistenceContainer. " +
                        "Had id ('" + persistenceStructure.getId() + "')");
            }
            return (PersistenceContainer) persistenceStructure;
        } catch (NotAuthorizedException e) {
            throw new PersistenceException(e);
        } catch (ServiceException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     *
     * @throws PersistenceException in case the user does not have the rights or something goes wrong with the authentication
     */
    private void checkAdminPermission() throws PersistenceException {
        // Does nothing when the server does not support permissions. Otherwise the authenticator's
        // check runs only while no result is cached; a failing check stores false and rethrows its
        // exception.
        if(permissionsSupport()) {
            if(cachedAdminPermission == null) {
                try {
                    getAuthenticator().checkAdminPermission();
                    cachedAdminPermission = true;
                } catch (PersistenceException e) {
                    cachedAdminPermission = false;
                    throw e;
                }
            }
        }
    }

    /**
     * Needs admin permission. Bins already in id2RecycleBin are returned as the same instance, so
     * count changes made through emptyAllRecycleBins show up in them. Other bins are built new on
     * each call and are not cached.
     */
    public Iterator<RecycleBin> listRecycleBins() throws PersistenceException {
        checkAdminPermission();
        try {
            List<TransportRecycleBin> listRecycleBins = getFacade().listRecycleBins(getId());
            List<RecycleBin> userRecycleBins = new ArrayList<RecycleBin>(listRecycleBins.size());
            for (TransportRecycleBin transportBin : listRecycleBins) {
                String binId = transportBin.getId();
                RecycleBin recycleBin = id2RecycleBin.get(binId);
                if (recycleBin == null) {
                    recycleBin = getServerRecycleBin(transportBin);
                }

                userRecycleBins.add(recycleBin);
            }
            return userRecycleBins.iterator();
        } catch (ServiceException e) {
            throw convertException(e);
        }
    }

    /* package */ ServerRecycleBin getServerRecycleBin(TransportRecycleBin transportRecycleBin) {
        // Builds a new bin on every call; whether restore is offered depends on the model's
        // feature list, which may trigger its first fetch.
        return new ServerRecycleBin(transportRecycleBin.getId(), transportRecycleBin.getName(), this, transportRecycleBin.isReadable(), transportRecycleBin.isWriteable(), transportRecycleBin.getCount(), supportsFeature(TransportPersistenceModelFeature.RECYCLE_BIN_RESTORE_SUPPORT), transportRecycleBin.getRecycleBinUserId());
    }

    /**
     * After the server empties every bin, only the local counts of noUserRecycleBin and the
     * user2RecycleBin entries are set to 0 before listeners hear of the content change; if the
     * server call fails, no counts change.
     */
    public void emptyAllRecycleBins() throws PersistenceException {
        checkAdminPermission();
        try {
            getFacade().emptyAllRecycleBins(getId());
            if(noUserRecycleBin != null) {
                ((ServerRecycleBin) noUserRecycleBin).setCount(0);
            }
            for(RecycleBin bin : user2RecycleBin.values()) {
                ((ServerRecycleBin)bin).setCount(0);
            }
            notifyListenersContent();
        } catch (ServiceException e) {
            throw convertException(e);
        }
    }

    /**
     * Runs listRecycleBins on a new thread and reports to the handler: the iterator on success, or
     * the exception, with anything other than a PersistenceException wrapped in one.
     */
    public void listRecycleBins(final IteratorResultHandler handler) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    Iterator<RecycleBin> res = listRecycleBins();
                    handler.callHandler(res);
                } catch (Exception e) {
                    if (e instanceof PersistenceException) {
                        handler.callHandler(e);
                    } else {
                        handler.callHandler(new PersistenceException(e));
                    }
                }
            }
        };
        startNewThread(r);
    }

    /**
     * Always true for this model.
     */
    public boolean isRemote() {
        return true;
    }

		/**
		 * The server converts the structure in one call, so the activity jumps straight to full
		 * progress after the call returns and gets no progress while it runs.
		 */
		public void convertToCompressedPackedFile(String persistenceStructureId, Activity activity) throws PersistenceException {
				try {
            getFacade().convertToCompressedPackedFile(getId(), persistenceStructureId);
            activity.setProgress(1.0);
        } catch (ServiceException e) {
            throw convertException(e);
        }
		}

		/**
		 * Same pattern as convertToCompressedPackedFile: one server call, then progress set to
		 * 1.0.
		 */
		public void convertToUncompressedPackedFile(String persistenceStructureId, Activity activity) throws PersistenceException {
				try {
            getFacade().convertToUncompressedPackedFile(getId(), persistenceStructureId);
            activity.setProgress(1.0);
        } catch (ServiceException e) {
            throw convertException(e);
        }
		}

    /**
     * Resolves the id with fetch, then wraps only its id and name in an
     * UnknownClcServerPersistenceFileObject with the same parent as the fetched structure.
     */
    @Override
    public FileObject fetchAsFileObject(String id) throws PersistenceException {
        final PersistenceStructure fetch = this.fetch(id);
        final PersistenceContainer theParent = fetch.getParent();
        UnknownClcServerPersistenceFileObject fileObject = new UnknownClcServerPersistenceFileObject(fetch.getId(), fetch.getName(), null);
        fileObject.setParent(theParent);
        return fileObject;
    }
}
