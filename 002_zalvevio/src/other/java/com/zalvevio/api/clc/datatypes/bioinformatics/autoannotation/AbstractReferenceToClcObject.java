/*
 * Links to a ClcObject by persisting that object beside a given model and keeping only its id,
 * along with a comment and a creation date. The object is fetched again from persistence on every
 * getRefObject call. restoreState and writeReplace copy the same four fields to and from a value
 * object for serialisation.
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
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Datatype, "AbstractReferenceToClcObject");
	private static final long serialVersionUID = -3423221983716428038L;
	private String parentFolderId;
	private String refObjectId;
	private String comment;
	private Date date;


	public AbstractReferenceToClcObject(String parentFolderId, ClcObject ro, String comment) {
		// parentFolderId must be set before setRefObject, which reads it.
		this();
		this.parentFolderId = parentFolderId;

		setRefObject(ro);
		this.comment = comment;
		date = new Date();
	}

	private synchronized void setRefObject(ClcObject ro) {
		// persist ro in the parent of the model with parentFolderId
		LOGGER.info("parentFolderId: " + parentFolderId);
		// The object is inserted under the parent of the model fetched by parentFolderId; a
		// PersistenceException is rethrown unchecked, so the constructor declares none.
		try {
			refObjectId = PersistenceModelManager.getInstance().fetch(parentFolderId).getParent()
					.insertBefore(ro, null, null).getId();
		} catch (PersistenceException e) {
			throw new PersistenceExceptionUnchecked(e);
		}
	}

	public synchronized ClcObject getRefObject() throws PersistenceException {
		// Nothing is cached: each call looks the id up again and may throw.
		return PersistenceModelManager
				.getInstance().fetch(refObjectId).getObject();
	}

	public String getClassKey(){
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

	@Deprecated
	public AbstractReferenceToClcObject(){};

	@Deprecated
	public void restoreState(AbstractReferenceToClcObjectValue v) throws ObjectStreamException {
		parentFolderId = v.parentFolderId;
		refObjectId = v.refObjectId;
		comment = v.comment;
		date = v.date;
	}

	@Deprecated
	public Object writeReplace(AbstractReferenceToClcObjectValue v) throws ObjectStreamException {
		v.parentFolderId = parentFolderId;
		v.refObjectId = refObjectId;
		v.comment = comment;
		v.date = date;
		return v;
	}
}
