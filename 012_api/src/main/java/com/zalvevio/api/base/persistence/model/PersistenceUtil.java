package com.zalvevio.api.base.persistence.model;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.IdGenerator2;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectContainer;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceClcObjectContainer;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.free.datatypes.lazyreference.RootLazyReference;
import com.zalvevio.api.free.datatypes.project.FolderObject;
import com.zalvevio.api.free.datatypes.project.UnknownClcFileObject;
import com.zalvevio.api.free.framework.persistence.model.PersistenceModelDescriptionBean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

import org.slf4j.Logger;

/**
 * Various utility methods
 */
public final class PersistenceUtil {

    /**
     * Persistence-category logger; createPersistenceModel uses it to report classes that could not
     * be loaded.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, PersistenceUtil.class);
    
    // The id generator to use within this JVM
    private static final IdGenerator2 ID_GENERATOR = new IdGenerator2(9);
    
    // Private constructor - no instances
    private PersistenceUtil() {
        // Empty
    }

    public static String getNextIdPrefix() {
        return ID_GENERATOR.getNextIdPrefix();
    }

    public static String getNextId() {
        return ID_GENERATOR.getNextId();
    }

    public static int getIdPrefixCounterFieldLength() {
        return ID_GENERATOR.getPrefixCounterFieldLength();
    }

    public static String getIdConstantSuffixField() {
        return ID_GENERATOR.getConstantSuffixField();
    }
    
    /**
     * Walks up the parent chain, so an object anywhere below a recycle bin counts as recycled. A
     * null structure is never recycled.
     */
    public static boolean isRecycled(PersistenceStructure persistenceStructure) {
        if (persistenceStructure == null) {
            return false;
        }
        
        if (persistenceStructure instanceof RecycleBin) {
            return true;
        }
        
        PersistenceContainer parent = persistenceStructure.getParent();

        while (parent != null) {
            
            if (parent instanceof RecycleBin) {
                return true;
            } else {
                parent = parent.getParent();
            }

        }
        
        return false;
    }
    
    /**
     * Create an instance of a persistence model from a description bean. 
     * Delegates to the static method create() of the model.
     * 
     * Callers might want to log something like "could not instantiate model/location of type xyz"
     *   if null is returned.
     *  
     * @param description The model description
     * @return The persistence model matching <code>description</code> or <code>null</code>, if persistence model could not be created from 
     *   <code>description</code>.
     *  
     */
    public static PersistenceModel createPersistenceModel(PersistenceModelDescriptionBean description) {
        
        if (description == null) {
            return null;
        }
        
        try {

            Class<?> c;
            // The plugin class loader is used when it is set, so model classes from plugins can be
            // found. Otherwise the default loader is used.
            if (ApplicationContext.PLUGIN_CLASS_LOADER != null) {
                c = Class.forName(description.getModelClass(), true, ApplicationContext.PLUGIN_CLASS_LOADER);
            }
            else {
                c = Class.forName(description.getModelClass());
            }            
            // The model class must have a public static create(Object[]) method.
            Method m = c.getMethod("create", Object[].class);
            
            // The arguments array is wrapped as the single argument, so invoke does not spread it
            // into separate parameters.
            Object res = m.invoke(null, new Object[] { description.getArguments() });
            
            // A result that is not a PersistenceModel throws ClassCastException here. The catch
            // below turns that into a logged null.
            return (PersistenceModel) res;
            
        }
        catch (Throwable e) {

            LOGGER.warn("Could not create location of type " + description.getModelClass());
            // A missing class logs only the message line. Every other failure also logs the stack
            // trace.
            if (!(e instanceof ClassNotFoundException)) {
                LOGGER.warn("", e);
            }
        }
        
        return null;
        
    }

