/*
 * Supplies the metadata services. Each call builds a new command or query service for the given
 * context, and nothing is cached between calls.
 */
package com.zalvevio.datatypes.bioinformatics.metadata;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataCommandService;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataQueryService;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataServiceProvider;

public final class MetadataServiceProviderImpl
		extends MetadataServiceProvider
{
	public static final int UNOBFUSCATED = 0;

	@Override
	public MetadataCommandService commandService(ApplicationContext context)
	{
		return new MetadataCommandServiceImpl(context);
	}

	@Override
	public MetadataQueryService queryService(ApplicationContext context)
	{
		// The query service keeps this context and resolves table references against it.
		return new MetadataQueryServiceImpl(context);
	}
}
