package com.zalvevio.api.free.datatypes.bioinformatics.sequence.rnasecondary;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.listener.AnnotationChangedEvent;

/**
 * Class that wraps a couple of different useful methods related to 
 * storing RNA structures on objects, using the object annotations. 
 * <p>
 * The class is a <code>final</code> class without any instances.
 */
public final class RnaStructureAnnotationTools {

	/** The annotation id used for storing RnaStructure objects */
	private static final String KEY = String.valueOf("RnaStructures");

	/** The annotation sub-id used to indicate that a name of a structure has changed */
	private static final String RENAME_SUB_KEY = String.valueOf("rename");

	/** The annotation sub-id used to indicate that the structure layout has changed */
	private static final String LAYOUT_INFO_SUB_KEY = String.valueOf("layout info");

	/** No instances it is tool class */
	private RnaStructureAnnotationTools() {}

	/**
	 * Method that returns the structures, as stored with <code>object.addAnnotation(KEY, theObject)</code>.
	 * Use static method setStructures(object, structures)
	 * to set the structures on a given object.
	 * <p>
	 * 
	 * This method works for all <code>ClcObject</code> types.
	 * @param obj the object to return the structure from
	 * @return the structures stored on the given object (or null if that object has none attached to it).
	 * 
	 * @see  #setStructures( ClcObject, Object)
	 * @see  #removeStructures( ClcObject)
	 */
	public static Object getStructures(ClcObject obj) {
		// The stored value is returned as an untyped Object, so the caller must know its real type
		// and cast it.
		return obj.getAnnotation(KEY);
	}

	/**
	 * Method that sets the structures on a given object.
	 * The structures are stored with <code>object.addAnnotation(KEY, theObject)</code>.
	 * <p>
	 * 
	 * This method works for all <code>ClcObject</code> types.
	 * </p>
	 * @param obj	the (sequence) object to store the structure on.
	 * @param structures	the structure object to store on the object.
	 * 
	 * @see  #getStructures(ClcObject)
	 * @see  #removeStructures(ClcObject)
	 */
	public static void setStructures(ClcObject obj, Object structures) {
		// This method fires no event itself. Listeners are told about the change through
		// fireStructuresChangedEvent.
		obj.addAnnotation(KEY, structures);
	}

	/**
	 * Method that removes the structures from a given object,
	 * using <code>object.removeAnnotation(KEY)</code>.
	 * <p>
	 * This method works for all <code>ClcObject</code> types.
	 * 
	 * </p>
	 * @param obj	the (sequence) object that we need to remove the structure from.
	 * 
	 * @see  #getStructures(ClcObject)
	 * @see  #setStructures(ClcObject, Object)
	 */
	public static void removeStructures(ClcObject obj) {
		obj.removeAnnotation(KEY);
	}

	/**
	 * Fires an event marking that the structures have changed.
	 * 
	 * @param obj	a <code>ClcObject</code> that has just changed structure
	 */
	public static void fireStructuresChangedEvent(ClcObject obj) {
		// All three fire methods use KEY. Only the sub-key separates a rename or a layout change
		// from a general change.
		obj.fireEvent(new AnnotationChangedEvent(obj, KEY));
	}

	/**
	 * fires an event that says that just the name of the RnaStructure has changed. 
	 * @param obj a <code>ClcObject</code> that has just changed structure names.
	 */
	public static void fireStructureRenamedEvent(ClcObject obj) {
		obj.fireEvent(new AnnotationChangedEvent(obj, KEY, RENAME_SUB_KEY));
	}

	/**
	 * Fire an event, saying that the structure's layout has changed
	 * @param obj a <code>ClcObject</code> that has just changed structure layout
	 */
	public static void fireStructureLayoutChangedEvent(ClcObject obj) {
		obj.fireEvent(new AnnotationChangedEvent(obj, KEY, LAYOUT_INFO_SUB_KEY));
	}

	/**
	 * Test whether the event is a RnaStructure changed event.
	 */
	public static boolean isStructuresChangedEvent(AnnotationChangedEvent e) {
		// The test is made on KEY alone, so the sub-key plays no part here.
		return e.isKeyChange(KEY);
	}

	/**
	 * Test whether the event is a RnaStructure rename event.
	 */
	public static boolean isStructureRenameChangedEvent(AnnotationChangedEvent e) {
		// Both the key and the sub-key must match. The other two sub-key events do not count.
		return e.isSubValueChange(KEY, RENAME_SUB_KEY);
	}

	/**
	 * Test whether the event is a RnaStructure layout change event.
	 */
	public static boolean isStructureLayoutChangedEvent(AnnotationChangedEvent e) {
		return e.isSubValueChange(KEY, LAYOUT_INFO_SUB_KEY);
	}

}
