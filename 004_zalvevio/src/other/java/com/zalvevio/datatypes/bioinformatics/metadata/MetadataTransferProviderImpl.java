/*
 * Entry point for moving metadata from an algorithm's inputs to its output. Persisted targets are
 * skipped rather than passed on, with a warning in debug mode. A new target is handed to the
 * metadata command service for the algorithm's context, with the role name converted to a
 * MetadataRole. The call is wrapped in the target's no-undo block.
 */
package com.zalvevio.datatypes.bioinformatics.metadata;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.bioinformatics.metadata.MetadataTransferProvider;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRole;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataServiceProvider;
import com.zalvevio.api.free.datatypes.ClcObject;

import org.slf4j.Logger;

public final class MetadataTransferProviderImpl extends MetadataTransferProvider
{
  public static final int UNOBFUSCATED = 0;

  /**
   * Logs under the MetadataTransferProvider class, not this subclass.
   */
  private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, MetadataTransferProvider.class);

  /**
   * Supplies both the application context for the command service and the class key shown in
   * warnings.
   */
  private Algo algo;

  public MetadataTransferProviderImpl(Algo algo)
  {
    this.algo = algo;
  }

  public void transferMetadataToAnalysisResult(Iterable<? extends ClcObject> sources, ClcObject target, String metadataRole)
  {
    // The command service throws for a target with a parent, so this check turns that case into a
    // quiet skip.
    if (target.getParent() != null)
    {
      // The target is already persisted, so the transfer is skipped.

      if (ApplicationContext.DEBUGMODE)
      {
        // Warn if any source differs from the target; the transfer is skipped either way.
        for (ClcObject source : sources)
        {
          // The warning is logged at most once, and only when some source is not the target
          // itself.
          if (!target.equals(source))
          {
            logger.warn("Skipping transfer of metadata with role '" + metadataRole + "' to persisted object in algo '" +
                        algo.getClassKey() + "'. If this is not intended, consider rewriting Algo to use Algo.post methods.");
            break;
          }
        }
      }

      return;
    }

    // The command service rejects a target whose shouldUndo() is true, so the transfer runs inside
    // the target's no-undo block.
    target.startNoUndoBlock();

    MetadataServiceProvider
            .instance()
            .commandService(algo.getApplicationContext())
            .transferMetadataToAnalysisResult(sources, target, MetadataRole.valueOf(metadataRole));

    // Closes the block opened above once the associations have been made.
    target.endNoUndoBlock();
  }
}
