/*
 * Holds a reference to a ClcObject by persistence id rather than by object. Construction inserts
 * the object into the container that is the parent of the structure fetched for parentFolderId,
 * keeps only the resulting id, and stamps a comment and creation date. getRefObject fetches the
 * object again by that id on each call, so it can throw PersistenceException. Serialization goes
 * through a value object: writeReplace copies the fields into it and restoreState copies them
 * back, and subclasses chain both hooks to add their own fields.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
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

    public AbstractReferenceToClcObject(String parentFolderId, ClcObject refObject, String comment) {
        this();
        this.parentFolderId = parentFolderId;
        // setRefObject reads parentFolderId, so that field must be assigned before this call.
        setRefObject(refObject);
        this.comment = comment;
        date = new Date();
    }

    /**
     * The object goes into the parent container of the fetched structure, not into that structure
     * itself. Checked persistence failures are rethrown unchecked because the constructor that
     * calls this declares no exceptions.
     */
    private synchronized void setRefObject(ClcObject refObject) {
        LOGGER.info("parentFolderId: " + parentFolderId);
        try {
            PersistenceContainer cont = PersistenceModelManager.getInstance().fetch(parentFolderId).getParent();
            PersistenceStructure inserted = cont.insertBefore(refObject, null, null);
            // Only the id is kept; the ClcObject itself is not held by this instance.
            refObjectId = inserted.getId();
        } catch (PersistenceException e) {
            throw new PersistenceExceptionUnchecked(e);
        }
    }

    /**
     * No caching: every call goes back to the persistence manager with the stored id.
     */
    public synchronized ClcObject getRefObject() throws PersistenceException {
        return PersistenceModelManager.getInstance().fetch(refObjectId).getObject();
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

    /**
     * Leaves every field null; restoreState is expected to fill them afterwards.
     */
    protected AbstractReferenceToClcObject() {
    }

    /** Restore a value
     *
    @throws ObjectStreamException */
    protected void restoreState(AbstractReferenceToClcObjectValue val) throws ObjectStreamException {
        // restoreState overwrites every field, including the creation date set by the public
        // constructor.
        this.parentFolderId = val.parentFolderId;
        this.refObjectId = val.refObjectId;
        this.comment = val.comment;
        this.date = val.date;
    }

    /** Replace-method for write object
     *
    @throws ObjectStreamException */
    protected java.lang.Object writeReplace(AbstractReferenceToClcObjectValue val) throws ObjectStreamException {
        val.parentFolderId = this.parentFolderId;
        val.refObjectId = this.refObjectId;
        val.comment = this.comment;
        val.date = this.date;
        return val;
    }
}
