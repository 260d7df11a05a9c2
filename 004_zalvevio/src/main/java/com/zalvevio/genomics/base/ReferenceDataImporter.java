/*
 * Imports a reference data file under a name, description and location, reporting through the
 * given activity and returning the persisted structure; any failure propagates as Exception.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.referencedata.ReferenceDataLocation;

import java.io.File;

public interface ReferenceDataImporter {

    public PersistenceStructure importReferenceData(File file,
            String name,
            String description,
            ReferenceDataLocation location,
            Activity activity) throws Exception;

}
