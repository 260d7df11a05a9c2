package com.zalvevio.api.free.algorithms.framework;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.SequenceEvaluator;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

/**
 * This is an abstract algorithm which modifies the sequences in a (possibly heterogeneous) list of ClcObjects. It
 * supports time complexity estimation (and thus thread creation).
 * <p>
 * In short, it does:
 * <li>Retrieves sequences from objects
 * <li>Collects change operations for all sequences
 * <li>Applies the operations (to implement in subclass)
 * <li>Creates history for each object (to implement in subclass).
 * <P>
 * Implementers must do:
 * <li> Implement {@link getSequenceModification} -- analyses the contents of a {@link Sequence}, and returns a
 * {@link SequenceModification} object
 * <li> Implement {@link modifySequence} -- apply the SequenceModification object to the given sequence
 * <li> Implement {@link createSequenceHistory} -- return a {@link HistoryEntry} representing the performed action
 * <li> Implement {@link getUndoName} -- to name the operation for the undo queue
 * <li> Implement a (effectively static) {@link AlgorithmManager} for the instantiation of the algorithm.
 * <P>
 * 
 */

abstract public class AbstractModifySequenceAlgorithm extends AbstractModifyObjectsAlgorithm
		implements
			PermissionController,
			SequenceEvaluatorAlgorithm {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, "AbstractModifySequenceAlgorithm");

	final protected WorkbenchManager manager;

	/**
	 * Input objects
	 */
	private ClcObject[] objects = null;
	/**
	 * List of sequences in objects accepted by the evaluator
	 */
	private List<Sequence> includedSequences = null;
	/**
	 * SequenceEvaluator used to create includedSequences
	 */
	private SequenceEvaluator evaluator;

	public AbstractModifySequenceAlgorithm(WorkbenchManager manager) {
		super();
		this.manager = manager;
	}

	/*
	 * Implements ClcAlgorithm
	 */
	public boolean acceptsObject(Class<?> type) {
		// Lists, alignments and clusters are accepted because setObjects extracts their sequences.
		return Sequence.class.isAssignableFrom(type) || SequenceList.class.isAssignableFrom(type)
				|| Alignment.class.isAssignableFrom(type) || SequenceCluster.class.isAssignableFrom(type);
	}

	/*
	 * Implements ClcAlgorithm
	 */

	public void setObjects(ClcObject[] objects) {
		this.objects = objects;
		// The evaluator is kept so that calculate filters each object with the same evaluator that
		// built includedSequences.
		evaluator = getSequenceEvaluator();
		includedSequences = SequenceTools.getSequences(SequenceType.ALL, SequenceTools.asFilter(evaluator),
				(Object[]) objects);
	}

	/*
	 * Implements ClcAlgorithm
	 */

	public ClcObject[] getInputObjects() {
		return objects;
	}

	/*
	 * Implements ClcAlgorithm
	 */

	public void calculate() throws PersistenceException, AlgorithmException, InterruptedException {

		super.calculate();

		StringBuffer unexpectedModificationDescriptions = new StringBuffer();
		clearModifiedObjects();

		// First, calculate total length of jobs
		double jobLength = 0.0;
		// Total weight of all included sequences, used to give each sequence its share of the
		// progress bar.
		for (Sequence s : includedSequences)
			jobLength += getTimeComplexity(s);
		// Then, we can divide the progress bar
		for (int i = 0; i < objects.length; i++) {
			final ClcObject object = objects[i];
			final List<Sequence> sequences = SequenceTools.getSequences(SequenceType.ALL,
					SequenceTools.asFilter(evaluator), new Object[]{object});
			final List<SequenceModification> modificationList = new ArrayList<SequenceModification>();
			// Generate the modification(s) to perform
			Iterator<Sequence> j = sequences.iterator();
			// All modifications for one object are computed before any is applied. A stop during
			// this loop therefore leaves this object unchanged, while objects handled earlier stay
			// modified.
			while (j.hasNext()) {
				// Check Stop At beginning of each sequence
				checkStop();

				Sequence sequence = j.next();

				double currentJobLength = getTimeComplexity(sequence);
				// Share of progress for this sequence. For example, sequences of lengths 100 and
				// 300 get shares of 0.25 and 0.75.
				Activity childMeasurer = getChildMeasurer(currentJobLength / jobLength);
				SequenceModification modification = getSequenceModification(sequence, childMeasurer);
				// The child measurer may be null. When present, it is completed to 1.0 whatever
				// progress the subclass reported.
				if (childMeasurer != null) {
					childMeasurer.setProgress(1.0);
				}

				if (modification != null) {
					String unexpectedModificationDescription = modification.getInfoOnUnexpectedModification(sequence);
					if (unexpectedModificationDescription != null) {
						unexpectedModificationDescriptions.append(unexpectedModificationDescription).append('\n');
					}
				}
				// Check Stop
				checkStop();

				// A null modification is still added so that modificationList stays index-aligned
				// with sequences.
				modificationList.add(modification);
			}
			// Check Stop
			checkStop();

			// Then, make the actual modifications
			Edt.executeAndWait(new Runnable() {

				public void run() {
					// A single sequence gets an undo block of its own; any other object gets a
					// single undo block and history entry without the child histories.
					if (object instanceof Sequence) {
						try {
							for (int j = 0; j < sequences.size(); j++) {
								Sequence sequence = sequences.get(j);
								SequenceModification modification = modificationList.get(j);

								sequence.startUndoAndEventBlock(getUndoName());
								if (modification != null) {
									// The object is added once per non-null modification, so the
									// modified list can hold the same object several times.
									addModifiedObject(object);

									if (modifySequence(sequence, modification)) {
										sequence.addHistory(createSequenceHistory(modification, true));
									} else {
										sequence.addHistory(createSequenceHistory(modification, false));
									}
								} else {
									// Null modifications still get a history entry with isChanged
									// false, so createSequenceHistory must accept a list holding
									// null.
									sequence.addHistory(createSequenceHistory(modification, false));
								}
								sequence.endUndoAndEventBlock();
							}
						} catch (PersistenceException e) {
							LOGGER.error("", e);
						}
					} else {
						object.startUndoAndEventBlock(getUndoName());
						// Per-sequence histories are suppressed here. Instead, the object gets one
						// summary entry built from the whole modificationList.
						object.startNoChildHistoriesBlock();

						boolean objectModified = false;
						try {
							for (int j = 0; j < sequences.size(); j++) {
								Sequence sequence = sequences.get(j);
								SequenceModification modification = modificationList.get(j);
								if (modification != null) {
									addModifiedObject(object);

									if (modifySequence(sequence, modification)) {
										sequence.addHistory(createSequenceHistory(modification, true));
										// Set as soon as any sequence actually changed, and passed
										// on to the object's summary history.
										objectModified = true;
									} else {
										sequence.addHistory(createSequenceHistory(modification, false));
									}
								} else {
									sequence.addHistory(createSequenceHistory(modification, false));
								}
							}
						} catch (PersistenceException e) {
							// The remaining sequences of this object are skipped, but the blocks
							// below are still closed.
							LOGGER.error("", e);
						}
						object.endNoChildHistoriesBlock();

						object.addHistory(createSequenceHistory(modificationList, objectModified));

						object.endUndoAndEventBlock();
					}
				}
			});
		}

		for (Sequence s : includedSequences) {
			s.removePermissionController(this);
		}

		// Messages from all objects are collected and shown together in one dialog after the run.
		if (unexpectedModificationDescriptions.length() > 0) {
			ClcMessages.showInformation(manager.getCurrentMainFrame(), unexpectedModificationDescriptions.toString(),
					getTitleOnUnexpectedModifications());
		}
	}
	// Abstracts
	/**
	 * The real time complexity, relative to the length of the sequence. The base class implementation returns the
	 * sequence length, which is a linear behavior.
	 * 
	 * @param sequence
	 * @return Relative complexity of the job for this sequence.
	 */
	protected double getTimeComplexity(Sequence sequence) {
		// The default weight is linear in length. Only relative values matter, since each weight
		// is divided by the total.
		return sequence.getLength();
	}

	/**
	 * Hook called for each sequence to actually get the modification
	 * 
	 * @param sequence
	 *            - Sequence to modify.
	 * @param childActivity2
	 *            - Activity for this sequence; may or may not give returned modification to incorporate progress
	 *            information.
	 * @return The desired modification. May be null; this indicates that nothing will be done.
	 * @throws InterruptedException
	 * @throws AlgorithmException
	 */
	abstract protected SequenceModification getSequenceModification(Sequence sequence,
			final Activity childActivity2)
			throws PersistenceException, AlgorithmException, InterruptedException;

	/**
	 * Titles to for dialogs warning of unexpected modifications. Default: "Unexpected results"
	 */
	protected String getTitleOnUnexpectedModifications() {
		return "Unexpected results";
	}

	/**
	 * Applies the given modification to the sequence.
	 * @param sequence   sequence to modify
	 * @param modification modification to apply
	 * @return true if this actually modified the data
	 * @throws PersistenceException
	 */
	abstract protected boolean modifySequence(Sequence sequence, SequenceModification modification)
			throws PersistenceException;

	/**
	 * Returns the name of the operation for the undo queue.
	 * 
	 * @return
	 */
	abstract protected String getUndoName();

	/**
	 * Creates and returns the history info for a single (real) modification.
	 * 
	 * @param modification
	 *            The modification made.
	 * @param isChanged
	 *            Tells whether this modification changed the data or not.
	 */
	protected HistoryEntry createSequenceHistory(SequenceModification modification, boolean isChanged) {
		List<SequenceModification> list = new ArrayList<SequenceModification>();
		list.add(modification);
		return createSequenceHistory(list, isChanged);
	}

	/**
	 * Creates and returns the history info for a one or several modifications.
	 * 
	 * @param modifications
	 *            The modification made.
	 * @param isChanged
	 *            Tells whether any of these modifications changed the data or not.
	 */
	abstract protected HistoryEntry createSequenceHistory(List<SequenceModification> modifications, boolean isChanged);

	/*
	 * Implements ClcAlgorithm
	 */
	public void cleanup() {
		super.cleanup();
	}

	/**
	 * Returns all included sequences
	 * 
	 * @return List<Sequence>
	 */
	public List<Sequence> getAllSequences() {
		return includedSequences;
	}

	/**
	 * The SequenceEvaluator used to select sequences to include. Default: Any non-empty sequence.
	 * 
	 * @return
	 */
	public SequenceEvaluator getSequenceEvaluator() {
		return SequenceTools.REMOVE_EMPTY;
	}

	public int getOutputObjectsCount() {
		// Counts included sequences, not input objects.
		return includedSequences.size();
	}
}
