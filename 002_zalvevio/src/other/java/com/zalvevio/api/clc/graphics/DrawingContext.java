package com.zalvevio.api.clc.graphics;

import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.event.MouseEvent;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.MouseInputListener;

/**
 * Interface for controlling a common enviroment around a series of drawings. <br>
 * This environment includes global commands like:
 * <ul>
 * <li>Selection</li>
 * <li>Highlighting</li>
 * <li> Mouse mode</li>
 * </ul>
 *
 */
public interface DrawingContext extends BaseMouseModeHandler {
	
	/**
	 * Get a list of all objects of a given type that is selected.
	 * @param <T> the type
	 * @param klass class token
	 * @return collection of objects of the given type currently selected.
	 */
	<T> List<T> getSelectedObjects(Class<T> klass);
	
	/**
	 * Update selection based on a list of objects and a given mouse click id
	 * @param object the object that has been selected
	 * @param event the mouse click event that performed the selection 
	 */
	public void updateSelection(Object object, MouseEvent event);

	/**
	 * Clears the current selection
	 */
	
	void clearSelection();
	/**
	 * Check if a given object is selected in the current context
	 * @param object to check
	 * @return whether the given object is selected
	 */
	boolean isSelected(Object object);
	/**
	 * Set the selection state for the given objects. <br>
	 * Note that this is not derived from trivial mouse clicks and
	 * is not derived from the change in selection from mouse clicks!
	 * A select event will be issued from this call
	 * @param selected the state of the selection
	 * @param objects the objects to be silently handled
	 */
	void setSelected(boolean selected, Object... objects);

	/**
	 * Add a selection listener to this context
	 * @param listener to add
	 */
	void addSelectionListener(SelectionListener listener);
	
	/**
	 * Remove a selection listener from this context
	 * @param listener to remove
	 */
	void removeSelectionListener(SelectionListener listener);
	
	/**
	 * Get the object currently highlighted.
	 * @return the current highlighted object if any
	 */
	Object getHighlightedObject();

	/**
	 * Check if the given object is the source for the current highlighting. <br>
	 * This can be used to determine whether the given object should highlight
	 * itself.
	 * @param object to check
	 * @return true if the object is highlight source, false otherwise
	 */
	boolean isHighlightSource(Object object);

	/**
	 * Register the given object as highlighted. <br>
	 * An highlighted will be fired in response to this call. <br>
	 * If the current highlight is not from the given source, the highlight will 
	 * not take place.
	 * @param object to highlight (null if only one to be highlighted)
	 * @param source the source of the highlighting
	 * @return whether or not the highlight actually took place.
	 */
	boolean highlightObject(Object object, Object source);

	/**
	 * Add a highlight listener to the context
	 * @param listener to add
	 */
	void addHighlightListener(HighlightListener listener);

	/**
	 * Remove a highlight listener from the context
	 * @param listener to remove
	 */
	void removeHighlightListener(HighlightListener listener);

	/**
	 * Set the mouse mode for the drawings in the context.
	 * @param source the source of the mouse mode
	 * @param mode mouse mode to use for interacting with the drawings.
	 */
	void setMouseMode(Object source, MouseMode mode);

	/**
	 * Check if the given object is the source for the current mouse mode.
	 * @param object to check
	 * @return true if the object is mouse mode source, false otherwise
	 */
	boolean isMouseModeSource(Object object);

	/**
	 * Get the mouse mode for the drawings in the context.
	 * @return the mouse mode which is currently in use
	 */
	MouseMode getMouseMode();

