/*
 * Stores named view states per object and editor in one object annotation. The annotation is a map
 * from editor class key to an insertion-ordered map from state name to state, kept as serialized
 * bytes. Saving and removing copy the annotation map, change the copy and attach it again through
 * updateViewStates, which also adds a history entry inside an undo block. Loading reads the
 * annotation directly. It accepts each value either as a byte array, which is deserialized first,
 * or as a serializable object stored as is.
 */
package com.zalvevio.api.free.editors.framework;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;

/**
 * A class keeping track on view states setting for specific objects and editors
 */
public final class ObjectViewState {

    /** Annotation id used to store view state data */
    public static final String OBJECT_VIEW_STATE_ID = "object_view_settings";
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, "ObjectViewState");

    private ObjectViewState() {
    }
    
    public static void saveViewState(final ClcObject obj, final String editorClassKey, final String name, final State state, final ApplicationContext manager) {
        // Edits a copy with new inner maps, so the map attached to the object stays untouched
        // until updateViewStates replaces the annotation; a missing annotation yields an empty
        // map.
        Map<String, Map<String, byte[]>> editorStates = cloneOf((Map<String, Map<String, byte[]>>) obj.getAnnotation(OBJECT_VIEW_STATE_ID));
        Map<String, byte[]> nameToState = editorStates.get(editorClassKey);
        // The first state saved for an editor key creates its inner map, which keeps names in
        // insertion order.
        if (nameToState==null) {
            nameToState = new LinkedHashMap<String, byte[]>();
            editorStates.put(editorClassKey, nameToState);
        }
        // Re-saving an existing name replaces its bytes but keeps its earlier position; a null
        // from asSerializable stores null bytes, which loadViewState reports as null.
        nameToState.put(name, serializeViewState(state.asSerializable()));
        updateViewStates(obj, editorStates, "Object view state updated", name, manager);
    }
    
    public static com.zalvevio.api.base.util.State loadViewState(final ClcObject obj, final String editorClassKey, final String name) {
        // Reads the attached map without copying, since nothing is changed; each missing level
        // below returns null.
        Map<String, Map<String, Object>> editorStates = (Map<String, Map<String, Object>>) obj.getAnnotation(OBJECT_VIEW_STATE_ID);
        if (editorStates==null) {
            return null;
        }
        Map<String, Object> stateByName = editorStates.get(editorClassKey);
        if (stateByName==null) {
            return null;
        }
        if (stateByName.get(name)==null) {
            return null;
        }
        // Values may be byte arrays written by saveViewState or serializable objects stored
        // directly; the simple name of the runtime type tells which, and only byte arrays are
        // deserialized first.
        if(((Object)stateByName.get(name)).getClass().getSimpleName().equalsIgnoreCase("byte[]")) {
            return State.fromSerializable((Serializable)deserializeViewState( ((byte[])stateByName.get(name)) )); //stored as serialized bytes
        } else {
            return State.fromSerializable((Serializable) stateByName.get(name)); //stored as the serializable itself
        }
    }
    
    /**
     * This method retrieves the view state last saved for a given clc object and editor type.
     * @param obj
     * @param editorClassKey
     * @return 
     */
    public static com.zalvevio.api.base.util.State loadDefaultViewState(final ClcObject obj, final String editorClassKey) {
        Map<String, Map<String, Object>> editorStates = (Map<String, Map<String, Object>>) obj.getAnnotation(OBJECT_VIEW_STATE_ID);
        if (editorStates==null) {
            return null;
        }
        Map<String, Object> stateByName = editorStates.get(editorClassKey);
        if (stateByName==null) {
            return null;
        }
        // The entries are copied to a list so the last one can be reached by index.
        List<Entry<String, Object>> entries = new ArrayList<Entry<String, Object>>(stateByName.entrySet());
        if(entries.isEmpty()) {
            return null;
        }
        // Takes the last entry in map order, not the latest write: after saving a, b, then a
        // again, the order stays a, b and b is returned.
        Object value=entries.get(entries.size()-1).getValue();
        if(value.getClass().getSimpleName().equalsIgnoreCase("byte[]")) {
            return State.fromSerializable((Serializable)deserializeViewState( ((byte[])value) )); //stored as serialized bytes
        } else {
            return State.fromSerializable((Serializable) value); //stored as the serializable itself
        }
    }
    
    
    public static void removeViewState(final ClcObject obj, final String editorClassKey, final String name, final ApplicationContext manager) {
        // Same copy as in saveViewState; with no inner map for the key it returns before any
        // history entry is made.
        Map<String, Map<String, byte[]>> editorStates = cloneOf((Map<String, Map<String, byte[]>>) obj.getAnnotation(OBJECT_VIEW_STATE_ID));
        Map<String, byte[]> nameToState = editorStates.get(editorClassKey);
        if (nameToState==null) {
            return;
        }
        // An absent name still leads to a history entry; an inner map emptied here stays under its
        // key, so loadDefaultViewState returns null for it.
        nameToState.remove(name);
        updateViewStates(obj, editorStates, "Object view state deleted", name, manager);
    }
    
    private static void updateViewStates(final ClcObject obj, final Map<String, Map<String, byte[]>> map, final String caption, final String name, final ApplicationContext manager) {
        // The annotation replacement and the history entry holding caption and name are made
        // between startUndoBlock and endUndoBlock, so both fall into the same block.
        obj.startUndoBlock("updating view state");
        obj.addAnnotation(OBJECT_VIEW_STATE_ID, map);
        HistoryEntry historyEntry = new HistoryEntry(caption, manager);
        historyEntry.addParameterEntry("Name", name);
        obj.addHistory(historyEntry);
        obj.endUndoBlock();
    }
    
    private static Map<String, Map<String, byte[]>> cloneOf(final Map<String, Map<String, byte[]>> map) {
        if (map==null) {
            return new LinkedHashMap<String, Map<String, byte[]>>();
        }
        Map<String, Map<String, byte[]>> result = new LinkedHashMap<String, Map<String, byte[]>>();
        for(Entry<String, Map<String, byte[]>> entry : map.entrySet()) {
            // Inner maps are copied, but the byte arrays inside them are shared with the original.
            result.put(entry.getKey(), new LinkedHashMap<String, byte[]>(entry.getValue()));
        }
        return result;
    }

    /**
     * Returns view state identifiers under which saved view states for a given object and editor can be found
     * @param obj
     * @param editorClassName
     * @return 
     */
    public static Set<String> getViewStateNames(final ClcObject obj, final String editorClassName) {
        Map<String, Map<String, byte[]>> editorStates = (Map<String, Map<String, byte[]>>) obj.getAnnotation(OBJECT_VIEW_STATE_ID);
        if (editorStates==null) {
            return Collections.emptySet();
        }
        Map<String, byte[]> nameState = editorStates.get(editorClassName);
        if (nameState==null) {
            return Collections.emptySet();
        }
        // Returns the key set of the map held in the annotation, not a copy, in that map's order.
        return nameState.keySet();
    }
    
    /**  preserve state of serializable to be saved in byte array for saving with object. **/
    private static byte[] serializeViewState(Serializable viewState) {
        // A null state gives null bytes, which saveViewState stores under the name.
        if(viewState==null) return null;
        byte[] viewStateBytes = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(viewState);
            viewStateBytes = baos.toByteArray();
        } catch (IOException ioe) {
            // A failed write is logged and the method returns null.
            LOGGER.error("",ioe);
        } finally {
            try {
                baos.close();
            } catch(Exception e) {
                LOGGER.warn("Problem closing stream", e);
            }
        }
        return viewStateBytes;
    }
    
    private static Object deserializeViewState(byte[] arr) {
        InputStream bis = null;
        try {
            bis = new ByteArrayInputStream(arr);
            ObjectInputStream ois = new ObjectInputStream(bis);
            return  ois.readObject();
        } catch (IOException ioe) {
            // Read and class-resolution failures are logged, and the method then returns null.
            LOGGER.error("", ioe);
        } catch (ClassNotFoundException cnfe) {
            LOGGER.error("", cnfe);
        } finally {
            
            try {
              bis.close();
            } catch(Exception e) {
              LOGGER.warn("Problem closing stream", e);
            }
        }
       return null; 
    }
}
