/*
 * Tells the workflow output-directory handling which parameter of an export algo holds its output
 * folder. It matches algos by the "export_algo_" prefix, then picks the unique id whose local key
 * is "outputdst".
 */
package com.zalvevio.base.algo.export;

import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.workflow.outputdirectory.AlgoWithOutputDirectoryRegistrant;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class ExportAlgoOutputDirectoryRegistrant implements AlgoWithOutputDirectoryRegistrant
{
  public static final AlgoWithOutputDirectoryRegistrant INSTANCE = new ExportAlgoOutputDirectoryRegistrant();
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ExportAlgoOutputDirectoryRegistrant.class);

  public boolean supports(String algoClassKey)
  {
    return StringUtils.startsWith(algoClassKey, "export_algo_");
  }

  public Collection<String> getOutputDirectoryFileKeys(String algoClassKey, Collection<String> uniqueIds)
  {
    for (String uniqueId : uniqueIds)
    {
      String localKey = AlgoParametersInterpreter.getLocalKey(uniqueId);
      if ("outputdst".equals(localKey))
      {
        // Only the first matching id is returned; any later ones are ignored.
        return Collections.singleton(uniqueId);
      }
    }
    // With no matching id, a warning listing the ids is logged and an empty set is returned, not
    // null.
    LOGGER.warn("No key for outputdst; had " + uniqueIds);
    return Collections.emptySet();
  }
}
