package com.zalvevio.api.progene.workflow.refdata;

import com.zalvevio.api.clc.cloud.CloudExecutionInformationProvider;
import com.zalvevio.api.clc.referencedata.ReferenceDataLocation;
import com.zalvevio.api.free.algorithm.AlgoExecutionEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReferenceDataExecutionUtils {

	/**
	 * Returns the reference data locations relevant for the given execution environment:
	 * 
	 * <ol>
	 *   <li>Cloud: cloud from the server if server resources can be used, otherwise cloud from local storage</li>
	 *   <li>Remote: the server</li>
	 *   <li>Otherwise: local storage and the server</li>
	 * </ol>
	 */
  public static List<ReferenceDataLocation> getRelevantDataLocations(AlgoExecutionEnvironment executionEnvironment) {
    // The cloud check runs first, so a cloud environment that is also remote never gets SERVER.
    if (executionEnvironment instanceof CloudExecutionInformationProvider) {
      List<ReferenceDataLocation> result = new ArrayList<ReferenceDataLocation>();
      if (executionEnvironment.canUseServerResources()) {
        result.add(ReferenceDataLocation.CLOUD_FROM_SERVER);
      } else {
        ReferenceDataLocation.assumeCloudFromServerMustHaveReferenceDataOnServer();
        result.add(ReferenceDataLocation.CLOUD_FROM_LOCAL);
      }
      // Mutable list with exactly one entry, whereas the other branches return fixed-size lists.
      return result;
    }
    if (executionEnvironment.isRemote()) {
      return Collections.singletonList(ReferenceDataLocation.SERVER);
    }
    // Fixed-size list with LOCAL ahead of SERVER. Callers must not add to or remove from it.
    return Arrays.asList(ReferenceDataLocation.LOCAL, ReferenceDataLocation.SERVER);
  }
}
