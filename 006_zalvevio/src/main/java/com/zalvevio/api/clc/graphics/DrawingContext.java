package com.zalvevio.api.clc.graphics;

import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.event.MouseEvent;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.MouseInputListener;

/**
 * Shared coordination point for a canvas: selection, highlight, mouse mode, tooltips, status text,
 * auto panning and typed drawing events. Most calls take a source object that identifies the
 * caller, and ownership checks such as isMouseModeSource and isHighlightSource compare against it.
 */
public interface DrawingContext extends BaseMouseModeHandler {

    /**
     * This enum relates to mouse mode handling and describes the different activities
     * that may be cancelled.
     */
    public static enum MouseActivity {

        /**
         * The activities that cancelActivities accepts.
         */
        MOUSE_MODE, TOOLTIP, STATUS_BAR, HIGHLIGHT, SELECTION, DRAGGING;
        /**
         * All six activities. Use it to cancel everything, including an ongoing drag.
         */
        public static final Set<MouseActivity> ALL = EnumSet.allOf(MouseActivity.class);

        /**
         * Every activity except DRAGGING, so these can be cancelled without interrupting a drag in
         * progress.
         */
        public static final Set<MouseActivity> NON_DRAGGING = EnumSet.complementOf(EnumSet.of(MouseActivity.DRAGGING));
    }

    /**
     * @param c The type of the objects
     * @return a list of the selected objects on the current objects container, of
     * a certain type. Type may be null, {@link ClcCanvas} or
     * {@link SelectedDrawingLayer}
     */
    <T> List<T> getSelectedObjects(Class<T> c);

    /**
     * Add or remove {@code source} to/from the set of selected objects according
     * to the modifiers held down in a mouse event.
     *
     * @param source Source object
     * @param m Mouse event
     */
    void updateSelection(Object source, MouseEvent m);

    /**
     * Clear the selection. If an object is selected when you clear the
     * selection, an event will be fired for that object.
     */
    void clearSelection();

    /**
     * @param source Source object
     * @return True if {@code source} is currently selected
     */
    boolean isSelected(Object source);

    /**
     * Select or deselect a subset of the available objects.
     *
     * @param selected The new state of the selection.
     * @param objects Params array object
     */
    void setSelected(boolean selected, Object... objects);

    /**
     * @param listener Listener
     */
    void addSelectionListener(SelectionListener listener);

    /**
     * @param listener Listener
     */
    void removeSelectionListener(SelectionListener listener);

    /**
     * Get the object currently highlighted.
     *
     * @return the highlighted object or null
     */
    Object getHighlightedObject();

    /**
     * Check if the current highlight source is the given source.
     *
     * @param source Source object
     * @return true if it is that source.
     */
    boolean isHighlightSource(Object source);

    /**
     * Highlight {@code source} if the current highlight source is {@code source} or if no object is currently highlighted.
     *
     * @param source Source object
     * @param object Source object
     * @return true if {@code source} is now highlighted
     */
    boolean highlightObject(Object object, Object source);

    /**
     * @param listener Listener
     */
    void addHighlightListener(HighlightListener listener);

    /**
     * @param listener Listener
     */
    void removeHighlightListener(HighlightListener listener);

    /**
     * Enable mouse mode {@code mode} if source is the current mouse
     * mode source. If there are no mouse mode source, the mode is
     * enabled and source is the mouse mode source after. If not, nothing
     * happens.
     *
     * @param source Source object
     * @param mode {@link MouseMode}
     */
    void setMouseMode(Object source, MouseMode mode);

    /**
     * Is the source as last set by {@link #setMouseMode(Object, MouseMode)}?
     *
     * @param source Source object
     * @return true if the source is the source as last set
     */
    boolean isMouseModeSource(Object source);

    /**
     * @return The current mouse mode
     */
    MouseMode getMouseMode();

