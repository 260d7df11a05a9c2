/*
 * Abstract base for a named cloud storage location that tracks a validity state and notifies
 * registered listeners when it changes. Subclasses supply a type identifier and their own
 * settings, which getSettingsObject merges with the name and description into a string map. The
 * map constructor reads the name and description back from the same keys. Listener registration
 * and state changes call Edt.assertOn first, matching the note that listeners run on the EDT.
 */
package com.zalvevio.baseimplementation.cloud.storage.configuration;

import com.zalvevio.api.base.algorithm.Edt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents configuration related to data storage in the cloud.
 * 
 */
public abstract class CloudDataLocationImpl {
	public static final String S3_IDENTIFIER = "S3";
	protected static final String BASESPACE_IDENTIFIER = "BaseSpace";
	public static final String LOCATION_TYPE = "LOCATION_TYPE";
	private static final String LOCATION_NAME = "LOCATION_NAME";
	private static final String LOCATION_DESCRIPTION = "LOCATION_DESCRIPTION";

	/**
	 * Volatile so getState and isValid can read it from other threads; it starts as UNKNOWN until
	 * a subclass sets it.
	 */
	protected volatile LocationState state = LocationState.UNKNOWN;

	public enum LocationState {
		UNKNOWN, NOT_VALID, VALID
	}

	@FunctionalInterface	
	public interface LocationStateChangeListener {
		void stateChanged(CloudDataLocationImpl location);
	}

	protected List<LocationStateChangeListener> listeners = new ArrayList<>(2);

	private final String name; 
	private final String description;

	public CloudDataLocationImpl(String name, String description) {
		this.name = name;
		this.description = description;
	}

	/**
	 * Missing LOCATION_NAME or LOCATION_DESCRIPTION keys leave the field null.
	 */
	public CloudDataLocationImpl(Map<String, String> settingsObject) {
		name = settingsObject.get(LOCATION_NAME);
		description = settingsObject.get(LOCATION_DESCRIPTION);
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public LocationState getState() {
		return state;
	}	

	public boolean isValid() {
		return state == LocationState.VALID;
	}

	protected void setState(LocationState state) {
		Edt.assertOn();

		// Setting the current value again, such as VALID twice, fires nothing, so listeners hear
		// only real changes.
		if (this.state != state) {
			this.state = state;
			fireStateChanged();
		}
	}

	protected void fireStateChanged() {
		for (LocationStateChangeListener listener : listeners) {
			listener.stateChanged(this);
		}
	}

	/**
	 * Listeners are called on the EDT
	 */
	public void addStateListener(LocationStateChangeListener listener) {
		Edt.assertOn();
		listeners.add(listener);
	}

	/**
	 * Listeners are called on the EDT
	 */
	public void removeStateListener(LocationStateChangeListener listener) {
		Edt.assertOn();
		listeners.remove(listener);
	}

	public Map<String, String> getSettingsObject() {
		Map<String, String> settingsObject = new HashMap<>();

		settingsObject.put(LOCATION_TYPE, getLocationTypeIdentifier());
		settingsObject.put(LOCATION_NAME, getName());
		settingsObject.put(LOCATION_DESCRIPTION, getDescription());
		// Runs after the base keys are put, so a subclass writing the same key would replace them.
		addLocationSettings(settingsObject);

		return settingsObject;
	}

	protected abstract String getLocationTypeDescription();

	protected abstract String getLocationTypeIdentifier();

	protected abstract void addLocationSettings(Map<String, String> settingsObject);

}
