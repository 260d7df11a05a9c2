/*
 * Holds a reference to a ClcObject by inserting it into the persistence model and keeping only the
 * resulting id, together with a parent folder id, a comment and a creation date. The constructor
 * inserts the object while the instance is being built, so the folder id must already be set when
 * setRefObject runs. getRefObject later looks the object up again by that id. restoreState and
 * writeReplace copy the four fields to and from a value object, which subclasses extend with their
 * own fields. A static initializer fills the strings table used for console output and for the
 * class key.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.autoannotation.AbstractReferenceToClcObjectValue;

import java.io.ObjectStreamException;
import java.util.Date;

public abstract class AbstractReferenceToClcObject implements Replaceable {

    private static final long serialVersionUID = -3423221983716428038L;

    private String parentFolderId;
    private String refObjectId;
    private String comment;
    private Date date;

    public AbstractReferenceToClcObject(String folderId, ClcObject ref, String comment) {
        // Chains to the no-argument constructor, which does nothing, before any field is assigned.
        this();
        this.parentFolderId = folderId;
        // Must come after the folder id assignment, because setRefObject fetches that folder id
        // from the persistence model.
        setRefObject(ref);
        this.comment = comment;
        // The date is taken at construction, and restoreState later overwrites it with the stored
        // date.
        this.date = new Date();
    }

    /**
     * Fetches the model entry for parentFolderId, takes its parent and inserts the object there,
     * passing null for the other two insertBefore arguments. The id of the inserted entry becomes
     * refObjectId. A checked PersistenceException is rethrown wrapped as unchecked, so the
     * constructor need not declare it.
     */
    private synchronized void setRefObject(ClcObject o) {
        System.out.println(strings[0] + parentFolderId);

        try {
            refObjectId = PersistenceModelManager.getInstance().fetch(this.parentFolderId).getParent()
                    .insertBefore(o, null, null).getId();
        } catch (PersistenceException e) {
            throw new PersistenceExceptionUnchecked(e);
        }

    }

    public synchronized ClcObject getRefObject()
            throws PersistenceException {
        // Each call fetches again by refObjectId, because no object is cached in this instance.
        return PersistenceModelManager.getInstance().fetch(this.refObjectId).getObject();
    }

    public String getClassKey() {
        return strings[1];
    }

    /**
     * Public mutable static shared by every instance. HitSequence and QuerySequence read it, and
     * HitSequence may increment it during restoreState.
     */
    public static int counter;

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getDate() {
        return date;
    }

    private static final String[] strings;

    @Deprecated
    public AbstractReferenceToClcObject() {
        // nothing needs to be done.
    }

    @Deprecated
    public void restoreState(AbstractReferenceToClcObjectValue value)
            throws ObjectStreamException {
        // Fields are taken as stored, with no persistence lookup, unlike the constructor path.
        this.parentFolderId = value.parentFolderId;
        this.refObjectId = value.refObjectId;
        this.comment = value.comment;
        this.date = value.date;

    }

    @Deprecated
    public Object writeReplace(
            AbstractReferenceToClcObjectValue value)
            throws ObjectStreamException {
        value.parentFolderId = this.parentFolderId;
        value.refObjectId = this.refObjectId;
        value.comment = this.comment;
        value.date = this.date;
        return value;
    }

    // XOR-decodes the class's string constants with a five-value repeating key
    static {
        // Has two slots: index 0 is printed before the folder id in setRefObject, and index 1 is
        // returned by getClassKey.
        String[] s = new String[2];
        String encoded0 = "";
        String encoded1 = "";
        char[] enc0 = encoded0.toCharArray();
        char[] enc1 = encoded1.toCharArray();
        int enc0index = 0;
        int stringsIndex = 0;
        while (true) {
            char c0 = enc0[stringsIndex];
            int key0;

            int mod = stringsIndex;

            // The key cycles with period five over the character index, so index 7 uses the value
            // for 7 % 5 = 2, which is 100.
            switch (mod % 5) {
                case 0:
                    key0 = 42;
                    break;
                case 1:
                    key0 = 9;
                    break;
                case 2:
                    key0 = 100;
                    break;
                case 3:
                    key0 = 91;
                    break;
                default:
                    key0 = 31;
                    break;
            }
            enc0[stringsIndex] = (char) (c0 ^ key0);

            stringsIndex++;
            if (stringsIndex >= enc0.length) {
                break;
            }
        }

        stringsIndex = 0;
        boolean hasNext1 = false;
        while (!hasNext1) {
            char c01 = enc1[stringsIndex];
            int key01;

            int mod = stringsIndex;

            switch (mod % 5) {
                case 0:
                    key01 = 42;
                    break;
                case 1:
                    key01 = 9;
                    break;
                case 2:
                    key01 = 100;
                    break;
                case 3:
                    key01 = 91;
                    break;
                default:
                    key01 = 31;
                    break;
            }
            enc1[stringsIndex] = (char) (c01 ^ key01);

            stringsIndex++;
            hasNext1 = (enc1.length <= stringsIndex);
        }
        // Interned, so each result shares the pooled instance with any equal string.
        s[enc0index++] = new String(enc0).intern();
        s[enc0index++] = new String(enc1).intern();

        strings = s;

    }

}
