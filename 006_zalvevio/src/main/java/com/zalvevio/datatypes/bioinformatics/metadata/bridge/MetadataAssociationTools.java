/*
 * Stores a data object's metadata associations as an annotation under one fixed key, reads them
 * back, and recognises object events that may have changed them.
 */
package com.zalvevio.datatypes.bioinformatics.metadata.bridge;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociations;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.listener.AnnotationChangedEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

import java.util.Objects;

/**
 * Internal new metadata bridge class that you should not be using unless you
 * are working on said bridge
 */
final class MetadataAssociationTools
{
	private static final String METADATA_KEY = "com.zalvevio.metadata" ;

	public static MetadataAssociations getAssociations(
		final ClcObject dataObject )
	{
		final Object o = dataObject.getAnnotation( METADATA_KEY ) ;
		// A missing annotation, or a value of any other type, reads as empty associations.
		if( ! ( o instanceof MetadataAssociations ) ) {
			return MetadataAssociations.empty() ;
		}
		return ( MetadataAssociations ) o ;
	}

	public static void setAssociations( final ClcObject dataObject,
		final MetadataAssociations associations )
	{
		dataObject.addAnnotation( METADATA_KEY, associations ) ;
	}

	public static boolean isAssociationChangeEvent( final ObjectEvent event ) {
		Objects.requireNonNull( event ) ;
		if( event instanceof AnnotationChangedEvent ) {
			final AnnotationChangedEvent acEvent =
				( AnnotationChangedEvent ) event ;
			// Any global annotation change counts, as does a key or value change on the metadata
			// key; every other event type returns false.
			return acEvent.isGlobalChange() ||
				acEvent.isKeyChange( METADATA_KEY ) ||
				acEvent.isValueChange( METADATA_KEY ) ;
		} else
			return false ;
	}

}
