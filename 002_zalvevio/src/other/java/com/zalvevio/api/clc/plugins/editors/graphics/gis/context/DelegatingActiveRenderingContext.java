/*
 * Wraps another ActiveRenderingContext and forwards every call to it unchanged, returning the
 * delegate's results as they are. Highlighting, mouse modes, tool tips, status text, repaint and
 * layout, follow-selection, popups and selection all reach the same delegate, which holds that
 * state. This class keeps only the reference, and subclasses can override single methods while
 * reaching the wrapped context through the protected field.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.context;

import com.zalvevio.api.clc.graphics.DrawingContext;
import com.zalvevio.api.clc.graphics.HighlightListener;
import com.zalvevio.api.clc.graphics.SelectionListener;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Set;

import javax.swing.event.MouseInputListener;

/**
* See {@link ActiveRenderingContext}.
*/
public class DelegatingActiveRenderingContext implements ActiveRenderingContext{

	/**
	 * Set once in the constructor and never checked; with a null delegate, every call throws
	 * NullPointerException.
	 */
	protected final ActiveRenderingContext delegate;

	public DelegatingActiveRenderingContext(ActiveRenderingContext delegate){
		this.delegate = delegate;
	}

	@Override
	public Object getHighlightedObject(){
		return delegate.getHighlightedObject();
	}

	@Override
	public boolean isHighlightSource(Object adapter){
		return delegate.isHighlightSource(adapter);
	}

	@Override
	public boolean highlightObject(Object o, Object requester){
		// The requester goes on as given and the delegate's boolean comes back as it is.
		return delegate.highlightObject(o, requester);
	}

	@Override
	public void addHighlightListener(HighlightListener l){
		delegate.addHighlightListener(l);
	}

	@Override
	public void removeHighlightListener(HighlightListener l){
		delegate.removeHighlightListener(l);
	}

	@Override
	public void setMouseMode(Object requester, MouseMode mode){
		// Requesters for mouse mode, tool tips and status text pass through untouched, so the
		// delegate sees the original caller and not this wrapper.
		delegate.setMouseMode(requester, mode);
	}

	@Override
	public boolean isMouseModeSource(Object adapter){
		return delegate.isMouseModeSource(adapter);
	}

	@Override
	public MouseMode getMouseMode(){
		return delegate.getMouseMode();
	}

	@Override
	public void setToolTip(Object requester, double x, double y, String s){
		delegate.setToolTip(requester, x, y, s);
	}

	@Override
	public void setToolTip(Object requester, double x, double y, String s, boolean highlight){
		// The overload with a highlight flag forwards to the delegate's matching overload, not to
		// the shorter form.
		delegate.setToolTip(requester, x, y, s, highlight);
	}

	@Override
	public void removeToolTip(Object requester){
		delegate.removeToolTip(requester);
	}

	@Override
	public void setStatusInformation(Object requester, String s){
		delegate.setStatusInformation(requester, s);
	}

	@Override
	public void clearStatusInformation(Object requester){
		delegate.clearStatusInformation(requester);
	}

	@Override
	public MouseInputListener decorateWithAutoPan(MouseInputListener input){
		// Returns the listener the delegate builds; this class adds no wrapping of its own.
		return delegate.decorateWithAutoPan(input);
	}

	@Override
	public boolean isPdf(){
		return delegate.isPdf();
	}

	@Override
	public void repaint(DrawingLayer layer){
		delegate.repaint(layer);
	}

	@Override
	public void revalidate(){
		delegate.revalidate();
	}

	@Override
	public void cancelActivities(Set<DrawingContext.MouseActivity> activities){
		delegate.cancelActivities(activities);
	}

	@Override
	public void suspendFollowSelection(){
		delegate.suspendFollowSelection();
	}

	@Override
	public void resumeFollowSelection(){
		delegate.resumeFollowSelection();
	}

	@Override
	public DrawingContext getRootContext(){
		// The root comes from the delegate, so it is this wrapper only if the delegate returns it.
		return delegate.getRootContext();
	}

	@Override
	public void objectActivated(Object o){
		delegate.objectActivated(o);
	}

	@Override
	public void showPopupFor(Object o, MouseEvent event){
		delegate.showPopupFor(o, event);
	}

	@Override
	public MouseMode getBaseMouseMode(){
		return delegate.getBaseMouseMode();
	}

	@Override
	public void setBaseMouseMode(MouseMode mode){
		delegate.setBaseMouseMode(mode);
	}

	@Override
	public boolean canDoMode(MouseMode mode){
		return delegate.canDoMode(mode);
	}

	@Override
	public <T> List<T> getSelectedObjects(Class<T> c){
		// Returns whatever list the delegate returns; no copy is made here.
		return delegate.getSelectedObjects(c);
	}

	@Override
	public void updateSelection(Object o, MouseEvent event){
		delegate.updateSelection(o, event);
	}

	@Override
	public void setSelected(boolean selection, Object... objects){
		// The varargs array goes to the delegate as the same array.
		delegate.setSelected(selection, objects);
	}

	@Override
	public void clearSelection(){
		delegate.clearSelection();
	}

	@Override
	public boolean isSelected(Object obj){
		return delegate.isSelected(obj);
	}

	@Override
	public void addSelectionListener(SelectionListener listener){
		// Listeners are registered on the delegate, so adding or removing one through this wrapper
		// acts directly on the delegate's listener set.
		delegate.addSelectionListener(listener);
	}

	@Override
	public void removeSelectionListener(SelectionListener listener){
		delegate.removeSelectionListener(listener);
	}
}
