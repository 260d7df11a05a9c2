/*
 * Declares how an object gets saved. saveObject takes the object, a SaveHandler for results,
 * settings and a parent Activity, and returns a boolean. SaveObjectSettings is a small builder:
 * its synchronous flag starts false, and synchronous() sets it and returns the same instance.
 * SaveHandler passes each callback on to the sub-handlers added through addSubHandler.
 */
package com.zalvevio.api.free.framework.navigation;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.List;

public interface CanSaveObject {
	public boolean saveObject(ClcObject object, SaveHandler resultListener, SaveObjectSettings settings, Activity parentActivity);
	public ClcAction[] getContextActions();
	public String canSaveInCurrentState();
	
	public static class SaveObjectSettings {
		private boolean synchronous = false;
		public SaveObjectSettings synchronous() {
			this.synchronous = true;
			return this;
		}
		public boolean isSynchronous() {
			return synchronous;
		}
		public static SaveObjectSettings create(){
			return new SaveObjectSettings();
		}
	}
	
	
	/**
	 * The default callbacks forward to every sub-handler in the order they were added. A subclass
	 * override that does not call super stops that forwarding.
	 */
	abstract public static class SaveHandler {
		private final List<SaveHandler> saveStrategies = new ArrayList<SaveHandler>();
		public void objectSaved(ClcObject object) {
			for (SaveHandler saveHandler : saveStrategies) {
				saveHandler.objectSaved(object);
			}
		}
		public void savingFailed(ClcObject object) {
			for (SaveHandler saveHandler : saveStrategies) {
				saveHandler.savingFailed(object);
			}
		}
		public final void addSubHandler(SaveHandler saveStrategy) {
			this.saveStrategies.add(saveStrategy);
		}
		public void savingIsDone() {
			for (SaveHandler saveHandler : saveStrategies) {
				saveHandler.savingIsDone();
			}
		}
	}
	
}
