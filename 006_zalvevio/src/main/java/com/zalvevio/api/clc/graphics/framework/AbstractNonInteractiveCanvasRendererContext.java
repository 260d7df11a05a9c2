/*
 * Supplies a drawing context for rendering without a user. init binds the object, builds the
 * editor model and then runs the initInner hook. Each interaction-related operation either does
 * nothing, returns an empty or fixed answer, or throws UnsupportedOperationException where no
 * value fits. Selection is always empty, nothing is highlighted, mouse modes are unavailable, and
 * the context reports a zoom of 1 and itself as root. Subclasses supply createEditorModel and may
 * override initInner.
 */
package com.zalvevio.api.clc.graphics.framework;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.graphics.ClcDrawingEvent;
import com.zalvevio.api.clc.graphics.ClcDrawingEventListener;
import com.zalvevio.api.clc.graphics.DrawingContext;
import com.zalvevio.api.clc.graphics.GraphicsEditorModel;
import com.zalvevio.api.clc.graphics.HighlightListener;
import com.zalvevio.api.clc.graphics.SelectionListener;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.event.MouseInputListener;

public abstract class AbstractNonInteractiveCanvasRendererContext<S extends GraphicsEditorModel, U extends ClcObject> implements NonInteractiveCanvasRendererContext {
    /**
     * Shared message for the operations that throw here: mouse modes, auto-pan and view bounds.
     */
    private static final String UNSUPPORTED_OPERATION_MESSAGE = "This method is not supported for non-interactive graphics rendering";
    /**
     * Set only by init; null until then.
     */
    protected U clcObject;
    /**
     * Created by createEditorModel during init; null before init, which cleanup tolerates.
     */
    protected S editorModel;

    /**
     * Final so the order cannot change: the object is stored before createEditorModel runs, so the
     * factory can read clcObject, and initInner runs last with both fields set.
     */
    public final void init(U clcObject) {
        this.clcObject = clcObject;
        this.editorModel = createEditorModel();
        initInner();
    }

    /**
     * Empty hook for subclasses.
     */
    protected void initInner() {

    }

    @Override
    public void cleanup() {
        if(editorModel != null)
            editorModel.cleanup();
    }

    protected abstract S createEditorModel();

    @Override
    public S getEditorModel() {
        return editorModel;
    }

    @Override
    public <T> List<T> getSelectedObjects(Class<T> type) {
        // A new empty list on each call, so callers may add to it without affecting later results.
        return new ArrayList<T>();
    }

    @Override
    public void updateSelection(Object object, MouseEvent event) {

    }

    @Override
    public void clearSelection() {

    }

    @Override
    public boolean isSelected(Object object) {
        return false;
    }

    @Override
    public void setSelected(boolean selected, Object... objects) {

    }

    @Override
    public void addSelectionListener(SelectionListener selectionListener) {

    }

    @Override
    public void removeSelectionListener(SelectionListener selectionListener) {

    }

    @Override
    public Object getHighlightedObject() {
        return null;
    }

    @Override
    public boolean isHighlightSource(Object object) {
        // Accepts every source, while highlightObject always reports that nothing was highlighted.
        return true;
    }

    @Override
    public boolean highlightObject(Object source, Object object) {
        return false;
    }

    @Override
    public void addHighlightListener(HighlightListener highlightListener) {

    }

    @Override
    public void removeHighlightListener(HighlightListener highlightListener) {

    }

    @Override
    public void setMouseMode(Object source, MouseMode mouseMode) {

    }

    @Override
    public boolean isMouseModeSource(Object source) {
        return false;
    }

    @Override
    public MouseMode getMouseMode() {
        // Throws on every call; canDoMode reports false for every mode, and getBaseMouseMode
        // throws too.
        throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MESSAGE);
    }

    @Override
    public void setToolTip(Object source, double x, double y, String toolTipText) {

    }

    @Override
    public void setToolTip(Object source, double x, double y, String toolTipText, boolean requestFocus) {

    }

    @Override
    public void removeToolTip(Object source) {

    }

    @Override
    public void setStatusInformation(Object source, String statusText) {

    }

    @Override
    public void clearStatusInformation(Object source) {

    }

    @Override
    public void cancelActivities(Set<MouseActivity> activitiesToCancel) {

    }

    @Override
    public MouseInputListener decorateWithAutoPan(MouseInputListener mouseInputListener) {
        // Throws rather than returning the listener undecorated.
        throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MESSAGE);
    }

    @Override
    public void stopAutoPan() {

    }

    @Override
    public boolean isPdf() {
        return false;
    }

    @Override
    public void repaint(DrawingLayer drawingLayer) {

    }

    @Override
    public void revalidate() {

    }

    @Override
    public DrawingContext getRootContext() {
        // The context is its own root.
        return this;
    }

    @Override
    public <T extends ClcDrawingEvent> void addClcDrawingEventListener(Class<T> tClass, ClcDrawingEventListener<? super T> clcDrawingEventListener) {

    }

    @Override
    public <T extends ClcDrawingEvent> void removeClcDrawingEventListener(Class<T> tClass, ClcDrawingEventListener<?> clcDrawingEventListener) {

    }

    @Override
    public <T extends ClcDrawingEvent> void fireClcDrawingEvent(Class<T> tClass, T t) {

    }

    @Override
    public boolean isDrawingContextCurrentObjectsContainer() {
        return true;
    }

    @Override
    public boolean canDoMode(MouseMode mouseMode) {
        return false;
    }

    @Override
    public MouseMode getBaseMouseMode() {
        throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MESSAGE);
    }

    @Override
    public void setBaseMouseMode(MouseMode mouseMode) {

    }

    @Override
    public ApplicationContext getApplicationContext() {
        // Returns null; callers must handle the missing context.
        return null;
    }

    @Override
    public boolean hasExactlyOneHorizontalAndVerticalViewBound() {
        throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MESSAGE);
    }

    @Override
    public void addCanvasMouseListener(MouseListener mouseListener) {

    }

    @Override
    public void removeCanvasMouseListener(MouseListener mouseListener) {

    }

    @Override
    public double getCanvasZoomFactor() {
        // Reports a fixed factor of 1.
        return 1;
    }

    @Override
    public int getMainHorizontalViewBounds() {
        // View-bound queries, including the horizontal and vertical lists and
        // hasExactlyOneHorizontalAndVerticalViewBound, all throw.
        throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MESSAGE);
    }

    @Override
    public int getMainVerticalViewBounds() {
        throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MESSAGE);
    }

    @Override
    public List<? extends ViewBoundsIF> getHorizontalViewBoundsList() {
        throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MESSAGE);
    }

    @Override
    public List<? extends ViewBoundsIF> getVerticalViewBoundsList() {
        throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MESSAGE);
    }

    @Override
    public void simpleCanvasDrawStart() {

    }

    @Override
    public void simpleCanvasDrawEnd() {

    }

    @Override
    public boolean isValid() {
        // Reports valid on every call.
        return true;
    }

    @Override
    public void startModelUpdateBlock() {

    }

    @Override
    public void endModelUpdateBlock() {

    }

    @Override
    public void repaint() {

    }

    @Override
    public void repaintCanvasDirect() {

    }
}
