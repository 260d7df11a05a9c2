/*
 * Records iterate unit names in a map keyed by object id with its location prefix stripped. An
 * object and a plain string key reach the same entry when they match after stripping.
 */
package com.zalvevio.api.clc.base.workflow.control.iterateunit;

import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.HashMap;
import java.util.Map;

public class IterateUnitRecorder implements IterateUnitReceiver {

	private final Map<String, String> keyToIterateUnitName = new HashMap<>();

	@Override
	public void setIterateUnitName(ClcObject object, String iterateUnitName) {
		String key = getKey(object);
		setIterateUnitName(key, iterateUnitName);
	}

	public void setIterateUnitName(String key, String iterateUnitName) {
		// A later name for the same key replaces the earlier one.
		keyToIterateUnitName.put(key, iterateUnitName);
	}

	public String getIterateUnitName(ClcObject object) {
		String key = getKey(object);
		// Null when no name was recorded for this object's key.
		return keyToIterateUnitName.get(key);
	}

	public boolean isEmpty() {
		return keyToIterateUnitName.isEmpty();
	}

	public Map<String, String> getKeyToIterateUnitName() {
		// Returns the live map, so changes made by the caller alter this recorder.
		return keyToIterateUnitName;
	}

	public static String getKey(ClcObject object) {
		return PersistenceUtil.stripLocationPrepend(object.getId());
	}

}
