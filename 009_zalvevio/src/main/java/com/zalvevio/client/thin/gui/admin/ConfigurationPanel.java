/*
 * Base for configuration panels that save in two steps: the subclass first copies its widget
 * values into its model, then each registered listener is notified in the order it was added.
 */
package com.zalvevio.client.thin.gui.admin;

import com.google.gwt.user.client.ui.HorizontalPanel;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Abstract superclass for configuration panels.
 */
public abstract class ConfigurationPanel extends HorizontalPanel implements
		Saveable {

	/**
	 * Created lazily by the first addSavelistner call.
	 */
	private LinkedList<Savelistener> listeners;

	public void addSavelistner(Savelistener listener) {
		if (listeners == null) {
			listeners = new LinkedList<Savelistener>();
		}
		listeners.add(listener);
	}

	public void doSave() {
		presaveAction();
		for (Iterator<Savelistener> iterator = listeners.iterator(); iterator
				.hasNext();) {
			Savelistener savelistener = iterator.next();
			try {
				savelistener.handleSaveEvent();
			} catch (Exception e) {
				e.printStackTrace();
				// A listener that throws is logged and removed through the iterator, so later
				// saves skip it while the others still run.
				iterator.remove();
			}
		}
	}

	public abstract void presaveAction();

}
