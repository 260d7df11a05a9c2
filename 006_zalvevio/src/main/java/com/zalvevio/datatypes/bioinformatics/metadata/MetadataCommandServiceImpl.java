/*
 * Copies onto a new analysis result only those metadata rows that every source is associated with,
 * re-associating each under the given role. The target must be unpersisted and must not be
 * collecting undo events. The sources are reduced to the intersection of their row references,
 * kept in the first source's order, before the bridge associates each remaining row with the
 * target.
 */
package com.zalvevio.datatypes.bioinformatics.metadata;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociations;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataCommandService;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRole;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

final class MetadataCommandServiceImpl implements MetadataCommandService {

	MetadataCommandServiceImpl(ApplicationContext context) {
	}

	@Override
	public void transferMetadataToAnalysisResult(
		Iterable<? extends ClcObject> sources, ClcObject target,
		MetadataRole targetRole )
	{
		// Target and role are checked before the sources are read, so bad arguments fail even when
		// the source list is empty.
		Objects.requireNonNull( target ) ;
		if( target.getParent() != null ) {
			throw new IllegalArgumentException(
				"Cannot transfer metadata to persisted object") ;
		}
		if( target.shouldUndo() ) {
			throw new IllegalArgumentException(
				"Cannot transfer metadata to target that collects undo events") ;
		}

		Objects.requireNonNull( targetRole ) ;

		final Iterator<? extends ClcObject> sourceIt = sources.iterator() ;
		// With no sources there is nothing to transfer, and the target is left unchanged.
		if( ! sourceIt.hasNext() ) {
			return ;
		}

		final ClcObject firstSource = sourceIt.next() ;
		final Set<MetadataRowReference> rowReferences =
			new LinkedHashSet<MetadataRowReference>(
				rowReferencesOf( firstSource ) ) ;
		while( sourceIt.hasNext() ) {
			// Example: sources with rows {1,2,3}, {2,3} and {3,4} leave {3}; any source without
			// associations empties the set.
			rowReferences.retainAll( rowReferencesOf( sourceIt.next() ) ) ;
		}

		for( final MetadataRowReference rowRef : rowReferences ) {
			final MetadataAssociation association =
				rowRef.association( targetRole ) ;
			MetadataBridge.instance().associate( target, association ) ;
		}
	}

	private Set<MetadataRowReference> rowReferencesOf( final ClcObject source )
	{
		final MetadataAssociations associations =
			MetadataBridge.instance().associationsFor( source ) ;
		// The immutable empty set is only read, because retainAll is applied to the copy built
		// from the first source.
		if( associations.isEmpty() ) {
			return Collections.emptySet() ;
		}

		final Set<MetadataRowReference> result =
			new LinkedHashSet<MetadataRowReference>( associations.size() ) ;
		for( final MetadataAssociation association : associations ) {
			result.add( association.rowReference() ) ;
		}
		return result ;
	}

}
