/*
 * Builds an ActiveRenderingContext for drawing without user interaction, so code written against
 * the interactive context can run without a live editor. Every method except getRootContext either
 * does nothing or returns a fixed null or false. As a result, selection, highlighting, mouse
 * modes, tooltips, status text, auto-pan, repaints and drawing events are all inert here.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor;

import com.zalvevio.api.clc.graphics.ClcDrawingEvent;
import com.zalvevio.api.clc.graphics.ClcDrawingEventListener;
import com.zalvevio.api.clc.graphics.DrawingContext;
import com.zalvevio.api.clc.graphics.HighlightListener;
import com.zalvevio.api.clc.graphics.SelectionListener;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Set;

import javax.swing.event.MouseInputListener;

public class NonInteractiveActiveRenderingContextFactory {

    /**
     * Each call returns a new anonymous instance that holds no state, so instances cannot affect
     * one another.
     */
    public static ActiveRenderingContext create() {
        return new ActiveRenderingContext() {
            @Override
            public <T> List<T> getSelectedObjects(Class<T> type) {
                // Reports no selected objects of any type by returning null rather than a list.
                return null;
            }

            @Override
            public void updateSelection(Object selectionSource, MouseEvent me) {

            }

            @Override
            public void clearSelection() {

            }

            @Override
            public boolean isSelected(Object o) {
                // Because setSelected below ignores its input, this answer stays false for every
                // object.
                return false;
            }

            @Override
            public void setSelected(boolean add, Object... selectables) {

            }

            @Override
            public void addSelectionListener(SelectionListener selectionListener) {

            }

            @Override
            public void removeSelectionListener(SelectionListener selectionListener) {

            }

            @Override
            public Object getHighlightedObject() {
                // There is never a highlighted object; highlightObject below reports false,
                // meaning the request is not honoured.
                return null;
            }

            @Override
            public boolean isHighlightSource(Object highlightSource) {
                return false;
            }

            @Override
            public boolean highlightObject(Object highlightSource, Object object) {
                return false;
            }

            @Override
            public void addHighlightListener(HighlightListener highlightListener) {

            }

            @Override
            public void removeHighlightListener(HighlightListener highlightListener) {

            }

            // The requested mouse mode is dropped, and getMouseMode and getBaseMouseMode return
            // null whatever was set.
            @Override
            public void setMouseMode(Object mouseModeSource, MouseMode mouseMode) {

            }

            @Override
            public boolean isMouseModeSource(Object mouseModeSource) {
                return false;
            }

            @Override
            public MouseMode getMouseMode() {
                return null;
            }

            // Both tooltip variants, and the status text calls below, discard their input without
            // showing anything.
            @Override
            public void setToolTip(Object toolTipSource, double x, double y, String text) {

            }

            @Override
            public void setToolTip(Object toolTipSource, double x, double y, String text, boolean moveMouse) {

            }

            @Override
            public void removeToolTip(Object toolTipSource) {

            }

            @Override
            public void setStatusInformation(Object statusSource, String text) {

            }

            @Override
            public void clearStatusInformation(Object statusSource) {

            }

            // There are no running mouse activities, so cancelling them does nothing.
            @Override
            public void cancelActivities(Set<DrawingContext.MouseActivity> activities) {

            }

            @Override
            public MouseInputListener decorateWithAutoPan(MouseInputListener listener) {
                // Returns null instead of a wrapped listener, so no auto-pan behaviour is added.
                return null;
            }

            @Override
            public void stopAutoPan() {

            }

            @Override
            public boolean isPdf() {
                // This context never reports itself as PDF output.
                return false;
            }

            // Repaint and revalidate requests are ignored.
            @Override
            public void repaint(DrawingLayer drawingLayer) {

            }

            @Override
            public void revalidate() {

            }

            @Override
            public DrawingContext getRootContext() {
                // The context is its own root, so walking up to the root context stops here at
                // once.
                return this;
            }

            // Event listeners are not kept, and fireClcDrawingEvent below delivers nothing.
            @Override
            public <T extends ClcDrawingEvent> void addClcDrawingEventListener(Class<T> eventType, ClcDrawingEventListener<? super T> listener) {

            }

            @Override
            public <T extends ClcDrawingEvent> void removeClcDrawingEventListener(Class<T> eventType, ClcDrawingEventListener<?> listener) {

            }

            @Override
            public <T extends ClcDrawingEvent> void fireClcDrawingEvent(Class<T> type, T event) {

            }

            @Override
            public boolean isDrawingContextCurrentObjectsContainer() {
                return false;
            }

            @Override
            public boolean canDoMode(MouseMode mode) {
                // Every mouse mode is reported as unsupported.
                return false;
            }

            @Override
            public MouseMode getBaseMouseMode() {
                return null;
            }

            @Override
            public void setBaseMouseMode(MouseMode mouseMode) {

            }

            // Activation, popup requests and the follow-selection suspend and resume calls below
            // have no effect.
            @Override
            public void objectActivated(Object object) {

            }

            @Override
            public void showPopupFor(Object source, MouseEvent me) {

            }

            @Override
            public void suspendFollowSelection() {

            }

            @Override
            public void resumeFollowSelection() {

            }
        };
    }
}
