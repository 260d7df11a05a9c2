/*
 * Holds a side panel's expanded flag, title and subclass data, and tells registered listeners
 * about changes. State round-trips through save and load, which wrap the subclass hooks saveModel
 * and loadModel under one key for the expanded flag and a child state for the submodel. While an
 * event block is open, events whose class carries SupportsEventBlocks are held back, one per
 * class. Closing the outermost block delivers them in first-fired order, then adds a data-changed
 * event if none was held.
 */
package com.zalvevio.api.free.editors.framework.sidepanel;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelDataChangedEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelExpandedEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelListenerEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SupportsEventBlocks;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/**
 * A SidePanelModel represent a state of a {@link SidePanelView}
 * 
 * 
 */
public abstract class SidePanelModel implements Cleanupable {

	private List<SidePanelListener> modelListeners;
	private boolean expanded;
	private String title;
	private static final String UKEY_EXPANDED = "expanded";
	private static final String UKEY_SUBMODEL = "submodel";
	private int eventBlocks;
	/**
	 * Keyed by event class, so repeated events of one type within a block collapse to the latest
	 * instance, while LinkedHashMap keeps the position of the first one.
	 */
	private Map<Class<?>, SidePanelEvent> delayedEvents;

	public SidePanelModel(String title) {
		this.modelListeners = new CopyOnWriteArrayList<SidePanelListener>();
		this.expanded = false;
		this.title = title;
		eventBlocks = 0;
		delayedEvents = new LinkedHashMap<Class<?>, SidePanelEvent>();
	}

	public abstract String getId();

	protected abstract void loadModel(State state);

	protected abstract State saveModel();

	final public void load(State state) {
		startEventBlock();
		try {
			// Falls back to the current value when the key is absent; the open block holds the
			// resulting expanded event until the submodel has also loaded.
			setExpanded((Boolean) state.get(UKEY_EXPANDED, Boolean.class, expanded));
			loadModel(state.getChild(UKEY_SUBMODEL));
		} finally {
			endEventBlock();
		}
	}

	final public void startEventBlock() {
		eventBlocks++;
	}

	final public void endEventBlock() {
		// Calls must pair with startEventBlock; an unmatched end throws instead of letting the
		// counter go negative.
		if (eventBlocks == 0) {
			throw new IllegalStateException("No event blocks to terminate");
		}
		eventBlocks--;
		if (eventBlocks == 0) {
			for (SidePanelEvent event : delayedEvents.values()) {
				fireModelChanged(event);
			}
			// Every outermost block ends with a data-changed notification, even if nothing was
			// fired inside it, so a load that changes nothing still notifies listeners once.
			if (!delayedEvents.containsKey(SidePanelDataChangedEvent.class)) {
				fireModelChanged();
			}
			delayedEvents.clear();
		}
	}

	final public State save() {
		State state = new State();
		state.put(UKEY_EXPANDED, expanded);
		state.put(UKEY_SUBMODEL, saveModel());
		return state;
	}

	final public void addSidePanelListener(final SidePanelListener listener, boolean notifyInitially) {
		modelListeners.add(listener);
		if (notifyInitially) {
			// The initial notification is posted to the Swing event queue, so it arrives after
			// this method returns and after any events fired synchronously in the meantime.
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					listener.modelChanged(SidePanelModel.this, new SidePanelListenerEvent());
				}

			});
		}
	}

	final public void addSidePanelListener(SidePanelListener listener) {
		addSidePanelListener(listener, false);
	}

	final public void removeSidePanelListener(SidePanelListener listener) {
		modelListeners.remove(listener);
	}

	protected void fireModelChanged() {
		fireModelChanged(new SidePanelDataChangedEvent());
	}

	final protected void fireModelChanged(SidePanelEvent event) {
		// Events whose class lacks the annotation bypass blocks and reach listeners at once.
		if (0 < eventBlocks && supportsEventBlocks(event)) {
			delayedEvents.put(event.getClass(), event);
		} else {
			// The copy-on-write list lets listeners add or remove listeners during delivery
			// without a ConcurrentModificationException.
			for (SidePanelListener listener : modelListeners) {
				listener.modelChanged(this, event);
			}
		}
	}

	private boolean supportsEventBlocks(SidePanelEvent event) {
		return event.getClass().getAnnotation(SupportsEventBlocks.class) != null;
	}

	final public boolean getExpanded() {
		return expanded;
	}

	final public void setExpanded(boolean expanded) {
		// Setting the same value fires nothing.
		if (this.expanded == expanded) {
			return;
		}
		this.expanded = expanded;
		fireModelChanged(new SidePanelExpandedEvent());
	}

	final public void toggleExpanded() {
		setExpanded(!expanded);
	}

	public void cleanup() {
	}

	final public String getTitle() {
		return title;
	}

	final public void setTitle(String title) {
		// Fires even when the title is unchanged, unlike setExpanded.
		this.title = title;
		fireModelChanged();
	}

}
