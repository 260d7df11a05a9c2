package com.zalvevio.api.base.persistence;

import com.zalvevio.api.base.logging.ClcLogger;

import java.rmi.dgc.VMID;

import org.slf4j.Logger;

/**
 * Provides the LocalSettingsManager and Ids for new persistence bins.
 * Use of the LocalSettingsManager should be restricted, as it gives direct access to the project directory. 
 */
public final class PersistenceFactory {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, PersistenceFactory.class);

	private static final VMID VM_ID = new VMID(); 
	/**
	 * Read and changed only inside the synchronized getNextId, so it is guarded by the class lock.
	 */
	private static long counter = 0;
	private static final String LOCAL_SETTINGS_MANAGER_IMPL = "com.zalvevio.baseimplementation.persistence.LocalSettingsManagerImpl";
	private static LocalSettingsManager localSettingsManager;
	 /**
	 * Not used. The class only provides static helper methods.
	 */
	private PersistenceFactory () {/* Only for static access! */}

	 /**
	 * Used to generate a new id. The returned id is used as an Id for a new persistance bin.
	 * The resulting String is meant to be used without alteration as a persistence RelativeId.
	 * @return A unique string, used as Id for a new persistanceBin.
	 */
	 static synchronized String getNextId (){
		 // VM id, current milliseconds and counter, e.g. "<vmid>-1234-7". The counter keeps ids
		 // apart within one millisecond, and ':' becomes '-'.
		 String id = VM_ID.toString() + "-" + String.valueOf(System.currentTimeMillis()) + "-" + counter;
		 id = id.replace (':', '-');

		 // Wraps to 0 instead of overflowing into negative numbers.
		 if(counter == Long.MAX_VALUE)
			  counter = 0;
		 else
			  counter++;
		 return id;
	 }
	  
	 /**
	 * Retrieve the LocalSettingsManager. Can be used to access the project folder.
	 * @return The LocalSettingsManager.
	 */
	 public synchronized static LocalSettingsManager getLocalSettingsManager(){
	 	// Created by reflection on first call. On failure the error is logged and null is
	 	// returned, and the next call tries again.
	 	if ( localSettingsManager == null) {
		 	try {
		 		localSettingsManager = (LocalSettingsManager) Class.forName( LOCAL_SETTINGS_MANAGER_IMPL ).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				LOGGER.error("Error initializing '" + LOCAL_SETTINGS_MANAGER_IMPL + "'", e);
			}
	 	}
		 return localSettingsManager;
	 }

}
