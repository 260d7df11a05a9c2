package com.zalvevio.api.free.algorithms.framework;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.BatchLogEntry;
import com.zalvevio.api.free.datatypes.batch.BatchLogTable;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This abstract class is used when we want to group several algorithms in a report. It
 * will handle the GUI, the algorithm calls and every report creation.
 * <p>
 * The extending class must implement at least:
 * <ul>
 * <li>{@link createReport} -- create a {@link Report} with the given contents;</li>
 * <li>{@link createInclusionStepView} -- provide the GUI to select which report elements to include;</li>
 * <li>{@link digestInput} -- optional map or filter on the input objects.</li>
 * </ul>
 * <p>
 * The user can decide which of the {@link ReportElementAlgorithm}'s should be included in the report (done using a
 * {@link MultiReportAlgorithmWizardStepModel}'s), set options for them, and choose whether to make a log
 * ({@link BatchLogTable}).
 * 
 * 
 */
public abstract class AbstractMultiReportAlgorithm extends AbstractAlgorithm
		implements
			GuiAlgorithm,
			InputObjectsAlgorithm,
			CreateObjectsAlgorithm,
			MakeLogAlgorithm,
			StatusAlgorithm,
			PermissionController,
			UserSettingsStateable {

	private static final String KEY_ELEMENT_INCLUDED = "elementIncluded";
	private static final String KEY_MAKE_LOG = "makeLog";
	private static final String KEY_ELEMENT_ALGORITHM_PREFIX = "elementAlgorithm";

	/**
	 * Reference to the workbench manager
	 */
	private final WorkbenchManager manager;

	/**
	 * The algorithms used for calculating the report elements
	 */
	private final List<ReportElementAlgorithm> elementAlgorithms;

	/**
	 * Name of the report (can be used to generate default titles for "inner" algorithm)
	 */
	private final String reportName;

	/**
	 * Which elements to include in the report
	 */
	private final boolean[] elementIncluded;

	/**
	 * Default element inclusion array
	 */
	private final boolean[] defaultElementIncluded;

	/**
	 * Current state of the algorithm
	 * <p>
	 * NOTE: objects are guaranteed never to be null
	 */
	private final AtomicReference<String> status;

	/**
	 * The "original" input objects
	 */
	private ClcObject[] rawInput;

	/**
	 * The "digested" input objects
	 */
	private List<ClcObject> digestedInput;

	/**
	 * Output objects (Reports)
	 */
	private ClcObject[] reports;

	private boolean makeLog;

	private BatchLogTable log;

	/**
	 * Sole constructor.
	 * 
	 * @param manager
	 *            must be non-null
	 * @param reportName
	 *            name of the report
	 * @param elementAlgorithms
	 *            must be non-null
	 * @param defaultElementIncluded
	 *            must be non-null and equal to the length of {@code elementAlgorithms} (both are copied)
	 */
	protected AbstractMultiReportAlgorithm(WorkbenchManager manager, String reportName,
			List<ReportElementAlgorithm> elementAlgorithms, boolean[] defaultElementIncluded) {
		if (manager == null)
			throw new NullPointerException("null manager");
		// The sizes must match because elementIncluded is indexed by element algorithm position. A
		// null list or array here fails with a NullPointerException.
		if (elementAlgorithms.size() != defaultElementIncluded.length)
			throw new IllegalArgumentException("element algorithm count must equal inclusion array length");

		this.manager = manager;
		this.reportName = reportName;
		// Copied and wrapped so that later changes to the caller's list cannot change which
		// algorithms run or their indices.
		this.elementAlgorithms = Collections.unmodifiableList(new ArrayList<ReportElementAlgorithm>(elementAlgorithms));
		// Stays all false until setToDefault below copies the defaults in.
		elementIncluded = new boolean[elementAlgorithms.size()];
		this.defaultElementIncluded = defaultElementIncluded.clone();
		status = new AtomicReference<String>("Initializing"); //$NON-NLS-1$

		setToDefault();
	}

	/**
	 * Create {@link ClcWizardStepView} to be used in the {@link MultiReportAlgorithmWizardStepModel}.
	 * 
	 * @return new step view
	 */
	protected abstract ClcWizardStepView createInclusionStepView(MultiReportAlgorithmWizardStepModel model);

	/**
	 * Create a new Report with the given contents.
	 * 
	 * @param forElement
	 *            input object
	 * @param elements
	 *            the report contents
	 * @return newly created report
	 */
	protected abstract Report createReport(ClcObject forElement, List<ReportElement> elements);

	/**
	 * Digest input objects. This method is called from {@link setObjects}, so it's a good place to check to see if
	 * this algorithm can make a report from this input.
	 * <p>
	 * The implementation must never return null; in the event of non-selection or otherwise
	 * rejection, an empty list should be returned. Note that reports will only be created when there is at least one
	 * object.
	 * 
	 * @param objects
	 *            raw input objects
	 * @return digested input objects
	 */
	protected abstract List<ClcObject> digestInput(ClcObject[] objects);

	/**
	 * Called as last statement from {@link calculate}. Does nothing by default.
	 */
	protected void reportsFinished() throws InterruptedException, AlgorithmException {
	}

	/*
	 * Implements ClcAlgorithm
	 */

	public final void cleanup() {
		int n = elementAlgorithms.size();

		for (int i = 0; i < n; i++) {
			ReportElementAlgorithm algorithm = elementAlgorithms.get(i);
			// Only algorithms implementing Cleanupable are cleaned; reports, log and input are
			// kept.
			if (algorithm instanceof Cleanupable)
				((Cleanupable) algorithm).cleanup();
		}
	}

	/*
	 * Implements ClcAlgorithm (InputObjectsAlgorithm)
	 */

	public final void setObjects(ClcObject[] objects) {
		rawInput = objects;
		// digestInput must not return null, because calculate and getOutputObjectsCount call
		// size() on the result.
		digestedInput = digestInput(objects);
	}

	/*
	 * Implements ClcAlgorithm (InputObjectsAlgorithm)
	 */

	public final ClcObject[] getInputObjects() {
		return rawInput;
	}

	/*
	 * Implements ClcAlgorithm (OutputObjectsAlgorithm)
	 */

	public final Class<?>[] getOutputTypes() {
		return new Class[]{Report.class};
	}

	/*
	 * Implements ClcAlgorithm (OutputObjectsAlgorithm)
	 */

	public final ClcObject[] getOutputObjects() {
		return reports;
	}

	/*
	 * Implements ClcAlgorithm (OutputObjectsAlgorithm)
	 */

	public final int getOutputObjectsCount() {
		// Known before calculate, since one report is made per digested input object.
		return digestedInput.size();
	}

	/*
	 * Implements ClcAlgorithm
	 */

	public final void setToDefault() {
		// Nothing to reset while the fields are not yet initialized
		if (manager == null)
			return;

		// Copied rather than shared, so setElementIncluded never alters the defaults.
		System.arraycopy(defaultElementIncluded, 0, elementIncluded, 0, defaultElementIncluded.length);

		int n = elementAlgorithms.size();
		for (int i = 0; i < n; i++)
			elementAlgorithms.get(i).setToDefault();
	}

	/**
	 * Returns list of {@link ReportElementAlgorithm}s used in this algorithm. This is almost certainly not the
	 * algorithms you are interested in (see {@link isElementIncluded(int)}.
	 * 
	 * @return list
	 */
	public List<ReportElementAlgorithm> getReportElementAlgorithms() {
		return elementAlgorithms;
	}

	/**
	 * Should this element be included in the report?
	 * 
	 * @param index
	 *            zero-based index
	 * @return yes or no
	 */
	public boolean isElementIncluded(int index) {
		return elementIncluded[index];
	}

	/**
	 * Set whether this element should be included in the report
	 * 
	 * @param index
	 *            zero-based index
	 * @param included
	 *            yes or no
	 */
	public void setElementIncluded(int index, boolean included) {
		elementIncluded[index] = included;
	}

	/*
	 * Implements ClcAlgorithm (UserSettingsStateable)
	 */

	public final Serializable getUserState() {
		HashMap<String, Serializable> map = new HashMap<String, Serializable>();
		map.put(KEY_ELEMENT_INCLUDED, elementIncluded);
		map.put(KEY_MAKE_LOG, makeLog);

		int n = elementAlgorithms.size();
		for (int i = 0; i < n; i++)
			if (elementAlgorithms.get(i) instanceof UserSettingsStateable)
				map.put(KEY_ELEMENT_ALGORITHM_PREFIX + i, ((UserSettingsStateable) elementAlgorithms.get(i))
						.getUserState());

		return map;
	}

	/*
	 * Implements ClcAlgorithm (UserSettingsStateable)
	 */

	@SuppressWarnings("unchecked")
	public final void setUserState(Serializable state) {
		// A state that is not a Map causes a ClassCastException, while a null state keeps the
		// current settings.
		Map<String, Serializable> map = (Map<String, Serializable>) state;
		if (map == null)
			return;

		boolean[] ba = (boolean[]) map.get(KEY_ELEMENT_INCLUDED);
		// A stored array of a different length, such as one saved for a different set of element
		// algorithms, is ignored and the current inclusion is kept.
		if (ba != null && ba.length == elementIncluded.length)
			System.arraycopy(ba, 0, elementIncluded, 0, ba.length);

		Boolean b = (Boolean) map.get(KEY_MAKE_LOG);
		if (b != null)
			makeLog = b;

		int n = elementAlgorithms.size();
		for (int i = 0; i < n; i++)
			if (elementAlgorithms.get(i) instanceof UserSettingsStateable) {
				Serializable subState = map.get(KEY_ELEMENT_ALGORITHM_PREFIX + i);
				if (subState != null)
					((UserSettingsStateable) elementAlgorithms.get(i)).setUserState(subState);
			}
	}

	/*
	 * Implements ClcAlgorithm (MakeLogAlgorithm)
	 */

	public final boolean makeLog() {
		return makeLog;
	}

	/*
	 * Implements ClcAlgorithm (MakeLogAlgorithm)
	 */

	public final void setMakeLog(boolean makeLog) {
		this.makeLog = makeLog;
	}

	/*
	 * Implements ClcAlgorithm (MakeLogAlgorithm)
	 */

	public final BatchLogTable getLog() {
		return log;
	}

	/*
	 * Implements ClcAlgorithm (StatusAlgorithm)
	 */

	public final String getStatusDescription() {
		return status.get();
	}

	/*
	 * Implements ClcAlgorithm (GuiAlgorithm)
	 */

	public final ClcWizardStepModel getFirstWizardStepModel(WorkbenchManager manager, ClcWizardStepModel nextStep) {
		MultiReportAlgorithmWizardStepModel model = new MultiReportAlgorithmWizardStepModel(this, manager, nextStep);
		model.setView(createInclusionStepView(model));
		return model;
	}

	/*
	 * Implements ClcAlgorithm
	 */

	public final void calculate() throws PersistenceException, AlgorithmException, InterruptedException {
		// Step 0. Create logTable if needed
		if (makeLog) {
			// The log is only replaced when makeLog is true. With logging off, getLog still
			// returns the table from an earlier run.
			HistoryEntry hisEntry = new HistoryEntry("Made log for " + reportName, manager);

			log = new BatchLogTable("Log");
			log.startNoUndoBlock();
			log.addHistory(hisEntry);
			log.endNoUndoBlock();
		}

		// Step 1. Find out how many algorithms have to run
		// Step 1b. Find out if we need to copy objects
		int includedElementCount = 0;
		boolean copyInput = false;
		// A single included algorithm that may modify its input is enough to make every input
		// object be copied.
		for (int i = 0; i < elementIncluded.length; i++)
			if (elementIncluded[i]) {
				++includedElementCount;
				if (elementAlgorithms.get(i).mayModifyInput())
					copyInput = true;
			}

		// Create array for holding the reports, one for each digested input object
		reports = new ClcObject[digestedInput.size()];

		// Used for progress reporting
		double totalStepCount = includedElementCount * digestedInput.size();
		int doneStepCount = 0;

		// And for each input object ...
		int m = digestedInput.size();
		for (int i = 0; i < m; i++) {
			checkStop();

			// Step 2. Prepare the object that the report is made for
			ClcObject originalInput = digestedInput.get(i);
			// Without copying, the element algorithms work directly on the original object.
			ClcObject copiedInput = originalInput;

			// Step 2b. Create copy of object if algorithm could modify it
			if (copyInput) {
				status.set("Copying " + originalInput);
				// One copy per input object is shared by all element algorithms, so changes made
				// by one are seen by those that run after it.
				copiedInput = originalInput.createObject();
			}

			// For this object, create a history entry - a nice status message
			HistoryEntry hisEntry = new HistoryEntry("Created " + reportName, manager); //$NON-NLS-1$

			// And copy any results to this list of ReportElements
			List<ReportElement> reportElements = new ArrayList<ReportElement>();

			// Step 3. Loop over all algorithms
			int n = elementAlgorithms.size();
			for (int j = 0; j < n; j++) {
				// (that have been checked by user for inclusion in the report)
				if (elementIncluded[j]) {
					checkStop();

					ReportElementAlgorithm elementAlgorithm = elementAlgorithms.get(j);

					// Step 3a. Calculate report element
					status.set(copiedInput + ": creating report contents (" //$NON-NLS-1$
							+ elementAlgorithm.getName() + ")"); //$NON-NLS-1$

					// The element algorithm gets the object as its only input
					((InputObjectsAlgorithm) elementAlgorithm)
							.setObjects(new ClcObject[]{copiedInput});
					elementAlgorithm.calculate();
					ReportElement element = elementAlgorithm.getReportElement(manager);
					reportElements.add(element);

					// Step 3b. Pass info to containing history entry
					hisEntry.addParameterEntry(Platform.getLineSeparator() + elementAlgorithm.getName());
					elementAlgorithm.addHistoryInfo(hisEntry);

					doneStepCount++;
					setProgress(doneStepCount / totalStepCount);
				}
			}

			checkStop();

			// Step 4. Assemble report
			status.set(copiedInput + ": assembling report"); //$NON-NLS-1$

			// Makes hisEntry refer to the original (input) object
			hisEntry.addReferredObject(originalInput);

			ClcObject report = createReport(copiedInput, reportElements);
			report.startNoUndoBlock();
			report.addHistory(hisEntry);
			report.endNoUndoBlock();

			// Set name
			report.setName(copiedInput.getName() + " report");

			// Store this report result
			reports[i] = report;

			// Make log?
			if (makeLog) {
				// Captured in a final local so the Runnable can use it.
				final String name = copiedInput.getName();
				Edt.execute(new Runnable() {

					public void run() {
						log.addBatchLogEntry(new BatchLogEntry(report, reportName + ": " + name, "", new Date()
								.toString()), report);
					}
				});
			}
		}

		// Reached only after every report is stored, and not reached when calculate throws.
		reportsFinished();

		status.set("Done"); //$NON-NLS-1$
	}

	/**
	 * Denies all permissions while running; nothing is reserved, warned about or notified.
	 */
	/*
	 * Implements PermissionController
	 */

	public final Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.ALL_PERMISSIONS;
	}

	/*
	 * Implements PermissionController
	 */

	public final Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}

	/*
	 * Implements PermissionController
	 */

	public final String getReason() {
		return "Creating report"; //$NON-NLS-1$
	}

	/*
	 * Implements PermissionController
	 */

	public final Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}

	/*
	 * Implements PermissionController
	 */

	public final Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}
}
