package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.util.State;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manages two listener lists and an event suppression flag. loadModel and setToFactory run their
 * subclass hooks with events suppressed. They then fire reload, graph and color events once. The
 * reload event itself runs the reload listeners with events suppressed. It then fires a graph
 * change and a color change. So any changes made by those listeners reach info listeners only
 * through those closing events.
 */
public abstract class AbstractInfoProviderModel implements InfoProviderModel {
	
	private boolean suppressEvents = false;
	/**
	 * Copy-on-write lists let listeners add or remove themselves during a fire loop without
	 * disturbing the iteration.
	 */
	private final List<InfoListener> infoListeners = new CopyOnWriteArrayList<>();
	private final List<InfoProviderReloadModelListener> reloadModelListeners = new CopyOnWriteArrayList<>();

	@Override
	public final void addInfoListener(InfoListener listener) {
		infoListeners.add(listener);
	}
	
	@Override
	public final void removeInfoListener(InfoListener listener) {
		infoListeners.remove(listener);
	}
	
	@Override
	public final void loadModel(State model) {
		// Suppression hides the many events that subclass hooks and gradient listeners would raise
		// while state is being replaced.
		suppressEvents = true;
		loadModelInternal(model);
		suppressEvents = false;
		// Reload listeners run first, so UI bound to the model is refreshed before the graph and
		// color events reach info listeners.
		fireReloadModelEvent();
		fireGraphChange();
		fireColorChange();
	}

	@Override
	public final State saveModel() {
		return saveModelInternal();
	}

	@Override
	public final void setToFactory() {
		suppressEvents = true;
		setToFactoryInternal();
		suppressEvents = false;
		fireReloadModelEvent();
		fireGraphChange();
		fireColorChange();
	}

	protected void loadModelInternal(State model) {
	}

	protected State saveModelInternal() {
		return new State();
	}

	protected void setToFactoryInternal() {
	}
	
	@Override
	public final void addReloadModelListener(InfoProviderReloadModelListener reloadModelListener) {
		reloadModelListeners.add(reloadModelListener);
	}
	
	@Override
	public void removeReloadModelListener(InfoProviderReloadModelListener reloadModelListener) {
		reloadModelListeners.remove(reloadModelListener);
	}
	
	protected void fireReloadModelEvent() {
		if (suppressEvents)
			return;
		// Events fired by reload listeners while they update are dropped. The graph and color
		// events after the loop stand in for them.
		suppressEvents = true;
		for (InfoProviderReloadModelListener reloadModelListener : reloadModelListeners) {
			reloadModelListener.reloadModel();
		}
		suppressEvents = false;
		fireGraphChange();
		fireColorChange();
	}

	protected void fireColorChange() {
		if (suppressEvents)
			return;
		for (InfoListener listener : infoListeners) {
			listener.colorsChanged();
		}
	}

	protected void fireGraphChange() {
		if (suppressEvents)
			return;
		for (InfoListener listener : infoListeners) {
			// true marks a graph change that involves the user state, unlike
			// fireGraphChangeNotInvolvingUserState, which passes false.
			listener.graphChanged(true);
		}
	}
	
	/**
	 * Fire that some parameters related to the graph has changed but <b>do not</b> involve the user object <code>UserState</code>.
	 */
	protected void fireGraphChangeNotInvolvingUserState() {
		if (suppressEvents)
			return;
		for (InfoListener listener : infoListeners) {
			listener.graphChanged(false);
		}
	}
	
	protected void fireChangeStarting() {
		if (suppressEvents)
			return;
		for (InfoListener listener : infoListeners) {
			// Start and end are forwarded separately, so listeners can hold back work between
			// them.
			listener.changeStarting();
		}
	}

	protected void fireChangeEnding() {
		if (suppressEvents)
			return;
		for (InfoListener listener : infoListeners) {
			listener.changeEnding();
		}
	}
	
	/**
	 * Determines whether a graph for this provider should be shown by default.<br>
	 * 
	 * The default is false.
	 * 
	 * @return true if this plugin should be shown by default
	 */
	public boolean showGraphByDefault() {
		return false;
	}
}
