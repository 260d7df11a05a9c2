/*
 * Keeps one ArrayAnnotation per key, each created with length size, so a key holds one value per
 * position plus its own keyed values. Indexed writes create the key's array on demand, filled with
 * a default value. When a parent is set, each indexed write or removal marks the parent dirty and
 * posts an undoable edit unless isUndoing is raised. The inner undo classes raise isUndoing while
 * they call back into the setter, so replaying an edit posts no new edit. Listeners hear about
 * indexed writes made through the firing overloads.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.annotation;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.CloneableAnnotation;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.annotation.ArrayAnnotationDataValue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.undo.AbstractUndoableEdit;

public final class ArrayAnnotationData implements Replaceable, CloneableAnnotation {

	static final long serialVersionUID = -502832120597350768L;

	/**
	 * Mixes the map hash with size, the same two fields that equals compares; parent, listeners
	 * and isUndoing play no part.
	 */
	@Override
	public int hashCode()
	{
	    final int prime = 31;
	    int result = 1;
	    result = prime * result
	            + ((arrayAnnotations == null) ? 0 : arrayAnnotations.hashCode());
	    result = prime * result + size;
	    return result;
	}

	@Override
	public boolean equals(final Object obj)
	{
	    if (this == obj)
	    {
	        return true;
	    }
	    if (obj == null)
	    {
	        return false;
	    }
	    if (getClass() != obj.getClass())
	    {
	        return false;
	    }
	    final ArrayAnnotationData other = (ArrayAnnotationData) obj;
	    if (arrayAnnotations == null)
	    {
	        if (other.arrayAnnotations != null)
	        {
	            return false;
	        }
	    }
	    else if (!arrayAnnotations.equals(other.arrayAnnotations))
	    {
	        return false;
	    }
	    if (size != other.size)
	    {
	        return false;
	    }
	    return true;
	}

	    /**
	     * While this is null, writes neither mark anything dirty nor post undo edits.
	     */
	    private transient ClcObject parent = null;
	    private Map< Object, ArrayAnnotation > arrayAnnotations;
	    /**
	     * Sets the length of every newly created array; permute updates it to the new length.
	     */
	    private int size;

	    /**
	     * A flag used to see if the class is in the process of undoing. If this is the case we do not want to post new undo/redo events
	     */
	    private boolean isUndoing = false;
	    /**
	     * The field initializer runs for every constructor, so a new or cloned instance starts
	     * with an empty, non-null list.
	     */
	    private transient List< AnnotationListener > listeners = new ArrayList< AnnotationListener >();

	    public ArrayAnnotationData( int size ) 
	    {
	        this.size = size;
	        this.arrayAnnotations = new HashMap< Object, ArrayAnnotation >();
	    }

	    public ArrayAnnotationData( ClcObject parent, int size ) 
	    {
	        this( size );
	        this.parent = parent;
	    }

	    public int getSize() { return this.size; }

	    public Iterator< Object > getKeyIterator() { return this.arrayAnnotations.keySet().iterator(); }

	    public boolean isAnnotationPresent( Object key ) { return this.arrayAnnotations.keySet().contains( key ); }

	    public Object getAnnotation( Object key, int index ) {
	        ArrayAnnotation array = this.arrayAnnotations.get( key );
	        // Index -1 returns null without reading the array. Any other out-of-range index
	        // throws.
	        if ( array == null || index == -1 ) return null;
	        return array.getIndexedAnnotation( index );
	    }

	    public Object getAnnotation( Object key, Object key2 ) 
	    {
	        ArrayAnnotation array = this.arrayAnnotations.get( key );
	        if ( array == null ) return null;
	        return array.getAnnotation( key2 );
	    }

	    public void setAnnotation( Object key, Object key2, Object value ) { setAnnotation( key, key2, value, null ); }

	    public void setAnnotation( Object key, Object key2, Object value, Object defaultValue ) {
	        // This keyed write can create the array, but it posts no undo edit, does not mark the
	        // parent dirty and fires no listener.
	        ensureArrayAnnotation( key, defaultValue ).setAnnotation( key2, value );
	    }

	    public void setAnnotation( Object key, int index, Object value ) {
	        setAnnotation( key, index, value, null, true );
	    }

	    public void setAnnotationNoFire( Object key, int index, Object value ) {
	            // Marks the parent dirty and posts undo the same way as the firing overload; only
	            // the listener call is skipped.
	            setAnnotation( key, index, value, null, false );
	        }

	    public void setAnnotation( Object key, int index, Object value, Object defaultValue ) {
	        setAnnotation( key, index, value, defaultValue, true );
	    }

	    public void removeAnnotation( Object key ) 
	    { this.arrayAnnotations.remove( key ); }

	    public void removeAnnotation( Object key, int index ) 
	    {
	        ArrayAnnotation array = this.arrayAnnotations.get( key );
	        if ( array == null ) 
	        {
	        	return;
	        }

	        // check if there is already an array annotation and store it for undo
	        Object oldValue = array.getIndexedAnnotation( index );

	        // if there is no value at the location, just return; nothing to do
	        if ( oldValue == null )
	        { 
	        	return;
	        }

	        // set the value to null, which will make (possibly) the annotation null
	        array.setAnnotation( index, null );
	        // Scans all size positions; when every one is null, the key is dropped. Example: size
	        // 3 with [a, null, null], removing index 0 leaves all nulls, so the key goes. Only
	        // positions are checked, so keyed values under that key go with it.
	        boolean nonEmpty = false;
	        for ( int i = 0; i < this.size; i++ ) 
	        { 
	        	nonEmpty |= array.getIndexedAnnotation( i ) != null; 
	        }
	        if ( !nonEmpty ) 
	        {
	        	removeAnnotation( key );
	        }
	        if ( this.parent != null ) {
	            this.parent.setDirty( true );
	            if ( !this.isUndoing )
	            {
	            	// save the old value
	            	this.parent.postEdit( new AnnotationUndo( key, index, oldValue ) );
	            }
	        }
	    }

	    private void setAnnotation( Object key, int index, Object value, Object defaultValue, boolean fire ) {
	        boolean isNew = false;
	        Object oldValue = null;
	        ArrayAnnotation array = this.arrayAnnotations.get( key );
	        // isNew is decided before ensureArrayAnnotation creates the array, so the edit can
	        // tell a new key from an overwrite.
	        if ( array == null )
	        	{ isNew = true; }
	        else
	        	{ oldValue = array.getIndexedAnnotation( index ); }
	        ensureArrayAnnotation( key, defaultValue ).setAnnotation( index, value );
	        if ( this.parent != null ) {
	            this.parent.setDirty( true );
	            if ( !this.isUndoing ) {
	                // For a new key, the undo removes the whole key. Otherwise the undo restores
	                // the single overwritten value.
	                if ( isNew )
	                	{ this.parent.postEdit( new NewAnnotationUndo( key, index, defaultValue ) ); }
	                else
	                	{ this.parent.postEdit( new AnnotationUndo( key, index, oldValue ) ); }
	            }
	        }
	        // Listeners are called after the map is updated and the edit is posted, so they see
	        // the new state.
	        if ( fire ) 
	        { 
	        	fireAnnotationChanged( key, index, value ); 
	        }
	    }

	    private ArrayAnnotation ensureArrayAnnotation( Object key, Object defaultValue ) {
	        ArrayAnnotation array = this.arrayAnnotations.get( key );
	        if ( array == null ) 
	        {
	            // Example: size 4 with default "x" gives [x, x, x, x], after which the caller
	            // overwrites one slot.
	            Object[] newArray = new Object[ this.size ]; 
	            Arrays.fill( newArray, defaultValue );
	            array = new ArrayAnnotation( newArray );
	            this.arrayAnnotations.put( key, array );
	        }
	        return array;
	    }

	    public void permute( Permutation permutation ) {
	        // Every key's array is reordered by the same permutation, keeping positions aligned
	        // across keys.
	        this.size = permutation.getNewLength();
	        Iterator< ArrayAnnotation > i = this.arrayAnnotations.values().iterator();
	        while ( i.hasNext() ) {
	            i.next().permute( permutation );
	        }
	    }

	    public void addListener( AnnotationListener listener ) { this.listeners.add( listener ); }

	    public void removeListener( AnnotationListener listener )
	    {
	    	this.listeners.remove( listener );
	    }

	    private void fireAnnotationChanged( Object key, int key2, Object newValue ) 
	    {
	        // Listeners are called in the order they were added.
	        Iterator<AnnotationListener> i = this.listeners.iterator();
	        while ( i.hasNext() ) 
	        {
	            AnnotationListener listener = i.next();
	            listener.annotationChanged( key, key2, newValue );
	        }
	    }

	    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
	        in.defaultReadObject();
	        // defaultReadObject leaves the transient list null, so a fresh list is assigned.
	        this.listeners = new ArrayList< AnnotationListener >();
	    }

	    @Override
	    public Object clone() 
	    {
	        // Each per-key ArrayAnnotation is cloned, but parent is not copied. The clone
	        // therefore posts no undo edits, and it starts with no listeners.
	        ArrayAnnotationData clone = new ArrayAnnotationData();
	        clone.size = this.size;
	        clone.arrayAnnotations = new HashMap< Object, ArrayAnnotation >();
	        for ( Map.Entry< Object, ArrayAnnotation > entry : this.arrayAnnotations.entrySet() )
	        { 
	        	clone.arrayAnnotations.put( entry.getKey(), (ArrayAnnotation)entry.getValue().clone() ); 
	        }
	        return clone;
	    }

	    /**
	     * Each call to undo writes the stored value and keeps the value it replaced, so redo can
	     * simply call undo again. Example: current B, stored A; undo sets A and stores B, then
	     * redo sets B and stores A.
	     */
	    private class AnnotationUndo extends AbstractUndoableEdit {

			private static final long serialVersionUID = 1L;
			private Object key;
	        private Object oldValue;
	        private int id;

	        public AnnotationUndo( Object key, int id, Object oldValue ) 
	        {
	            this.key = key;
	            this.oldValue = oldValue;
	            this.id = id;
	        }

	        @Override
	        public String getUndoPresentationName() { return "Undo " + key; }

	        @Override
	        public String getRedoPresentationName() { return "Redo " + key; }

	        @Override
	        public void undo() 
	        {
	            // store current annotation to reinstate it if undo is redone
	            Object tmp = ArrayAnnotationData.this.getAnnotation( this.key, this.id );
	            // isUndoing suppresses a new edit; listeners still fire because this overload
	            // passes fire as true.
	            ArrayAnnotationData.this.isUndoing = true;
	            ArrayAnnotationData.this.setAnnotation( this.key, this.id, this.oldValue, null );
	            ArrayAnnotationData.this.isUndoing = false;
	            // set new old annotation value
	            this.oldValue = tmp;
	        }

	        @Override
	        public void redo() { undo(); }

	        @Override
	        public boolean canRedo() { return true; }

	        @Override
	        public boolean canUndo() { return true; }
	    }

	    /**
	     * undo removes the key after saving the value at id; redo rebuilds the array from
	     * defaultValue and writes only that saved value back.
	     */
	    private class NewAnnotationUndo extends AbstractUndoableEdit {

			private static final long serialVersionUID = 1L;
			private Object key;
	        private Object oldValue;
	        private Object defaultValue;
	        private int id;

	        public NewAnnotationUndo( Object key, int id, Object defaultValue ) {
	            this.key = key;
	            this.id = id;
	            this.defaultValue = defaultValue;
	        }

	        @Override
	        public String getUndoPresentationName() { return "Undo " + key; }

	        @Override
	        public String getRedoPresentationName() { return "Redo " + key; }

	        @Override
	        public void undo() {
	            // Only this position is saved; any other values set under the key since its
	            // creation are not restored by redo.
	            this.oldValue = ArrayAnnotationData.this.getAnnotation( this.key, this.id );
	            ArrayAnnotationData.this.isUndoing = true;
	            // The map is changed directly, so nothing is marked dirty and no listener is told.
	            ArrayAnnotationData.this.arrayAnnotations.remove( this.key );
	            ArrayAnnotationData.this.isUndoing = false;
	        }

	        @Override
	        public void redo() {
	            ArrayAnnotationData.this.isUndoing = true;
	            // The key is absent here, so the setter treats the key as new and fills a fresh
	            // array with defaultValue.
	            ArrayAnnotationData.this.setAnnotation( this.key, this.id, this.oldValue, this.defaultValue );
	            ArrayAnnotationData.this.isUndoing = false;
	        }

	        @Override
	        public boolean canRedo() { return true; }

	        @Override
	        public boolean canUndo() { return true; }
	    }

	    /**
	     * Leaves the map null and size 0; clone sets both right after.
	     */
	    public ArrayAnnotationData() {}

	    @Override
	    public Object writeReplace() throws ObjectStreamException {
	        ArrayAnnotationDataValue aadv = new ArrayAnnotationDataValue();
	        aadv.size = this.size;
	        // The map is passed by reference; parent and listeners are not included.
	        aadv.arrayAnnotations = this.arrayAnnotations;
	        aadv.isUndoing = this.isUndoing;
	        return aadv;
	    }

	    public void restoreState( Object value ) {
	        // The value must be an ArrayAnnotationDataValue; parent and listeners keep their
	        // current values.
	        ArrayAnnotationDataValue aadv = (ArrayAnnotationDataValue) value;
	        this.size = aadv.size;
	        this.arrayAnnotations = aadv.arrayAnnotations;
	        this.isUndoing = aadv.isUndoing;
	    }
}
