/*
 * Gives static helpers around one annotation key; getMetadata never returns null because any
 * missing or foreign value becomes the empty association set, and isMetadataChange lets listeners
 * skip events that cannot have affected it.
 */
package com.zalvevio.datatypes.bioinformatics.metadata.bridge;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociations;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.listener.AnnotationChangedEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

import java.util.Objects;

/**
 * Reads and writes the metadata annotation stored under the key "com.zalvevio.metadata" on a
 * ClcObject, and tells whether an object event touched it.
 */
final class MetadataBridge2
{
	public static MetadataAssociations getMetadata(final ClcObject object)
	{
		final Object annotation = object.getAnnotation( "com.zalvevio.metadata" );
		// instanceof is also false for null, so an object without this annotation yields
		// MetadataAssociations.empty() instead of null.
		if( !(annotation instanceof MetadataAssociations) )
			return MetadataAssociations.empty();
		return (MetadataAssociations) annotation;
	}

	public static void setMetadata(
			final ClcObject object,
			final MetadataAssociations newMetadata)
	{
		object.addAnnotation( "com.zalvevio.metadata", newMetadata );
	}

	public static boolean isMetadataChange(final ObjectEvent event)
	{
		Objects.requireNonNull( event );
		if( event instanceof AnnotationChangedEvent )
		{
			final AnnotationChangedEvent annotationEvent = (AnnotationChangedEvent) event;
			// A global annotation change counts as well, so listeners re-read metadata whenever it
			// fires; any non-annotation event falls through to false.
			return annotationEvent.isGlobalChange()
					|| annotationEvent.isKeyChange(
							"com.zalvevio.metadata" )
					|| annotationEvent.isValueChange(
							"com.zalvevio.metadata" );
		}
		return false;
	}
}