    /**
     * Standard recursive search for a structure with given id.
     * @return The persistence structure with search id or <code>null</code>.
     */
    public static PersistenceStructure recursiveFind(String structureId, PersistenceContainer cont) {
        
        // Any exception while listing or comparing ends the search and returns null, so an
        // unreadable branch looks the same as "not found".
        PersistenceStructure found = null;
        
        try {

            Iterator<PersistenceStructure> it = cont.list();
            PersistenceStructure s;

            while (it.hasNext()) {
                s = it.next();
                if (s.getId().equals(structureId)) {
                    return s;
                }
                
                if (s instanceof PersistenceContainer) {
                    PersistenceStructure subFound = recursiveFind(structureId, (PersistenceContainer) s);
                    if (subFound != null) {
                        return subFound;
                    }

                }

            }

        }
        catch (Exception e) {
            // Empty
        }
        
        return found;

    }    
    
    /**
     * Never throws for a missing path, because it calls the non-failing lookup.
     */
    public static boolean existsObjectFromPath(String path[], PersistenceContainer persistenceContainer) throws PersistenceException {
        PersistenceStructure object = getObjectFromPath(path, persistenceContainer, false);
        return (object != null);
    }
    
    public static PersistenceStructure getObjectFromPath(String path[], PersistenceContainer persistenceContainer) throws PersistenceException {

        return getObjectFromPath(path, persistenceContainer, true);
                
    }

    /**
     * Like getObjectFromPath, but returns <code>null</code> instead of failing if nothing is found
     */
    public static PersistenceStructure tryGetObjectFromPath(String path[], PersistenceContainer persistenceContainer) throws PersistenceException {

        return getObjectFromPath(path, persistenceContainer, false);
                
    }
    
    /**
     * The path must have at least one element, or path[0] throws. Each level is matched by name,
     * and the first match that resolves wins.
     */
    private static PersistenceStructure getObjectFromPath(String path[], PersistenceContainer persistenceContainer, boolean failIfNotFound) throws PersistenceException {

        Iterator<PersistenceStructure> it = persistenceContainer.list();
        PersistenceStructure persistenceStructure;
        String name;
        String newPath[];
        boolean found = false;
        
        while (it.hasNext()) {

            persistenceStructure = it.next();
            name = persistenceStructure.getName();
            
            if (name.equals(path[0])) {

                if (path.length == 1) {
                    return persistenceStructure;
                }
                else {

                    newPath = new String[path.length-1];
                    
                    for (int i = 0; i < newPath.length; i++) {
                        newPath[i] = path[i+1];
                    }
                    
                    if (persistenceStructure instanceof PersistenceContainer) {
                        try {
                            // Whether a missing object throws or returns null depends on
                            // failIfNotFound, which is passed down to every level.
                            PersistenceStructure result = getObjectFromPath(newPath, (PersistenceContainer) persistenceStructure, failIfNotFound);
                            return result;
                        }
                        catch (Exception e) {
                            // Failures below are rethrown as not-found for the full path seen from
                            // this level, with the original exception as cause.
                            throwNotFoundException(persistenceContainer.getName(), path, e);
                        }
                    }
                    else {
                        // A name that matches a non-container while path elements remain counts as
                        // found. The result is null, even with failIfNotFound.
                        found = true;
                    }
                    
                }

            }

        }
        
        if (!found && failIfNotFound) {
            throwNotFoundException(persistenceContainer.getName(), path);
        }
        
        return null;
        
    }
    
    private static void throwNotFoundException(String persistenceContainerName, String path[]) throws PersistenceException {
        throwNotFoundException(persistenceContainerName, path, null);
    }
    
    private static void throwNotFoundException(String persistenceContainerName, String path[], Throwable e) throws PersistenceException {
        
        String res = "";
        String sep = "";
        
        // Joins the path with "/". For example, container "Data" and path {"a","b"} give
        // "Data/a/b". An empty path gives just "Data".
        for (int i = 0; i < path.length; i++) {

            res += (sep + path[i]);
            sep = "/";
            
        }
        
        res = persistenceContainerName + sep + res;

        String msg = "Object not found for path: \"" + res + "\"";
        
        if (e != null) {
            throw new PersistenceException(msg, e);
        }
        else {
            throw new PersistenceException(msg);
        }
           
    }    
    
    /**
     * A standard implementation for getPath()
     */
    public static String getPath(PersistenceStructure struct) {

        // Recursion stops at a top-level structure or just below a PersistenceModelManager, so the
        // manager's name never appears. Example: "Folder/Sub/Item".
        if (struct.getParent() == null || struct.getParent() instanceof PersistenceModelManager) {
            return struct.getName();
        }
        
        return getPath(struct.getParent()) + "/" + struct.getName();
        
    }
    
