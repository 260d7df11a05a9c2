/*
 * Resolves reference data URLs: it tests whether a string is one, loads the object it names from
 * the given locations, and maps an object back to a reference URL.
 */
package com.zalvevio.api.genomics.referencedata;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.clc.referencedata.ReferenceDataLocation;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

public interface ReferenceDataObjectFacade
{
    boolean isReferenceUrl(String urlString);

    ClcObject getObject(String urlString, String keyPatternOfDataType, List<ReferenceDataLocation> referenceDataLocations) throws ReferenceDataObjectException;

    ClcUrlBean tryResolveToReferenceUrl(ClcObject clcObject);

}
