package com.zalvevio.api.free.datatypes;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.framework.BusyCLCObjectValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;

import javax.swing.Icon;

import org.slf4j.Logger;

/**
 * <tt>BusyCLCObject</tt>. This is the place-holder for object which are to appear later. The most obvious use of this
 * class is for creating an object which shows that there is something reachable when trying to download something from
 * the web. BECAUSE of the case being downloading from the web, usually there is an associated process which handles
 * downloading. The process interfaces with the class, but doesn't take part in the persistance model in any way. So if
 * the object is encoded, all is left is the '<tt>BusyCLCObject</tt>'. The process and all connections to other elements
 * (clients, connectors etc.) are gone.
 */
public final class BusyClcObject extends AbstractClcObject implements Replaceable {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Datatype, BusyClcObject.class);

	static final long serialVersionUID = 6416760122600872250L;

	/**
	 * Creates a new instance of <tt>BusyCLCObject</tt>.
	 */
	public static BusyClcObject createUninitialized() {
		return new BusyClcObject();
	}

	/**
	 * Creates a new instance of <tt>BusyCLCObject</tt> and set name
	 */
	public static BusyClcObject createNamed() {
		final BusyClcObject boj = BusyClcObject.createUninitialized();
		// The name is set inside a no-undo block, so the initial name is not recorded as an
		// undoable edit.
		boj.startNoUndoBlock();
		boj.setName("Downloading");
		boj.endNoUndoBlock();
		return boj;
	}

	private BusyClcObject() {
		// don't do anything in here
	}

	/**
	 * Without a destination, the model goes straight to the listeners. With a destination, each
	 * object is inserted first. A null model with a destination notifies no one.
	 */
	private void replaceModel(final ClcObject[] model) {
		if (destination != null) {
			if (model != null) {

				for (int i = 0; i < model.length; i++) {
					final int pos = i;
					try {
						// If we don't specify an event context, the object will be put in the
						// event context of the folded listener. We haven't set it, so, well,
						// this works.
						final ClcObject object = model[pos];
						destination.insertBefore(object, null, null);
						// We insert consecutively, so the last will be at model.length - 1
						if (pos == model.length - 1) {
							fireModel(model);
						}
					} catch (final PersistenceException e) {
						LOGGER.error("Problem adding to " + destination.getName(), e);
						fireModel(null);
					}
				}
			}
		} else {
			fireModel(model);
		}
	}

	/**
	 * changes the parent of this element. If the given parent is not null, the controlling process is started if it
	 * has not run yet.
	 * 
	 * @param container
	 *            the new parent for this element.
	 */
	@Override
	public void setParent(final PersistenceContainer container) {
		super.setParent(container);
		if (container == null) {
			return;
		}
		final ClcProcess proc = getControllingProcess();
		// Starts only a process that has not run, i.e. neither alive nor done. setDestination uses
		// the same check, so whichever of the two calls comes first starts the process.
		if (proc != null && !proc.isAlive() && !proc.isDone()) {
			proc.start();
		}
	}

	private ClcProcess controllingProcess;

	/**
	 * Method for setting the controlling process. Note that this aborts the previous process if it is running.
	 */
	public void setControllingProcess(final ClcProcess proc) {
		// The new process is not started here. It starts in setParent or setDestination.
		final ClcProcess old = getControllingProcess();
		if (old != null && old.isAlive()) {
			// This ensures that the previous process is aborted (if running)
			old.doAbort();
		}
		// Just set the process
		controllingProcess = proc;
	}

	/**
	 * Method for geting the controlling process. Sometimes, you want to change things in the process, or interact with
	 * it. Before you work with this object, be sure you know what you are doing.
	 */
	public ClcProcess getControllingProcess() {
		return controllingProcess;
	}

	private ClcObject[] containedModel;

	/**
	 * The model is stored before listeners are notified, so a listener added afterwards receives
	 * it at once in addBusyListener.
	 */
	public synchronized void setContainedModel(final ClcObject[] model) {
		containedModel = model;
		replaceModel(model);
	}

	/**
	 * If this method returns <code>null</code>, the model hasn't been downloaded (and / or added somewhere else)
	 */
	public synchronized ClcObject[] getContainedModel() {
		return containedModel;
	}

	/**
	 * Each registered listener is called at most once, because the list is cleared after
	 * notification.
	 */
	private synchronized void fireModel(final ClcObject[] mod) {
		for (final BusyCLCObjectListener listener : busyListeners) {
			listener.gModelDone(mod);
		}
		busyListeners.clear();
	}

	private final ArrayList<BusyCLCObjectListener> busyListeners = new ArrayList<>();

	/**
	 * Adds a listener. The listener will be invoked once, and never called again
	 */
	public synchronized void addBusyListener(final BusyCLCObjectListener listener) {
		// If the model is already available, the listener is called immediately and is not kept.
		if (containedModel != null) {
			listener.gModelDone(containedModel);
		} else {
			synchronized (this) {
				busyListeners.add(listener);
			}
		}
	}

	/**
	 * Remove a listener
	 */
	public synchronized void removeBusyListener(final BusyCLCObjectListener listener) {
		busyListeners.remove(listener);
	}

	/**
	 * Listener notified with the whole model once it is available
	 */
	public interface BusyCLCObjectListener {
		public void gModelDone(ClcObject[] model);
	}

	/**
	 * Returns the object's icon
	 * 
	 * @return the <tt>javax.swing.Icon</tt> object
	 */
	@Override
	public Icon getIcon() {
		return IconLoader.loadIcon("clcobjects/download_from_web_16_n_p.png");
	}

	/**
	 * Returns the class key. The class key decides which wrapper is used for the object.
	 * 
	 * @return the internal object key
	 */
	@Override
	public String getClassKey() {
		// The class key keeps the BusyCLCObject spelling. Changing it changes which wrapper is
		// chosen.
		return "com.zalvevio.api.free.datatypes.BusyCLCObject";
	}

	/**
	 * Method used for persistence - for storing the object
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException {
		// Only ClcObject state goes into the value object. The destination is transient, and the
		// process and listeners are not fields of it.
		final BusyCLCObjectValue value = new BusyCLCObjectValue();
		super.writeReplaceClcObject(value);
		return value;
	}

	/**
	 * Method used for getting the object back from persistence
	 */
	public void restoreState(final Object object) {
		// The argument must be a BusyCLCObjectValue, otherwise the cast throws ClassCastException.
		super.restoreStateClcObject((BusyCLCObjectValue) object);
	}

	/**
	 * Transient, so a restored object has no destination until one is set again.
	 */
	private transient PersistenceContainer destination = null;

	/**
	 * Sets where the content should be added when downloaded
	 */
	public void setDestination(final PersistenceContainer des) {
		destination = des;
		final ClcProcess proc = getControllingProcess();
		if (proc != null && !proc.isAlive() && !proc.isDone()) {
			proc.start();
		}
	}

}
