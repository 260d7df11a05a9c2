package com.zalvevio.api.free.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Tracks visibility for a collection of objects, to permit several components to observe visibility of the same
 * collection of objects.
 */
public class ObjectVisibiltyControllerModel
{
    /**
     * Insertion order is kept, so getObjectList and the checkbox view follow the constructor's
     * list order. Objects sharing an id key collapse into one entry, which keeps the first
     * position but holds the last object.
     */
    private final HashMap<String, ObjectWrapper> objectMap = new LinkedHashMap<String, ObjectWrapper>();
    private final List<ObjectVisibilityListener> listeners = new ArrayList<ObjectVisibilityListener>();

    /**
     * Constructor.
     *
     * @param objectList List of objects.
     */
    public ObjectVisibiltyControllerModel ( final List<? extends VisibilityObject> objectList )
    {
        Iterator<? extends VisibilityObject> iterator = objectList.iterator();
        while (iterator.hasNext()) {
            VisibilityObject o = iterator.next();
            // Every object starts visible.
            objectMap.put( o.getIdKey(), new ObjectWrapper(o, true));
        }
    }

    /**
     * Gets the visibility.
     *
     * @param object Object.
     * @return Visibility for the object.
     */
    public boolean getObjectVisibility( final VisibilityObject object )
    {
        // The object must belong to the model. An unknown id key yields a null wrapper and a
        // NullPointerException.
        return objectMap.get( object.getIdKey()).isVisible();
    }

    /**
     * Sets the visibility.
     *
     * @param object Object.
     * @param visible Visibility for the object.
     */
    public void setObjectVisibility( final VisibilityObject object, final boolean visible )
    {
        // Unknown objects are rejected with an IllegalArgumentException. Setting the current value
        // again changes nothing and notifies no one.
        if ( objectMap.containsKey ( object.getIdKey()) )
        {
            boolean currentVis = objectMap.get( object.getIdKey()).isVisible();
            if ( currentVis != visible )
            {
                // Wrappers are immutable, so a new one replaces the old. The object passed in is
                // stored, so getObjectList returns it afterwards.
                objectMap.put( object.getIdKey(), new ObjectWrapper ( object, visible ) );
                notifyListeners ( object );
            }
        }
        else
        {
            throw new IllegalArgumentException( "No such object in controller" );
        }
    }

    /**
     * Add an observer to the model.
     *
     * @param listener Listener.
     */
    public void addListener( final ObjectVisibilityListener listener )
    {
        listeners.add( listener );
    }

    /**
     * Gets the list of objects.
     * @return List of objects.
     */
    public List<VisibilityObject> getObjectList()
    {
        List<VisibilityObject> res = new ArrayList<VisibilityObject>();
        
        Collection<ObjectWrapper> col = objectMap.values();
        Iterator<ObjectWrapper> iterator = col.iterator();
        
        while ( iterator.hasNext())
        {
            ObjectWrapper objectWrapper =  iterator.next();
            res.add( objectWrapper.getObject());
        }

        return res;
    }

    /**
     * Remove an observer
     *
     * @param listener Listener.
     */
    public void removeListener( final ObjectVisibilityListener listener )
    {
        listeners.remove( listener );
    }

    /**
     * Method for notifying all listeners of a visibility change.
     *
     * @param object Object which has changed visibility.
     */
    private void notifyListeners( final VisibilityObject object )
    {
        // Listeners must not add or remove listeners from inside visibilityChanged, because this
        // iterator would then fail.
        Iterator<ObjectVisibilityListener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ObjectVisibilityListener objectVisibilityListener = iterator.next();
            // Visibility is re-read from the map, so listeners get the stored value.
            objectVisibilityListener.visibilityChanged(object, getObjectVisibility ( object ) );
        }
    }

    /**
     * Gets whether or not an object is contained in this visibility controller.
     *
     * @param object Object to check.
     * @return True if the object is present, otherwise false.
     */
    public boolean containsObject( final VisibilityObject object )
    {
        return objectMap.containsKey( object.getIdKey());
    }

    /**
     * An observer which will be notified of visibility changes by the model.
     */
    public abstract static class ObjectVisibilityListener
    {

        /**
         * Method to be called when visibility changes.
         *
         * @param object  Object which has changed visibility.
         * @param visible Current visibility.
         */
        protected abstract void visibilityChanged( final VisibilityObject object, final boolean visible );
    }
    
    /**
     * An object belonging to this model.
     */
    public interface VisibilityObject
    {
        /**
         * Gets the name, which will be displayed by the View.
         * @return Name.
         */
        public String getName();
        
        /**
         * Gets the key identifying this object.
         * @return The id key of this visibility object.
         */
        public String getIdKey();
    }

    /**
     * Wraps an object, used to express visibility.
     */
    private final static class ObjectWrapper
    {
        private final VisibilityObject object;
        private final boolean visible;

        /**
         * Constructor.
         *
         * @param object Object.
         * @param visible Visibility.
         */
        public ObjectWrapper( final VisibilityObject object, final boolean visible )
        {
            this.object = object;
            this.visible = visible;
        }

        /**
         * Gets the underlying object.
         *
         * @return Object.
         */
        public VisibilityObject getObject()
        {
            return object;
        }

        /**
         * Gets the visibility.
         * 
         * @return Visibility.
         */
        public boolean isVisible()
        {
            return visible;
        }
    }

    /**
     * Sets and signals visibility for each object.
     * @param visible Whether contained objects are visible or invisible.
     */
    public void setAllVisible( final boolean visible )
    {
        // Only existing keys are re-put while iterating. That is not a structural change to the
        // LinkedHashMap, so iteration continues and order is kept.
        Collection<ObjectWrapper> values = objectMap.values(); 
        Iterator<ObjectWrapper> iterator = values.iterator();
        while (iterator.hasNext()) {
            ObjectWrapper objectWrapper = iterator.next();
            // Each changed object notifies separately. For example, with three objects of which
            // one is hidden, setAllVisible(true) sends one notification.
            setObjectVisibility( objectWrapper.getObject(), visible );
        }
    }
}