	/**
	 * Setup a tool tip to be displayed in the given context.
	 * If there is another request for a tool tip at the given location, 
	 * a display after the duration set, the requested tool tip will not be displayed.
	 * @param source the object which requested the tool tip to be displayed
	 * @param x absolute x-coordinates position
	 * @param y absolute y-coordinates position
	 * @param toolTip the tool tip which should be displayed
	 */
	void setToolTip(Object source, double x, double y, String toolTip);
	/**
	 * Setup a tool tip to be displayed in the given context.
	 * If there is another request for a tool tip at the given location, 
	 * a display after the duration set, the requested tool tip will not be displayed.
	 * @param source the object which requested the tool tip to be displayed
	 * @param x absolute x-coordinates position
	 * @param y absolute y-coordinates position
	 * @param toolTip the tool tip which should be displayed
	 * @param delayed whether the display of the tool tip should be delayed 
	 */
	void setToolTip(Object source, double x, double y, String toolTip, boolean delayed);
	/**
	 * Removes requests (if any) from the source to have a tool tip displayed at a given location
	 * @param source the object which requested the tool tip to be removed again
	 */
	void removeToolTip(Object source);

	/**
	 * Set the status information for the status bar
	 * This method should be used for showing status information for the entire application.
	 * If the source of the setting does not match the current source information, the information presented 
	 * will be ignored.
	 * @param source of information
	 * @param info to set
	 */
	void setStatusInformation(Object source, String info);
	/**
	 * Removes requests (if any) from the source to have a information in the status bar
	 * The source should actually inform on the status. Clearing of status information of the
	 * source will be cleared.
	 * @param source of information
	 */
	void clearStatusInformation(Object source);
	
    /**
     * Cancel various mouse activities
     * @param activities the set of activities to cancel
     */
    void cancelActivities(Set<MouseActivity> activities);

    /**
     * Decorate a mouse input listener with an auto panning functionality
     * @param decoratee to decorate
     * @return the decorate mouse input listener
     */
    MouseInputListener decorateWithAutoPan(MouseInputListener decoratee);
    
    /**
     * Mouse activities that can be cancelled
     */
    public static enum MouseActivity {
    	/**
    	 * ALL and NON_DRAGGING are built from EnumSet.allOf when the enum loads, so any constant
    	 * added here joins both sets automatically unless it is excluded explicitly.
    	 */
    	MOUSE_MODE,
    	/**
    	 * Cancelling TOOLTIP concerns tool tips requested through setToolTip, which are registered
    	 * per source and removed per source with removeToolTip.
    	 */
    	TOOLTIP,
    	/**
    	 * Cancelling STATUS_BAR concerns status text set through setStatusInformation, which the
    	 * context only keeps for the source that currently owns the status bar.
    	 */
    	STATUS_BAR,
    	/**
    	 * Cancelling HIGHLIGHT concerns the object registered with highlightObject; highlighting
    	 * is tied to a source, as isHighlightSource reports.
    	 */
    	HIGHLIGHT,
    	/**
    	 * Cancelling SELECTION concerns the selection state that updateSelection, setSelected and
    	 * clearSelection manage and that selection listeners are told about.
    	 */
    	SELECTION,
    	/**
    	 * DRAGGING is the only constant left out of NON_DRAGGING, so
    	 * cancelActivities(NON_DRAGGING) cancels everything else and leaves a drag in progress
    	 * running.
    	 */
    	DRAGGING;
    	
        /** all mouse activities */
        public static final Set<MouseActivity> ALL = EnumSet.allOf(MouseActivity.class);
        /** all mouse activities except dragging */
        public static final Set<MouseActivity> NON_DRAGGING = EnumSet.complementOf(EnumSet.of(MouseActivity.DRAGGING));
    }
    
    /**
     * Whether the print is a PDF print
     */
    boolean isPdf();
    
    /**
     * Causes the drawing layers that are meant to be painted
     * over another to be repainted with respect to this layer.
     * This operation is optional, but will result in layers
     * always being painted over the layers they logically
     * should be painted over (as defined by their z-axis).
     *
     * @param layer layer to repaint
     */
    void repaint(DrawingLayer layer);
    
    
    /**
     * Revalidates the current canvas if it is affected
     * by a layer changing its size
     */
   	public void revalidate();
   	
   	/**
   	 * Get the first {@link DrawingContext context} in the hierarchy or this
   	 * context if it is the first
   	 * @return the first context in the hierarchy
   	 */
  	DrawingContext getRootContext();
}
