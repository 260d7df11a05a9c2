/*
 * Stores a ClcObject in the persistence model and keeps only its id, along with the folder id, a
 * comment and a creation date. getRefObject fetches the referenced object anew on every call, and
 * nothing holds it in memory. Serialization goes through value objects: each subclass creates a
 * value of its own type and passes it here. writeReplace copies the four shared fields into that
 * value, and restoreState copies them back. The protected no-argument constructor leaves every
 * field null until restoreState fills it.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.autoannotation.AbstractReferenceToClcObjectValue;

import java.io.ObjectStreamException;
import java.util.Date;

import org.slf4j.Logger;

public abstract class AbstractReferenceToClcObject implements Replaceable {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Datatype,
			"AbstractReferenceToClcObject");

	private static final long serialVersionUID = -3423221983716428038L;

	private String parentFolderId;
	private String refObjectId;
	private String comment;
	private Date date;
	
	public AbstractReferenceToClcObject(String parentFolderId, ClcObject refObject, String comment) {
		// parentFolderId must be assigned before setRefObject runs, because setRefObject reads it
		// to find where to insert the object.
		this();
		this.parentFolderId = parentFolderId;
		this.setRefObject(refObject);
		this.comment = comment;
		// Records when this reference was created, not when the referenced object was made.
		this.date = new Date();
	}	
	
	private synchronized void setRefObject(ClcObject obj) {
		LOGGER.info("parentFolderId: " + this.parentFolderId);
		try {
			// Fetches the entry for parentFolderId, goes to that entry's parent and inserts obj
			// there, keeping only the id of the new entry. A PersistenceException is rethrown
			// unchecked because the constructor that calls this declares no checked exceptions.
			this.refObjectId = PersistenceModelManager.getInstance().fetch(this.parentFolderId).getParent().insertBefore(obj, null, null).getId();
		} catch (PersistenceException e) {
			throw new PersistenceExceptionUnchecked(e);
		}
	}
	
	public synchronized ClcObject getRefObject() throws PersistenceException {
		// Goes back to the persistence model on each call, so it returns whatever is currently
		// stored under the saved id.
		return PersistenceModelManager.getInstance().fetch(this.refObjectId).getObject();
	}
	
	public String getClassKey() {
		return "com.zalvevio.api.clc.datatypes.autoannotation.abstractreferencetoclcobject";
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Date getDate() {
		return date;
	}
	
	protected AbstractReferenceToClcObject() {
		super();
	}

	protected void restoreState(AbstractReferenceToClcObjectValue value)
			throws ObjectStreamException {
		// Restores the fields in the same set that writeReplace writes; a field added to one
		// method must also be added to the other.
		this.parentFolderId = value.parentFolderId;
		this.refObjectId = value.refObjectId;
		this.comment = value.comment;
		this.date = value.date;
	}

	protected Object writeReplace(AbstractReferenceToClcObjectValue value)
			throws ObjectStreamException {
		value.parentFolderId = this.parentFolderId;
		value.refObjectId = this.refObjectId;
		value.comment = this.comment;
		value.date = this.date;
		return value;
	}
	
	
}
