package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A class that can record outputting of objects and decide when objects
 * have been output on more than one output and therefore will be copied.
 */
public class WorkflowDuplicatedOutputHandler {
	
	/**
	 * One entry per posting; an object posted to several outputs gets several entries with the
	 * same object id.
	 */
	private final static class Recording {
		private final String objectId;
		private final String name;
		
		private final WorkflowElement outputElement;
		
		public Recording(String objectId, String name, WorkflowElement outputElement) {
			this.objectId = objectId;
			this.name = name;
			this.outputElement = outputElement;
		}
		
		public String getObjectId() {
			return objectId;
		}
		
		public String getOutputElementName() {
			return outputElement.getName();
		}
		
		@Override
		public String toString() {
			return objectId + " (" + name + " produced by " + outputElement.getName() + ")"; 
		}
	}
	
	private final ApplicationContext applicationContext;

	/**
	 * Guarded by rwLock: writes only under writeLock, reads only under readLock. Duplicates are
	 * kept in insertion order.
	 */
	private final Collection<Recording> recordings = new ArrayList<Recording>();
	
	private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
	private final Lock writeLock = rwLock.writeLock();
	private final Lock readLock = rwLock.readLock();
	
	public WorkflowDuplicatedOutputHandler(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
		ControlWorkflowAsserts.assertMultipleForwardToOutputDuplicates();
	}
	
	/** 
	 * Used to flag that the object has been (will be) passed to an output.
	 * 
	 * @param producedByElement
	 * @param object
	 */
	public void recordPostedToOutput(WorkflowElement producedByElement, ClcObject object) {
		writeLock.lock();
		try {
			// Id and name are copied when recorded, while the element name is read from
			// outputElement each time it is asked for.
			recordings.add(new Recording(object.getId(), object.getName(), producedByElement));
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * @param object
	 * @return true if the object has been recorded being output, false otherwise
	 */
	public boolean hasBeenPostedToAnyOutput(ClcObject object) {
		Recording recording = findRecording(object);
		
		return recording != null;
	}
	
	/**
	 * @param object
	 * @param connection the specific connection that will be used to output this object (Only used for history stamps)
	 */
	public void addHistoryExplainingCopy(ClcObject object, ClcObject cloneOfObject, WorkflowConnection connection) {
		HistoryEntry entry = new HistoryEntry("Copied on output", applicationContext);
		entry.setComment("This object has been copied to support outputting twice");
		
		// findRecording returns the earliest recording, so "Originally output from" names the
		// first output the object was posted to; the parameter is left out if the object was never
		// recorded.
		Recording recording = findRecording(object);
		if (recording != null) {
			entry.addParameterEntry("Originally output from", recording.getOutputElementName());
		}
		
		if (connection != null) {
			entry.addParameterEntry("Copy caused by output from", connection.getSource().getName());
		}
		
		// The entry goes only on the clone, never on the original, and inside a no-undo block.
		cloneOfObject.startNoUndoBlock();
		{
			cloneOfObject.getHistory().addEntry(entry);
		}
		cloneOfObject.endNoUndoBlock();
	}
	
	/**
	 * Linear scan matching on object id; returns the first match, or null when nothing matches.
	 * The object must not be null, because getId is called on it.
	 */
	private Recording findRecording(ClcObject object) {
		readLock.lock();
		try {
			String objectId = object.getId();
			
			for (Recording recording : recordings) {
				if (recording.getObjectId().equals(objectId)) {
					return recording;
				}
			}
			return null;

		} finally {
			readLock.unlock();
		}
	}

}
