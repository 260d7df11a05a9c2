package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * This class represents a soft reference to a ClcObject.
 * This Parameter can be used if your algorithm has a ClcObject as input.
 * To obtain the object use <code>getOrFetchObject()</code>
 */
public final class ClcObjectParameter {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, ClcObjectParameter.class);

	private ClcObject object;
	private String objectId;
	private String persistenceModelId;
	private String objectName;
	private String classKey;
	private static final String UKEY_OBJID = "ukey_objid";
	private static final String UKEY_OBJNAME = "ukey_objname";
	private static final String UKEY_PMODELID = "ukey_pmodelid";

	/**
	 * This shared instance is returned for every null input. Its id is "NOT SET", and because
	 * equality uses the id only, isUninitialized is true for any parameter with that id.
	 */
	private static final ClcObjectParameter UNINITIALIZED_CLCOBJECTPARAMETER = new ClcObjectParameter();

	private ClcObjectParameter(final Map<String, String> map) {
		objectId = map.get(UKEY_OBJID);
		objectName = map.get(UKEY_OBJNAME);
		persistenceModelId = map.get(UKEY_PMODELID);
		classKey = "NOT SET";
	}

	private ClcObjectParameter(final String objectId, final String persistenceModelId, final String objectName) {
		this.objectId = objectId;
		this.objectName = objectName;
		this.persistenceModelId = persistenceModelId;
		classKey = "NOT SET";
	}

	private ClcObjectParameter() {
		objectId = "NOT SET";
		objectName = "NOT SET";
		persistenceModelId = "NOT SET";
		classKey = "NOT SET";
	}

	/**
	 * Only this constructor learns the real class key. If the object has no persistence model,
	 * persistenceModelId stays null and a later fetch searches every model.
	 */
	private ClcObjectParameter(final ClcObject clcObject) {
		object = clcObject;
		objectId = clcObject.getId();
		objectName = clcObject.getName();
		classKey = clcObject.getClassKey();

		final PersistenceModel persistenceModel = clcObject.getPersistenceModel();
		if (persistenceModel != null) {
			persistenceModelId = persistenceModel.getId();
		}
	}

	/**
	 * Creates a list of ClcObjectParameter from a list of ClcObjects.
	 * @param clcObjects list of ClcObjects
	 * @return list of ClcObjectParameter
	 */
	public static List<ClcObjectParameter> getInstanceList(final List<? extends ClcObject> clcObjects) {
		// A null list gives a new empty list, never null.
		if (clcObjects == null) {
			return new ArrayList<>();
		}
		final List<ClcObjectParameter> tmp = new ArrayList<>();
		for (final ClcObject co : clcObjects) {
			tmp.add(new ClcObjectParameter(co));
		}
		return tmp;
	}

	/**
	 * Creates a ClcObjectParameter from a ClcObject
	 * @param clcObject ClcObject
	 * @return ClcObjectParameter
	 */
	public static ClcObjectParameter getInstance(final ClcObject clcObject) {
		if (clcObject == null) {
			return UNINITIALIZED_CLCOBJECTPARAMETER;
		}
		return new ClcObjectParameter(clcObject);
	}

	/**
	 * Creates a ClcObjectParameter from a Map containing the keys ukey_objid, ukey_objname and ukey_pmodelid
	 * @param map Map containing the keys ukey_objid, ukey_objname and ukey_pmodelid
	 * @return ClcObjectParameter
	 */
	protected static ClcObjectParameter getInstance(final Map<String, String> map) {
		if (map == null) {
			return UNINITIALIZED_CLCOBJECTPARAMETER;
		}
		return new ClcObjectParameter(map);
	}

	/**
	 * Create a ClcObjectParameter from ID's and objectName
	 * @param objectId
	 * @param persistenceModelId
	 * @param objectName
	 * @return
	 */
	public static ClcObjectParameter getInstance(final String objectId, final String persistenceModelId,
		final String objectName) {

		// Only a null id yields the sentinel. A null persistenceModelId is accepted and later
		// triggers a search across all models.
		if (objectId == null) {
			return UNINITIALIZED_CLCOBJECTPARAMETER;
		}
		return new ClcObjectParameter(objectId, persistenceModelId, objectName);
	}

	/**
	 * Get the object name without fetching the object
	 * @return the object name
	 */
	public String getObjectName() {
		return objectName;
	}

	/**
	 * Will return the cached object if present otherwise attempt to fetch from persistence model.
	 * @param applicationContext The application context
	 * @return The ClcObject
	 * @throws PersistenceException
	 */
	public ClcObject getOrFetchObject(final ApplicationContext applicationContext) throws PersistenceException {
		// The first successful fetch is cached, so later calls return the same object without
		// touching persistence.
		if (object == null) {
			PersistenceStructure ps = null;
			if (persistenceModelId != null) {
				final PersistenceModel location = PersistenceModelManager.getInstance().getPersistenceModel(
					persistenceModelId);
				// An unknown model id fails instead of falling back to a search across all models.
				if (location == null) {
					throw new PersistenceException(String.format(
						"The persistence model with id: %s could not be located.", persistenceModelId));
				}
				ps = location.fetch(objectId);
			} else {
				LOGGER.info(String.format("Fetch object with id: %s accross all persistence model locations", objectId));
				ps = PersistenceModelManager.getInstance().fetch(objectId);
			}

			object = ps.getObject();
		}
		return object;
	}

	/**
	 * Convenience method for fetching multiple objects
	 * Objects with inaccessible locations will not be added to the list
	 *
	 * @param clcObjectParameters Gather ClcObject for the specified list of ClcObjectParameter.
	 * @param applicationContext The application context.
	 * @return A list of ClcOjbects
	 */
	public static List<ClcObject> getOrFetchObjects(final List<ClcObjectParameter> clcObjectParameters,
															   final ApplicationContext applicationContext) {
		final List<ClcObject> res = new ArrayList<>();
		// Objects that fail to load are dropped, so the result can be shorter than the input and
		// positions need not line up.
		for (final ClcObjectParameter clcObjectParameter : clcObjectParameters) {
			try {
				final ClcObject o = clcObjectParameter.getOrFetchObject(applicationContext);
				res.add(o);
			} catch (final PersistenceException e) {
				// Ignore
			}
		}
		return res;
	}

	/**
	 * Get the object id without touching the object.
	 *
	 * @return The object id
	 */
	public String getObjectId() {
		return objectId;
	}

	/**
	 * Get the persistence model id (without touching the object.)
	 * @return the persistence model id
	 */
	public String getPersistenceModelId() {
		return persistenceModelId;
	}

	/**
	 * Returns the classkey of this object, which is only known when created from a ClcObject
	 * @return The classkey of the ClcObject, or "NOT SET"
	 */
	public String getClassKey() {
		return classKey;
	}

	@Override
	public String toString() {
		return objectName;
	}

	/**
	 * Get this object in map form.
	 *
	 * @return A map that makes it possible to recreate this object
	 */
	public final HashMap<String, String> asMap() {
		// Neither the class key nor the cached object is stored, so an instance rebuilt from this
		// map reports "NOT SET" and fetches again.
		final HashMap<String, String> map = new HashMap<>();
		map.put(UKEY_OBJID, objectId);
		map.put(UKEY_OBJNAME, objectName);
		map.put(UKEY_PMODELID, persistenceModelId);
		return map;

	}

	@Override
	public boolean equals(final Object obj) {
		// Equality uses the object id alone; name and model id are ignored, matching hashCode.
		if ((obj == null) || !(obj instanceof ClcObjectParameter)) {
			return false;
		}
		return objectId.equals(((ClcObjectParameter) obj).objectId);
	}

	@Override
	public int hashCode() {
		return objectId.hashCode();
	}

	/**
	 * Examine whether this <tt>ClcObjectParameter</tt> is initialized.
	 * @return True if this <tt>ClcObjectParameter</tt> is uninitialized, false otherwise.
	 */
	public boolean isUninitialized() {
		return UNINITIALIZED_CLCOBJECTPARAMETER.equals(this);
	}
}
