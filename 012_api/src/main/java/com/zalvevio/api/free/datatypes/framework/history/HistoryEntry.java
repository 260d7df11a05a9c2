package com.zalvevio.api.free.datatypes.framework.history;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.framework.HistoryEntryValue;

import java.io.ObjectStreamException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;

/**
 * <p>
 * An object of this type represents an entry in a history object. It will contain
 * a date,description, a comment(optional) and username.  
 * </p>
 *
 */
public final class HistoryEntry implements Replaceable, Cloneable, Comparable<HistoryEntry> {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, HistoryEntry.class);
	
	/** separator between a parameter name and its value */
	public static final String PARAMETER_KEY_VALUE_SEPARATOR = " = ";
	/** new line - newline */
	public static final String PARAMETER_LINE_SEPARATOR = "\n";

    private Date date;

    private String description;
    
    private String comment;

    private List<String> referredObjects = new ArrayList<String>(0);
    
    /**
     * Kept a LinkedHashMap so names keep insertion order.
     */
    private Map<String, String> referredObjectsNameMap = new LinkedHashMap<String, String>(0);
    
    private String objectId;
    
    private String userName;

    private List<ParameterEntry> parameterList = new ArrayList<ParameterEntry>(0);
    
    private String versionInfo;

    /**
     * Please use {@link #HistoryEntry(String, ApplicationContext)} instead.
     * The entry object will be initialized with the current date/time and
     * the user from the "user.name" system property. Will also set the currently used version number
     *
     * @param description The description that should appear for this entry.
     * @deprecated Use {@link #HistoryEntry(String, ApplicationContext)} instead.
     */
    @Deprecated
	public HistoryEntry(final String description) {
        setVersionInfo();
        this.date = new Date();
        this.description = description;
        this.userName = System.getProperty("user.name");
    }

    /**
     * The entry object will be initialized with the current date/time and
     * the user name of the application context ("" if there is no context).
     * Will also set the currently used version number.
     * @param description The description that should appear for this entry.
     * @param applicationContext the application context
     */
	public HistoryEntry(final String description, final ApplicationContext applicationContext) {
    	setVersionInfo();
        this.date = new Date();
        this.description = description;
        if (applicationContext == null) {
        	this.userName = "";
        } else {
            this.userName = applicationContext.getUserContext().getUsername();        	
        }
	}

	/**
	 * Copy constructor.
	 * @param entry
	 */
	public HistoryEntry(HistoryEntry entry) {
		// The object id is not copied and stays null. The lists and map are new, but the
		// ParameterEntry objects are shared. The comment listener list starts empty.
		this.date = entry.date;
		this.description = entry.description;
		comment = entry.comment;
		referredObjects = new ArrayList<String>(entry.referredObjects);
		referredObjectsNameMap = new LinkedHashMap<String, String>(entry.referredObjectsNameMap);
		userName = entry.userName;
		parameterList = new ArrayList<ParameterEntry>(entry.parameterList);
		versionInfo = entry.versionInfo;
	}

	/**
	 * Gets the product version information that was in use when the entry was created.
	 *
	 * @return The full product name including version.
	 */
	public String getVersionInfo() {
		return this.versionInfo;
	}

	/**
	 * Sets the version information to the full product name of the running program.
	 *
	 */
	private void setVersionInfo() {
		this.versionInfo = ProgramInfo.getFullProductName();
	}
	
	/**
	 * Returns a list of referred objects. Might be empty but will not be null. Note that you can't modify the lists contents.
	 * @return
	 */
	public List<String> getReferredObjects() {
		if (referredObjects == null) {
			return Collections.emptyList();
		} else {
			return Collections.unmodifiableList(referredObjects);
		}
	}
	
	
	/**
	 * Returns the referred objects names with ids as key. This one will not return null.
	 * Note that you can't modify the contents of the map.
	 * @return
	 */
	public Map<String, String> getReferredObjectsNameMap() {
		if (referredObjectsNameMap == null) {
			return Collections.emptyMap();
		} else {
			return Collections.unmodifiableMap(referredObjectsNameMap);
		}
	}
	
	

	/**
	 * The name is used when re-creating histories when objects has been renamed or has disappeared.
	 * If the referred object does not exist anymore, it will be removed. If it has a new name, the name will be replaced.
	 * @param id
	 * @param name
	 */
	public void addReferredObject(String id, String name) {
		// Adding an existing id again duplicates it in the list, while the map keeps only the
		// newest name.
		referredObjects.add(id);
		referredObjectsNameMap.put(id, name);
	}
	
	/**
	 * replaces referred ids according to a map. if an id does not exists in the map it will be ignored hence removed.
	 * The values are assumed to be names belonging to the id. If an ID does not exist as a value, it is also removed.
	 * @param newIds
	 */
	public void renewReferredObjectIds(Map<String, String> newIds) {

		for (int i = 0 ; i < referredObjects.size(); i++) {
			String oldId = referredObjects.get(i);
			String newName = newIds.get(oldId);
			if (newName != null) {
				// replace
				String name = referredObjectsNameMap.remove(oldId);
				if (name != null) {
					referredObjectsNameMap.put(oldId, newName);
				}
			} else {
				// remove
				referredObjects.remove(i);
				referredObjectsNameMap.remove(oldId);
				// Step back because the removal shifts the next id into index i. For example, with
				// ids [a, b, c] and map {a: A2, c: C2}, b is removed at i = 1. Then c moves to
				// index 1 and is checked next, leaving [a, c].
				i--;
			}
		}
	}
	
	/**
	 * Here you can add an object by directly giving it.
	 * @param object
	 */
	public void addReferredObject(ClcObject object) {
		addReferredObject(object.getId(), object.getName());
	}
	
	/**
	 * Adds several objects by directly giving them.
	 * @param objects
	 */
	public void addReferredObjects(ClcObject[] objects) {
		for (int i = 0; i < objects.length; i++) {
			ClcObject object = objects[i];
			addReferredObject(object.getId(), object.getName());
		}
	}

	/**
	 * Adds a list of object IDs and their names. 
	 * @param ids
	 * @param names
	 */
	public void addReferredObjects(List<String> ids, Map<String, String> names) {
		// Ids and names are added independently; nothing checks that the map keys match the list.
		referredObjects.addAll(ids);
		referredObjectsNameMap.putAll(names);
	}

	/**
	 * Clears the referred objects
	 */
	public void clearReferredObjects() {
		referredObjects.clear();
		referredObjectsNameMap.clear();
	}

    /**
	 * Sets an object to which this history entry belongs to. If the object is renamed later on the object id will be used
	 * for updating the objectPersistenceId.
     * @param id
     */
    public void setObjectId(String id) {
		this.objectId = id;
	}	
    
    /**
     * Will add a parameter entry with the given preference key and value.
     * @param prefKey The preference key
     * @param value The parameter value
     */
    public void addParameterEntry(String prefKey, String value) {
    	ParameterEntry entry = new ParameterEntry(prefKey, value);
    	this.parameterList.add(entry);
    }
    
    /**
     * will add a parameter entry with the given preference key with no value.
     * @param prefKey The preference key
     */
    public void addParameterEntry(String prefKey) {
    	ParameterEntry entry = new ParameterEntry(prefKey, null);
    	this.parameterList.add(entry);
    }

    /**
     * This will return a string containing the parameter list of this object. Each entry will be
     * listed on a separate line. The general format of each line is:
     * [Parameter Name] = [Value]
     *
     * @return The string containing the parameter list.
     */
    public String getSimpleParameterString() {
        return makeSimpleParameterString(PARAMETER_LINE_SEPARATOR);
    } // getSimpleParameterString()


    private String makeSimpleParameterString(String seperator) {
        // Each line is indented by ten spaces, and separators go only between lines. A null value
        // prints the name alone. For parameters (k, "1") and (f, null) with "\n" the result is "
        // k = 1\n          f".
        StringBuffer res = new StringBuffer();
        for (int i = 0; i < getParameterList().size(); i++) {
            ParameterEntry entry = this.parameterList.get(i);
            res.append("          ");
            res.append(entry.getParameterName());
            String value = entry.getParameterValue();
            if (value != null) {
                res.append(PARAMETER_KEY_VALUE_SEPARATOR);
                res.append(value);
            }
            if (i < parameterList.size() - 1) {
                res.append(seperator);
            }
        }
        return res.toString();
    }


    /**
     * Method to ease viewing this entry in a list GUI widget.
     */
    @Override
	public String toString() {
    	String seperator =  System.getProperty("line.separator");
        // The FULL date instance shows the date only, without the time, in the default locale.
        // Lines are joined with the platform line separator.
        StringBuffer res = new StringBuffer("Date: " + DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(this.date));
        res.append(seperator);
        res.append("User: ").append(this.userName);
        res.append(seperator);
        res.append("Action: ").append(this.description);

        res.append(seperator);
        res.append("Parameters: ");
        res.append(seperator);

        res.append(makeSimpleParameterString(seperator));
        return res.toString();
    }

    /**
     * Gets the date on which the entry was done.
     *
     * @return The date of this history entry
     */
    public Date getDate() {
        // A copy is returned so callers cannot change this entry's date.
        return new Date(this.date.getTime());
    }

    /**
     * Gets the short description of the history entry i.e. what was done.
     *
     * @return A short description of the action performed.
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Gets the users comment, if there is any, to the history entry.
     *
     * @return The comment to the entry as a string, or null if no comment has been set.
     */
    public String getComment() {
        return this.comment;
    }
    
    /**
     * Returns the object ID of the entry, i.e. the object to which the entry belongs to.
     * The IDs can be used to identify the objects if they have been modified or renamed.
     * @return
     */
    public String getObjectId() {
    	return objectId;
    }

    /**
     * The name of the user under which context the entry was audited.
     * @return
     */
    public String getUserName() {
    	return userName;
    }

    /**
     * Returns an unmodifiable list of all parameter entries of the instance.
     * Can be empty if there is no parameters specified.
     * @return the parameter list of the entry
     */
    public List<ParameterEntry> getParameterList() {
        if (this.parameterList == null) {
            return Collections.emptyList();
        } else {
			return Collections.unmodifiableList(this.parameterList);
		}
	}    

    /**
     * Sets a comment for this entry and notifies the comment listeners.
     * @param comment
     */
    public void setComment(String comment) {
    	// Listeners are notified on every call, even if the comment is unchanged.
    	this.comment = comment;
    	fireComment();
    }
    
    /**
     * This field is final and clone() does not reassign it, so clones share this list with their
     * source entry.
     */
    private final transient List<EntryCommentListener> commentListeners = new ArrayList<EntryCommentListener>(0);
    
    /**
     * Gets notified upon comment changes on this entry.
     *
     */
    public static interface EntryCommentListener {
    	
    	/**
    	 * Called on comment changes.
    	 */
    	void commentChanged();
    }

    /**
     * Adds a listener that will get notified on comment changes.
     * @param listener
     */
    public void addCommentListener(EntryCommentListener listener) {
		commentListeners.add(listener);
	}    
    
    /**
     * Removes an entry comment listener
     * @param listener
     */
    public void removeCommentListener(EntryCommentListener listener) {
    	commentListeners.remove(listener);
    }
    
    /**
     * Called on comment changes.
     */
    private void fireComment() {
		for (EntryCommentListener entryCommentListener : commentListeners) {
			entryCommentListener.commentChanged();
		}
	}

	/**
	 * clears all comment listeners from the entry.
	 */
	public void clearCommentListeners() {
		commentListeners.clear();
	}
	
	/**
	 * Creates a new entry by cloning this one but having a new description and date set.
	 * @param newDescription
	 * @return the new entry
	 */
	public HistoryEntry createEntryWithNewDescription(String newDescription) {
		// The clone keeps the comment, user, object id, version and referred objects; only the
		// description and date are new.
		HistoryEntry entry = (HistoryEntry) clone();
		entry.description = newDescription;
		entry.date = new Date(System.currentTimeMillis());
		return entry;
	}

	/**
	 * Creates a new object with the same properties as the current instance. The intention is that the state
	 * will not change when modifications are done to the original object.
	 * The same IDs will be used, hence there is no guarantee that one of the two instances with the same ID
	 * has the expected content - since the clone might not have the same properties as the source.
	 * @return
	 */
	@Override
	public HistoryEntry clone() {
		HistoryEntry newEntry = null;
		try {
			// super.clone copies commentListeners by reference. The collections assigned below are
			// new, but the ParameterEntry objects are shared.
			newEntry = (HistoryEntry) super.clone();
			newEntry.parameterList = new ArrayList<ParameterEntry>(parameterList);
			newEntry.referredObjects = new ArrayList<String>(referredObjects);
			newEntry.referredObjectsNameMap = new LinkedHashMap<String, String>(referredObjectsNameMap);
		} catch (CloneNotSupportedException e) {
			// This cannot occur because the class implements Cloneable. If it did, null would be
			// returned.
			LOGGER.error("",e);
		}
		return newEntry;
	}

	
	public HistoryEntry() {
		// Unlike the other constructors, this one leaves versionInfo null.
		this.date = new Date();
		this.description = "No Description";
		this.userName = System.getProperty("user.name");
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
        HistoryEntryValue hew = new HistoryEntryValue();
        hew.date = this.date;
        // fromDate and identifier are always written as null.
        hew.fromDate = null;
        hew.action = this.description;
        hew.comment = this.comment;
        hew.referredObjects = (ArrayList<String>) this.referredObjects;
        // These casts hold while the fields keep the types set in this class; a LinkedHashMap is a
        // HashMap.
        hew.referredOjectsNameCache = (HashMap<String, String>) this.referredObjectsNameMap;
        hew.objectId = this.objectId;
        hew.userName = this.userName;
        hew.identifier = null;
        hew.parameterList = (ArrayList<ParameterEntry>) this.parameterList;
        hew.versionInfo = this.versionInfo;
        return hew;
	}

	public void restoreState(Object value) throws ObjectStreamException {
        HistoryEntryValue hew = (HistoryEntryValue) value;
        this.date = hew.date;
        this.description = hew.action;
        this.comment = hew.comment;
        this.referredObjects = hew.referredObjects;
        this.referredObjectsNameMap = hew.referredOjectsNameCache;
        // A restored name map is turned into a non-null LinkedHashMap so insertion order is kept.
        // referredObjects and parameterList are taken as-is and may be null, which the getters
        // turn into empty collections.
        if (!(this.referredObjectsNameMap instanceof LinkedHashMap)) {
        	if (this.referredObjectsNameMap == null) {
        		this.referredObjectsNameMap = new LinkedHashMap<String, String>(0);
        	} else {
        		this.referredObjectsNameMap = new LinkedHashMap<String, String>(this.referredObjectsNameMap);
        	}
        }
        this.objectId = hew.objectId;
        this.userName = hew.userName;
        this.parameterList = hew.parameterList;
        this.versionInfo = hew.versionInfo;		
	}

	/**
	 * Removes the reference of the object
	 * @param referredObject
	 */
	public void removeReferredObject(ClcObject referredObject) {
		// List.remove(Object) drops only the first occurrence of the id, while the map entry goes
		// entirely.
		referredObjects.remove(referredObject.getId());
		referredObjectsNameMap.remove(referredObject.getId());
	}

	@Override
	public int compareTo(HistoryEntry o) {
		
		// Orders by date, then description. Parameters and referred objects are ignored, so
		// compareTo can return 0 for entries that equals treats as different.
		int result = date.compareTo(o.date);
		if (result != 0) {
			return result;
		}
		
		return description.compareTo(o.description);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same four fields as equals. Comment, user, object id, version and the name map
		// do not affect equality or the hash.
		result = prime * result + ((date == null) ? 0 : date.hashCode());
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result	+ ((parameterList == null) ? 0 : parameterList.hashCode());
		result = prime * result + ((referredObjects == null) ? 0 : referredObjects.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		HistoryEntry other = (HistoryEntry) obj;
		if (date == null) {
			if (other.date != null) {
				return false;
			}
		} else if (!date.equals(other.date)) {
			return false;
		}
		if (description == null) {
			if (other.description != null) {
				return false;
			}
		} else if (!description.equals(other.description)) {
			return false;
		}
		if (parameterList == null) {
			if (other.parameterList != null) {
				return false;
			}
		} else if (!parameterList.equals(other.parameterList)) {
			return false;
		}
		if (referredObjects == null) {
			if (other.referredObjects != null) {
				return false;
			}
		} else if (!referredObjects.equals(other.referredObjects)) {
			return false;
		}
		return true;
	}
    
    

}
