/*
 * Declares a single hook that takes a local file, its URI, a target name, a location and a parent
 * activity, and returns a PersistenceStructure or throws.
 */
package com.zalvevio.genomics.base.referencedata;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.referencedata.ReferenceDataLocation;

import java.io.File;

public interface ReferencePersistenceHandler {
	PersistenceStructure insertNewReferenceFile(File importFile, String uri, String targetName, ReferenceDataLocation location, Activity baseActivity) throws Exception;
}
