/*
 * Every Action method, including the key-value store and listener registration, goes straight to
 * the delegate, so the wrapper keeps no state of its own and two wrappers around one action share
 * its enabled state and values.
 */
package com.zalvevio.api.clc.gui.binding;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

/**
 * An action that passes every call on to another action. Subclasses override the calls they
 * change.
 */
public class DelegatingAction implements Action {

	/**
	 * Protected so a subclass that overrides a call can still reach the wrapped action, for
	 * example to run it after its own step.
	 */
	protected final Action delegate;

	public DelegatingAction(Action delegate) {
		this.delegate = delegate;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		delegate.actionPerformed(e);
	}

	@Override
	public Object getValue(String key) {
		return delegate.getValue(key);
	}

	@Override
	public void putValue(String key, Object value) {
		delegate.putValue(key, value);
	}

	@Override
	public void setEnabled(boolean b) {
		delegate.setEnabled(b);
	}

	@Override
	public boolean isEnabled() {
		return delegate.isEnabled();
	}

	/**
	 * Listeners are registered on the delegate, so they also hear changes made through the
	 * delegate directly.
	 */
	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		delegate.addPropertyChangeListener(listener);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		delegate.removePropertyChangeListener(listener);
	}
}
