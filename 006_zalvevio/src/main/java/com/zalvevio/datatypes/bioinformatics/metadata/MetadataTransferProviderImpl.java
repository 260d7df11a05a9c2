/*
 * Adapts the string-role transfer call made by algorithms to the typed metadata command service.
 * Persisted targets are skipped, with a debug-mode warning that names the algorithm. Other targets
 * receive the transfer inside a no-undo block, because the command service rejects targets that
 * collect undo events.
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

	private static final Logger LOGGER = ClcLogger.getLogger(
		ClcLogger.Core, MetadataTransferProvider.class ) ;

	private Algo algo ;

	public MetadataTransferProviderImpl( Algo algo )
	{
	    this.algo = algo ;
	}

	@Override
	public void transferMetadataToAnalysisResult(
	    Iterable<? extends ClcObject> sources, ClcObject target,
	    String metadataRole )
	{
		// Returns without transferring; the warning is logged only in debug mode, and at most once
		// per call.
		if( target.getParent() != null ) {
			if( ApplicationContext.DEBUGMODE ) {
				// Warn only if some source other than the target itself exists
				for( final ClcObject source : sources ) {
					if( ! target.equals( source ) ) {
						LOGGER.warn( "Skipping transfer of metadata with role '" +
							metadataRole + "' to persisted object in algo '" +
							algo.getClassKey() +
							"'. If this is not intended, consider rewriting Algo" +
							" to use Algo.post methods." ) ;
						break ;
					}
				}
			}

			return ;
		}

		target.startNoUndoBlock() ;
		// The role string is converted with MetadataRole.valueOf, and the command service is
		// looked up for the algorithm's own context.
		MetadataServiceProvider.instance().commandService(
			algo.getApplicationContext() ).transferMetadataToAnalysisResult(
				sources, target, MetadataRole.valueOf( metadataRole ) ) ;
		target.endNoUndoBlock() ;
	}

}
