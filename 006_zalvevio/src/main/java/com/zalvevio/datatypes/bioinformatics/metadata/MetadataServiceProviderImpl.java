/*
 * Creates a fresh command service and a fresh query service for each request, both built from the
 * given application context; nothing is cached between calls.
 */
package com.zalvevio.datatypes.bioinformatics.metadata;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataCommandService;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataQueryService;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataServiceProvider;

public final class MetadataServiceProviderImpl extends MetadataServiceProvider
{
    @Override
    public MetadataCommandService commandService(
            final ApplicationContext applicationContext )
    {
        // The command service ignores the context it receives.
        return new MetadataCommandServiceImpl( applicationContext ) ;
    }

    @Override
    public MetadataQueryService queryService(
            final ApplicationContext applicationContext )
    {
        return new MetadataQueryServiceImpl( applicationContext ) ;
    }

    
}