    /**
     * Set tooltip at graphics coordinate (x, y) with {@code text}. The tooltip will show when the mouse is next hovering over the area, regardless of whether the mouse moves.
     *
     * @param source Source object
     * @param x X coordinate
     * @param y Y coordinate
     * @param text Tooltip text
     */
    void setToolTip(Object source, double x, double y, String text);

    /**
     * Set tooltip at graphics coordinate (x, y) with {@code text}. The tooltip will show when the mouse is next hovering over the area, regardless of whether the mouse moves.
     *
     * @param source Source object
     * @param x X coordinate
     * @param y Y coordinate
     * @param text Tooltip text
     * @param enteredRegion True if the mouse is already in the hovering area.
     */
    void setToolTip(Object source, double x, double y, String text, boolean enteredRegion);

    /**
     * Source identifies which caller's tooltip is meant, as with setToolTip.
     */
    void removeToolTip(Object source);

    /**
     * Status text is tagged with its source so a caller can later clear only its own message.
     */
    void setStatusInformation(Object source, String message);

    /**
     * Takes the same source that was given to setStatusInformation.
     */
    void clearStatusInformation(Object source);

    /**
     * Cancels only the activities in the given set. Pass MouseActivity.ALL or NON_DRAGGING for the
     * common cases.
     */
    void cancelActivities(Set<DrawingContext.MouseActivity> activities);

    /**
     * Starts auto panning as long as the user drags in the same direction. If
     * the drag direction changes, auto panning stops.
     *
     * @param listener Mouse listener to decorate
     * @return Mouse listener
     */
    MouseInputListener decorateWithAutoPan(MouseInputListener listener);

    /**
     * This stops the current auto panning. This method should be called when a
     * drag gesture completes. Otherwise auto panning will still be active.
     */
    void stopAutoPan();

    /**
     * @return True if graphics generated by this context is headed for PDF
     */
    boolean isPdf();

    /**
     * Repaint the given layer.
     *
     * @param layer Param DrawingLayer object
     */
    void repaint(DrawingLayer layer);

    /**
     * No layer argument, unlike repaint(DrawingLayer). GraphicsEditor narrows this with its
     * threading rule.
     */
    void revalidate();

    /**
     * Get the context components drawing onto canvas may use for relaying their
     * concept of the current drawing context.
     *
     * @return the root context, never {@code this}.
     */
    DrawingContext getRootContext();

    /**
     * Register an ClcDrawingEventListener. When the specified event type i fired, the
     * listener will receive a call back on {@link ClcDrawingEventListener#handle(T)}.
     *
     * @param c Param class object of type T
     * @param listener ClcDrawingEventListener
     */
    <T extends ClcDrawingEvent> void addClcDrawingEventListener(Class<T> c, ClcDrawingEventListener<? super T> listener);

    /**
     * Remove an ClcDrawingEventListener registered by
     * {@link #addClcDrawingEventListener(Class, ClcDrawingEventListener)}.
     *
     * @param c Param class object of type T
     * @param listener ClcDrawingEventListener
     */
    <T extends ClcDrawingEvent> void removeClcDrawingEventListener(Class<T> c, ClcDrawingEventListener<?> listener);

    /**
     * Fire an ClcDrawingEvent to all listeners of a given type.
     *
     * @param c Param class object of type T
     * @param evt Parameterized ClcDrawingEvent object.
     */
    <T extends ClcDrawingEvent> void fireClcDrawingEvent(Class<T> c, T evt);

    /**
     * Compared to {@link #getSelectedObjects(java.lang.Class) } this method is
     * for client code that simply needs to know whether the set of selected
     * object cabn be modified. That is, whether the work should be done to
     * apply {@link RootAccessProvider#createRootAccessTransaction(com.zalvevio.api.clc.datacapsule.RootAccessClosure) }
     * to the set of selected objects.
     *
     * @return true if the objects shown in the drawing context are tagged for
     * it.
     */
    boolean isDrawingContextCurrentObjectsContainer();
}
