package com.zalvevio.api.clc.search.api;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Generic helper class for easily creating models for a ValueComponent.
 * 
 * @param <T> 
 */
public final class ListDataModel<T> {

    private List<T> data;
    /**
     * Copy-on-write lets a listener add or remove listeners while fireDataChanged is iterating.
     */
    private List<ListDataListener> listeners = new CopyOnWriteArrayList<>();
    private boolean isInEventBlock = false;

    public ListDataModel(List<T> initialData) {
        // The list is copied, so later changes to initialData do not reach the model.
        this.data = new CopyOnWriteArrayList<>(initialData);
    }

    /**
     * Prevent <code>data has changed</code> events from
     * being fired while manipulating the model.
     */
    public void startEventBlock() {
        // Blocks do not nest: the first endEventBlock call re-enables events.
        isInEventBlock = true;
    }

    /**
     * Enable events again. Don't forget to call this method if
     * <code>startEventBlock()</code> was called.
     */
    public void endEventBlock() {
        // Fires exactly one event, even if nothing changed during the block.
        isInEventBlock = false;
        fireDataChanged();
    }

    /**
     * Get data in an unmodifyable list.
     * @return 
     */
    public List<T> getData() {
        return Collections.unmodifiableList(data);
    }

    /**
     * Add data to the model.
     * @param item 
     */
    public void add(T item) {
        this.data.add(item);
        fireDataChanged();
    }

    /**
     * Remove an object.
     * @param item 
     */
    public void remove(T item) {
        // Removes only the first equal element, and fires only when one was found.
        if (data.remove(item)) {
            fireDataChanged();
        }
    }

    /**
     * Replace an object.
     * @param oldObj
     * @param newObj 
     */
    public void replace(T oldObj, T newObj) {
        int idx = data.indexOf(oldObj);
        if (idx >= 0) {
            // Removing and then inserting at the same index keeps the position. For example,
            // replacing B in [A,B,C] with X gives [A,X,C].
            data.remove(idx);
            data.add(idx, newObj);
            fireDataChanged();
        }
    }

    /**
     * The current size of the model.
     * @return 
     */
    public int size(){
        return data.size();
    }
    
    /**
     * Check if the model is empty.
     * @return 
     */
    public boolean isEmpty(){
        return data.isEmpty();
    }
    
    /**
     * Empty the model.
     */
    public void clear(){
        data.clear();
        // Fires even when the model was already empty.
        fireDataChanged();
    }
    
    private void fireDataChanged(){
        if(!isInEventBlock){
            for(ListDataListener l : listeners){
                l.dataChanged();
            }
        }
    }
    
    /**
     * Add a listener.
     * @param listener 
     */
    public void addListener(ListDataListener listener) {
        listeners.add(listener);
    }

    /**
     * Remove a listener.
     * @param listener 
     */
    public void removeListener(ListDataListener listener) {
        listeners.remove(listener);
    }

    /**
     * A listener
     */
    public static interface ListDataListener {

        public void dataChanged();
    }
}
