/*
 * Wraps another ActiveRenderingContext and forwards each call it overrides unchanged, with the
 * same arguments and return value: selection, highlighting, mouse modes, tooltips, status text,
 * auto-pan, repainting, follow-selection and drawing-event listeners. A subclass overrides only
 * the calls it wants to change and reaches the wrapped context through the protected delegate
 * field. No state is kept here, so listener lists, the current selection, the highlight and the
 * mouse mode all live in the delegate. Callers therefore see the same state whether or not they go
 * through this wrapper.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.context;

import com.zalvevio.api.clc.graphics.ClcDrawingEvent;
import com.zalvevio.api.clc.graphics.ClcDrawingEventListener;
import com.zalvevio.api.clc.graphics.DrawingContext;
import com.zalvevio.api.clc.graphics.HighlightListener;
import com.zalvevio.api.clc.graphics.SelectionListener;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Set;

import javax.swing.event.MouseInputListener;

public class DelegatingActiveRenderingContext implements ActiveRenderingContext {
	
	/**
	 * Target of every forwarding call; set once in the constructor and never replaced.
	 */
	protected final ActiveRenderingContext delegate;

	
	@Override
	public <T> List<T> getSelectedObjects( Class<T> type ) {
		return delegate.getSelectedObjects( type );
	}

	
	@Override
	public void updateSelection( Object rootSelectableObject, MouseEvent e ) {
		delegate.updateSelection( rootSelectableObject, e );
	}

	
	@Override
	public void setSelected( boolean flag, Object... rootSelectableObjects ) {
		delegate.setSelected( flag, rootSelectableObjects );
	}

	
	@Override
	public void clearSelection() {
		delegate.clearSelection();
	}

	
	@Override
	public boolean isSelected( Object rootSelectableObject ) {
		return delegate.isSelected( rootSelectableObject );
	}

	
	@Override
	public void addSelectionListener( SelectionListener l ) {
		delegate.addSelectionListener( l );
	}

	
	@Override
	public void removeSelectionListener( SelectionListener l ) {
		delegate.removeSelectionListener( l );
	}	

	
	/**
	 * Stores the delegate without a null check, so a null argument only shows up as a
	 * NullPointerException at the first forwarded call.
	 */
	public DelegatingActiveRenderingContext( ActiveRenderingContext delegate ) {
		this.delegate = delegate;
	}

	
	@Override
	public Object getHighlightedObject() {
		return delegate.getHighlightedObject();
	}

	
	@Override
	public boolean isHighlightSource( Object source ) {
		return delegate.isHighlightSource( source );
	}

	
	/**
	 * Passes the delegate's boolean result back unchanged, so what true means is decided there.
	 */
	@Override
	public boolean highlightObject( Object source, Object obj ) {
		return delegate.highlightObject( source, obj );
	}

	
	@Override
	public void addHighlightListener( HighlightListener l ) {
		delegate.addHighlightListener( l );
	}

	
	@Override
	public void removeHighlightListener( HighlightListener l ) {
		delegate.removeHighlightListener( l );
	}

	
	/**
	 * The source object goes through as given, so isMouseModeSource answers against whatever the
	 * delegate recorded for it.
	 */
	@Override
	public void setMouseMode( Object source, MouseMode mouseMode ) {
		delegate.setMouseMode( source, mouseMode );
	}

	
	@Override
	public boolean isMouseModeSource( Object source ) {
		return delegate.isMouseModeSource( source );
	}

	
	@Override
	public MouseMode getMouseMode() {
		return delegate.getMouseMode();
	}

	
	@Override
	public void setToolTip( Object toolTipSource, double x, double y, String txt ) {
		delegate.setToolTip( toolTipSource, x, y, txt );
	}

	
	@Override
	public void setToolTip( Object toolTipSource, double x, double y, String toolTip, boolean popupImmediatly ) {
		delegate.setToolTip( toolTipSource, x, y, toolTip, popupImmediatly );
	}

	
	@Override
	public void removeToolTip( Object toolTipSource ) {
		delegate.removeToolTip( toolTipSource );
	}

	
	@Override
	public void setStatusInformation( Object statusSource, String information ) {
		delegate.setStatusInformation( statusSource, information );
	}

	
	@Override
	public void clearStatusInformation( Object statusSource ) {
		delegate.clearStatusInformation( statusSource );
	}

	
	/**
	 * Returns whatever listener the delegate builds around the given one, which may differ from
	 * the argument.
	 */
	@Override
	public MouseInputListener decorateWithAutoPan( MouseInputListener mouseListener ) {
		return delegate.decorateWithAutoPan( mouseListener );
	}

	
	@Override
	public void stopAutoPan() {
		delegate.stopAutoPan();
	}

	
	@Override
	public boolean isPdf() {
		return delegate.isPdf();
	}

	
	@Override
	public void repaint( DrawingLayer drawingLayer ) {
		delegate.repaint( drawingLayer );
	}

	
	@Override
	public void revalidate() {
		delegate.revalidate();
	}

	
	@Override
	public void cancelActivities( Set<DrawingContext.MouseActivity> activities ) {
		delegate.cancelActivities( activities );
	}

	
	/**
	 * Suspend and resume are forwarded one for one, so any pairing or counting between them is the
	 * delegate's rule.
	 */
	@Override
	public void suspendFollowSelection() {
		delegate.suspendFollowSelection();
	}

	
	@Override
	public void resumeFollowSelection() {
		delegate.resumeFollowSelection();
	}

	
	/**
	 * Returns the delegate's root context rather than this wrapper, so code that works through the
	 * root bypasses any overrides in a subclass of this class.
	 */
	@Override
	public DrawingContext getRootContext() {
		return delegate.getRootContext();
	}

	
	@Override
	public void objectActivated( Object obj ) {
		delegate.objectActivated( obj );
	}

	
	@Override
	public void showPopupFor( Object rootSelectableObject, MouseEvent e ) {
		delegate.showPopupFor( rootSelectableObject, e );
	}

	
	@Override
	public MouseMode getBaseMouseMode() {
		return delegate.getBaseMouseMode();
	}

	
	@Override
	public void setBaseMouseMode( MouseMode baseMouseMode ) {
		delegate.setBaseMouseMode( baseMouseMode );
	}

	
	@Override
	public boolean canDoMode( MouseMode mode ) {
		return delegate.canDoMode( mode );
	}

	/**
	 * Removal takes a listener of any event type, while adding requires one that accepts T; both
	 * go to the delegate's registry for the given class.
	 */
	@Override
	public <T extends ClcDrawingEvent> void removeClcDrawingEventListener( Class<T> type, ClcDrawingEventListener<?> listener ) {
		delegate.removeClcDrawingEventListener(type, listener);
	}

	@Override
	public <T extends ClcDrawingEvent> void addClcDrawingEventListener( Class<T> type, ClcDrawingEventListener<? super T> listener ) {
		delegate.addClcDrawingEventListener(type, listener);
	}

	/**
	 * Listeners registered through this wrapper are held by the delegate, so they receive events
	 * fired here or directly on the delegate.
	 */
	@Override
	public <T extends ClcDrawingEvent> void fireClcDrawingEvent( Class<T> type, T event ) {
		delegate.fireClcDrawingEvent( type, event );
		
	}


	@Override
	public boolean isDrawingContextCurrentObjectsContainer() {
		return delegate.isDrawingContextCurrentObjectsContainer();
	}
}
