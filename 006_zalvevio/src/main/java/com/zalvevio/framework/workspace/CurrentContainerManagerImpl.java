/*
 * Keeps one current objects container and tells registered listeners when it changes.
 * setCurrentContainer deselects the old container, unless it is already cleaned up, then stores
 * and selects the new one, and finally passes both the old and new containers to each listener.
 * Listeners are notified on every call, so passing the same container again reports identical old
 * and new values.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.free.framework.currentobject.CurrentContainerListener;
import com.zalvevio.api.free.framework.currentobject.CurrentContainerManager;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class CurrentContainerManagerImpl implements CurrentContainerManager {

	private CurrentObjectsContainer currentObjectsContainer = null;

	/**
	 * A copy-on-write list lets listeners add or remove themselves during notification, because
	 * the loop walks a snapshot.
	 */
	private final List<CurrentContainerListener> listeners = new CopyOnWriteArrayList<CurrentContainerListener>();

	private void fireCurrentObjectContainer(CurrentObjectsContainer oldContainer) {
		for (CurrentContainerListener listener : listeners)
			listener.currentContainerChanged(oldContainer, currentObjectsContainer);
	}

	@Override
	public void addContainerListner(CurrentContainerListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeContainerListener(CurrentContainerListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void setCurrentContainer(CurrentObjectsContainer container) {
		// The previous container is captured before it is overwritten so listeners can receive it
		// as the old value.
		CurrentObjectsContainer oc = currentObjectsContainer;

		if (container != currentObjectsContainer) {

			if (currentObjectsContainer != null) {

				// A cleaned-up container is left alone rather than deselected.
				if (!currentObjectsContainer.isCleanedUp()) {
					currentObjectsContainer.setSelected(false);
				}
			}

			currentObjectsContainer = container;


			visualizeCurrentContainer();
		}

		fireCurrentObjectContainer(oc);
	}

	private void visualizeCurrentContainer() {
		if (currentObjectsContainer != null) {
			currentObjectsContainer.setSelected(true);
		}
	}

	@Override
	public CurrentObjectsContainer getCurrentContainer() {
		return currentObjectsContainer;
	}

}
