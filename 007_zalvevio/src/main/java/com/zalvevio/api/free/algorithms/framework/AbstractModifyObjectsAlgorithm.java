package com.zalvevio.api.free.algorithms.framework;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.BatchLogEntry;
import com.zalvevio.api.free.datatypes.batch.BatchLogTable;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 *
 * This abstract implementation should be the parent of all (object type independent) algorithms modifying objects.
 * <p>
 * <p>
 * Implementers must do:
 * <li> Implement an algorithm that modify objects, typically an Edt.executeXXX in {@link calculate}
 * <li> Add information about modified objects with {@link addModifiedObject}, typically inside the Edt.executeXXX in
 * {@link calculate}, for the GUI to perform appropriate actions like reselecting or updating the view.
 * <li> Implement the {@link AlgorithmManager}
 * <p>
 * 
 * 
 */
public abstract class AbstractModifyObjectsAlgorithm extends AbstractAlgorithm
		implements ModifyObjectsAlgorithm, MakeLogAlgorithm, UserSettingsStateable {

	/**
	 * Null until clearModifiedObjects runs, which subclasses do from calculate and which cleanup
	 * also does. Before that, addModifiedObject throws a NullPointerException and
	 * getModifiedObjects returns null.
	 */
	private List<ClcObject> modifiedObjects = null;

	private boolean makeLog;

	protected BatchLogTable logTable = null;

	private final static String KEY_LOG = "makeLog";

	/**
	 * Fixed to true because subclasses change their input objects in place rather than creating
	 * new ones.
	 */
	public final boolean mayModifyInput() {
		return true;
	}

	public void calculate() throws PersistenceException, AlgorithmException, InterruptedException {
		// Create logTable if needed

		logTable = null;
		if (makeLog) {

			HistoryEntry hisEntry = new HistoryEntry("Made log for " + getName(),
					WorkbenchManager.getSharedInstance());

			logTable = new BatchLogTable("Log");
			// The history is added inside a no-undo block so that creating the log is not recorded
			// as an undoable step.
			logTable.startNoUndoBlock();
			logTable.addHistory(hisEntry);
			logTable.endNoUndoBlock();

		}
	}

	protected abstract String getName();

	public void setToDefault() {
		makeLog = false;
	}

	public boolean makeLog() {
		return makeLog;
	}

	public void setMakeLog(boolean makeLog) {
		this.makeLog = makeLog;
	}

	/**
	 * Adds an entry to the log table made by this algorithm. Edt.execute is used, so no need for that by the
	 * caller.
	 * 
	 * @param object
	 *            Object for which the entry is added
	 * @param entry
	 *            - a description of the entry.
	 */
	protected void addLogEntry(final ClcObject object, final String entry) {
		Edt.execute(new Runnable() {
			public void run() {
				// logTable is only non-null when makeLog was set at the last calculate(), so this
				// may only be called while logging is on.
				logTable.addBatchLogEntry(new BatchLogEntry(object, entry, "", "" + new Date()), object);
			}
		});
	}

	/**
	 * Removes all objects from the list of modifiedObjects. This should be called at start of calculate()
	 */
	protected void clearModifiedObjects() {
		modifiedObjects = new ArrayList<ClcObject>();
	}

	/**
	 * Add {@code object} to the list of modified objects. This should be called inside the EDT/executeandwait at the
	 * end of calculate()
	 * 
	 * @param object
	 *            Object to be (and succesfully has been) added to the list
	 */
	protected void addModifiedObject(ClcObject object) {
		modifiedObjects.add(object);
	}

	/**
	 * Get the list of modified objects
	 * 
	 * @return List modified objects.
	 */
	public List<ClcObject> getModifiedObjects() {
		return modifiedObjects;
	}

	public void cleanup() {
		clearModifiedObjects();
	}

	public BatchLogTable getLog() {
		return logTable;
	}

	public Serializable getUserState() {
		State state = new State();
		state.put(KEY_LOG, makeLog);
		return state.asSerializable();
	}

	public void setUserState(Serializable s) {
		State state = State.fromSerializable(s);
		// Falls back to the current value when the stored state has no entry under KEY_LOG.
		makeLog = state.get(KEY_LOG, Boolean.class, makeLog);
	}
}
