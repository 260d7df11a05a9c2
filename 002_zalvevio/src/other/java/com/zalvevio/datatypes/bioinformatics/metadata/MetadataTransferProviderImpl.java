/*
 * Moves metadata from an algorithm's inputs to its result. The role name is converted to a
 * MetadataRole and passed to the command service for the algorithm's application context, with the
 * call wrapped in a no-undo block on the target. A target that already has a parent is skipped,
 * and in debug mode a warning is logged if some source is not the target itself.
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

public final class MetadataTransferProviderImpl
		extends MetadataTransferProvider
{
	public static final int UNOBFUSCATED = 0;

	/**
	 * The algorithm supplies the context for the command service and the class key shown in the
	 * warning.
	 */
	public MetadataTransferProviderImpl(Algo algo)
	{
		this.algo = algo;
	}

	public void transferMetadataToAnalysisResult(Iterable<? extends ClcObject> sources, ClcObject target, String role)
	{
		// Persisted targets return early because the command service would otherwise throw
		// IllegalArgumentException for any target with a parent.
		if (target.getParent() != null) {
			// The warning is only logged in debug mode. A target whose sources are all itself
			// produces no warning, and at most one warning is logged per call.
			if (ApplicationContext.DEBUGMODE) {
				// Warn only when some source is not the target itself
				for (ClcObject source : sources) {
					if (!target.equals(source)) {
						logger.warn(
								"Skipping transfer of metadata with role '" + role + "' to persisted object in algo '" + algo.getClassKey() + "'. If this is not intended, " +
										"consider rewriting Algo to use Algo.post methods."
						);
						break;
					}
				}
			}
			return;
		}
		// The command service rejects targets that collect undo events, so the transfer runs
		// inside a no-undo block that is ended afterwards.
		target.startNoUndoBlock();
		MetadataServiceProvider.instance()
				.commandService(algo.getApplicationContext())
				.transferMetadataToAnalysisResult(sources, target, MetadataRole.valueOf(role));
		target.endNoUndoBlock();
	}

	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, MetadataTransferProvider.class);
	private Algo algo;
}