    /**
     * Serializes an object into a byte array.
     * 
     * @param o the object to serialize
     * 
     * @return a byte array of contents of serializing object.
     * 
     * @throws IOException if serialization fails
     */
    public static byte[] serializeToByteArray(Object o) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(o);
        // Closing flushes ObjectOutputStream's buffered block data. Without it, toByteArray could
        // return a truncated stream.
        oos.close();
        return baos.toByteArray();
       
        
    }
    
    /**
     * Adds an object's child object 
     *    
     * @param model - the model to which children are stored
     * @param mainId - the id of the object to save to
     * @param clcObject - the object whose holder's lazy references are saved
     * @param measurer - the activity report progress to
     * @return the list of added references
     * @throws PersistenceException
     * @throws IOException
     */
    public static List<LazyReference<?>> addAllLazyChildren(PersistenceModel model, String mainId, ClcObject clcObject, Activity measurer) throws PersistenceException, IOException {
        
        // The root reference always comes first in the result. The others follow in HashMap order,
        // which is unspecified.
        List<LazyReference<?>> savedRefs = new ArrayList<>();
        
        Map<Integer, LazyReference<?>> addedRefs = new HashMap<>();
        ClcObjectHolder holder = clcObject.getObjectHolder();
        
        //First, checkin main object
        model.addLazyObject(PersistenceUtil.serializeToByteArray(clcObject), mainId, holder.getLazyChildren().get(0).getId());
        savedRefs.add(holder.getLazyChildren().get(0));
        
        // addedRefs records which reference ids were already stored, so a reference reachable
        // along several paths is written once.
        recursivelyAddLazyChildren(model, mainId, clcObject, addedRefs, measurer);
        
        //Now lets checkin the holder itself and add all its children recursively
        ((RootLazyReference)holder.getLazyChildren().get(0)).checkIn(clcObject);
        
        // add saved refs
        savedRefs.addAll(addedRefs.values());
        
        return savedRefs;
    }
    
    /**
     * Returns given persistence structure as a container. 
     * If it is a container itself, it is returned directly. 
     * If it is an instance of FolderObject, return the container that it delegates to. 
     * Otherwise return its parent. This could be null if at model level.
     * 
     * @param persistenceStructure - structure to handle
     * @return the container for the given persistence strucutre
     */
    public static PersistenceContainer asContainer(PersistenceStructure persistenceStructure) {
        
        if (persistenceStructure == null) {
            return null;
        }
        
        if (persistenceStructure instanceof PersistenceContainer) {
            return (PersistenceContainer) persistenceStructure;
        }
        else if (persistenceStructure instanceof FolderObject) {
            return ((FolderObject)persistenceStructure).getPersistenceContainer();
        }
        else {
            return persistenceStructure.getParent();
        }

    }

    private static void recursivelyAddLazyChildren(PersistenceModel model, String mainId, Object object, Map<Integer, LazyReference<?>> addedRefs, Activity measurer) throws IOException, PersistenceException {
        
        // When the object is both a container and a LazyReferenceUser, factor 2 splits its
        // progress between the contained objects and the lazy children. Example: 4 contained
        // objects give each child activity 1/8.
        int factor = 1;
        
        // take into account that a lazy reference user can also be a clc object 
        if (object instanceof LazyReferenceUser && object instanceof ClcObject) {
            factor = 2;
        }

        if (object instanceof LazyReferenceClcObjectContainer) {
            
            // in the case of a LazyReferenceClcObjectContainer make sure to only checkin eager
            // children (LazyReferenceClcObjectContainer.getEagerContainedObjects()).
            List<ClcObject> eagerContained = ((LazyReferenceClcObjectContainer)object).getEagerContainedObjects();
            // An empty list gives 1.0/0, which is Infinity for a double and throws nothing. The
            // loop then never runs, so the value goes unused.
            double fraction = 1.0 / (eagerContained.size() * factor);
            for (ClcObject c : eagerContained) {
                recursivelyAddLazyChildren(model, mainId, c, addedRefs, measurer.getChildActivity(fraction));
            }
        } else if (object instanceof ClcObjectContainer) {
            
            List<ClcObject> contained = ((ClcObjectContainer)object).getContainedObjects();
            double fraction = 1.0 / (contained.size() * factor);

            for (ClcObject c : contained) {
                recursivelyAddLazyChildren(model, mainId, c, addedRefs, measurer.getChildActivity(fraction));
            }
            
        }
        
        if (object instanceof LazyReferenceUser) {

            List<LazyReference<?>> children = ((LazyReferenceUser)object).getLazyChildren();
            double fraction = 1.0 / (children.size() * factor);

            for (LazyReference<?> ref : children) {

                // Clean references are skipped entirely, including everything reachable only
                // through them.
                if (!ref.isDirty()) {
                    continue;
                }

                Object o = ref.checkOut();
                
                // Dirtiness is tested again after checkOut. Only references still dirty and not
                // yet stored under this id are serialized.
                if (ref.isDirty() && !addedRefs.containsKey(ref.getId())) {

                    model.addLazyObject(PersistenceUtil.serializeToByteArray(o), mainId, ref.getId());
                    
                    addedRefs.put(ref.getId(), ref);

                }
                           
                // Recursion continues even when this reference was already stored, so dirty
                // references nested inside it are still found.
                recursivelyAddLazyChildren(model, mainId, o, addedRefs, measurer.getChildActivity(fraction));

            }

        }       

        // mark progress as finished after this point
        measurer.setProgress(1.0);
        
    }

    /**
     * Visits the persistence elements of the given persistence container and recurses fully into any 
     * persistence containers found among the children. 
     * 
     * @param container the PersistenceContainer in which to search
     * @param visitor the visitor to allow work on each element in the tree
     * 
     * @throws PersistenceException
     *  
     */
    public static final void visitRecursively(PersistenceContainer container, PersistenceContainerVisitor visitor) throws PersistenceException {
    
        // Pre-order traversal: each container is visited before its own children.
        Iterator<PersistenceStructure> it = container.list();

        while (it.hasNext()) {
            
            PersistenceStructure struct = it.next();

            visitor.visit(struct);

            if (struct instanceof PersistenceContainer) {
                PersistenceUtil.visitRecursively((PersistenceContainer) struct, visitor);
            }
            
        }
    
    }
    
    /**
     * <p>Prepends the location prepend to the implementation element id, 
     * if it is not already prepended with that.
     * This is important since id prepends with location prepends are used everywhere 
     * to identify elements across models and locations and therefore every element which can 
     * be referred to outside the scope of the (id, model) couple must be prepended with the 
     * location prepend. </p>
     *    
     * <p>Note that prepending can be done with any method which consistently 
     * provides the required result, so the location prepend could be replaced
     * in the future and there might be other ways to do it. </p>
     * 
     * <p>The method is located in PersistenceUtils instead of being part of the element 
     * to have some control over when the user wants to prepend with location prepend,
     * it is generally expected that all elements which can be referred to outside the scope
     * of the model of the element being implemented is prepended with the location prepend.
     * Generally speaking this is true for elements with service too, but there might be 
     * exceptions, especially in the  implementation of the whole model.</p>
     * 
     * <p>Therefore it is up to the user to choose when prepending is appropriate, but in general
     * it should normally be done for all elements returned to the outside of the model 
     * for which prepending is needed but exceptions are possible.</p>
     * 
     * @param pm The model in which this element is also defined, this id is used as a source
     *   of consistency in the prepend constant
     * @return The id prepended with location, if more than one user reference the same 
     *   element it should always return the same id. Hence it shall involve the location id
     * 
     */
     public static String getIdPrependedWithLocation(PersistenceModel pm, PersistenceElement pElm) {
        return getIdPrependedWithLocation(pm, pElm.getId());
    }
    
     public static String getIdPrependedWithLocation(PersistenceModel pm, String id) {
        return getIdPrependedWithLocation(pm.getId(), id);
    }
    
     public static String getIdPrependedWithLocation(String persistenceModelId, String id) {
        String idPrependedWithLocation = id; 
        // An id that already carries this model's prepend is returned unchanged. Any other numeric
        // prepend is stripped first, so prepends never pile up.
        if (!id.startsWith(getLocationPrepend(persistenceModelId))) {
            idPrependedWithLocation = getLocationPrepend(persistenceModelId) + stripLocationPrepend(id);
        }
        return idPrependedWithLocation;
    }
    
    public static String getLocationPrepend(PersistenceModel pm) {
        return getLocationPrepend(pm.getId());
    }
    
    public static String getLocationPrepend(String persistenceModelId) {
        // The prepend is the model id's String.hashCode in decimal plus "-", e.g. "-1234567-". It
        // can start with "-" because hash codes can be negative.
        return persistenceModelId.hashCode() + "-";
    }
    
    /**
     * Will only strip prepend if it was added. 
     * Prepends with location assumed to be prepended seperated by "-" similar to UUID or the new id generator.
     * 
     * @param id
     * @return the stripped id
     */
    public static String stripLocationPrepend(String id) {
        // Ids shorter than 10 characters are never stripped.
        if (id.length() < 10) {
            return id;
        }
        
        // A leading '-' is allowed so that negative hash-code prepends are recognised.
        int startIndex = id.charAt(0) == '-' ? 1 : 0;
        // With no dash, indexOf returns -1. The checks below then let the id through, and
        // substring(0) returns it unchanged.
        int firstDashPos = id.indexOf('-', startIndex);
        
        // a prefix longer than 10 characters is not a location prepend, hence we are not stripping
        if (firstDashPos - startIndex > 10) {
            return id;
        }
        
        // Only an all-digit prefix counts as a prepend. Example: "12345-abcdef" becomes "abcdef",
        // while "ab345-abcdef" is kept.
        for (int i = startIndex; i < firstDashPos; i++) { 
            if (id.charAt(i) < '0' || id.charAt(i) > '9') {
                return id;
            }
        }
        
        return id.substring(firstDashPos+1);
    }
    
    /**
     * Tries to find size of given persistence structure.  
     * If it is has an underlying object holder, return the filesize of this holder.
     * For an UnknownClcFileObject with no known positive size, the size of its original holder is used, if any.
     * An empty optional is returned if no file size is known.
     *    
     * @param persistenceStructure
     * @return the file size, or an empty optional
     */
    public static OptionalLong getFileSize(PersistenceStructure persistenceStructure) {

        // -1 marks "unknown". A size of 0 still triggers the fallback below, but if no fallback
        // applies it is returned as a known size.
        long fileSize = -1;
        
        if (persistenceStructure instanceof ClcObjectHolder) {
            fileSize = ((ClcObjectHolder)persistenceStructure).getFileSize();
        }
        else if (persistenceStructure instanceof AbstractClcObject) {
            fileSize = ((AbstractClcObject)persistenceStructure).getObjectHolder().getFileSize();
        }
        
        // fall back to original holder in case of unknown clc file object
        if (fileSize <= 0 && persistenceStructure instanceof UnknownClcFileObject && ((UnknownClcFileObject)persistenceStructure).getOriginalHolder() != null) {
            fileSize = ((UnknownClcFileObject)persistenceStructure).getOriginalHolder().getFileSize();
        }
        
        if (fileSize >= 0) {
            return OptionalLong.of(fileSize);
        } else {
            return OptionalLong.empty();
        }
        
    }
    
    /**
     * Tries to determine if item is compressed or not
     * 
     * @param persistenceStructure
     * @return whether the item is known to be compressed
     */
    public static boolean isCompressed(PersistenceStructure persistenceStructure) {
        if (persistenceStructure instanceof ClcObjectHolder) {
            return ((ClcObjectHolder) persistenceStructure).isCompressed();
        } else if (persistenceStructure instanceof UnknownClcFileObject && ((UnknownClcFileObject)persistenceStructure).getOriginalHolder() != null) {
            return ((UnknownClcFileObject)persistenceStructure).getOriginalHolder().isCompressed();
        } else {
            // Anything not known to be compressed, including null, reports false.
            return false;
        }

    }
  
}
