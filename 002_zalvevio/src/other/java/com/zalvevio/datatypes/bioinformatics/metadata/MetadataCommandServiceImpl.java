/*
 * Copies metadata associations from a group of source objects onto a new analysis result. The
 * transfer method uses rowReferencesOf, which queries the shared MetadataBridge, to collect the
 * metadata rows each source is linked to. It keeps only the rows that every source shares and then
 * associates the target with each of those rows under the requested role.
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

final class MetadataCommandServiceImpl implements MetadataCommandService
{
	MetadataCommandServiceImpl(ApplicationContext context)
	{
	}

	/**
	 * Preconditions: target is non-null, has no parent and does not collect undo events, and role
	 * is non-null. All four are checked before sources is read, so even an empty sources can throw
	 * on a bad target.
	 */
	@Override
	public void transferMetadataToAnalysisResult(Iterable<? extends ClcObject> sources, ClcObject target, MetadataRole role)
	{
		Objects.requireNonNull(target);
		if (target.getParent() != null) {
			throw new IllegalArgumentException("Cannot transfer metadata to persisted object");
		}
		if (target.shouldUndo()) {
			throw new IllegalArgumentException("Cannot transfer metadata to target that collects undo events");
		}
		Objects.requireNonNull(role);
		Iterator<? extends ClcObject> iter = sources.iterator();
		if (!iter.hasNext()) {
			return; // Nothing to do
		}
		// if the set is ordered this gives priority to the first
		Set<MetadataRowReference> rows = new LinkedHashSet<>(rowReferencesOf(iter.next()));
		// Example: sources A {r1, r2, r3} and B {r3, r1} give {r1, r3} in A's order. A source with
		// no associations empties the set, so the target then gets nothing.
		while (iter.hasNext()) {
			rows.retainAll(rowReferencesOf(iter.next()));
		}
		// Each shared row becomes one association that carries the requested role, and the bridge
		// attaches it to the target.
		for (MetadataRowReference row : rows) {
			MetadataAssociation association = row.association(role);
			MetadataBridge.instance().associate(target, association);
		}
	}

	/**
	 * Gathers the row of each association of an object. Duplicate rows collapse into one entry.
	 * The empty shortcut returns an immutable set, which callers only copy or pass to retainAll.
	 */
	private Set<MetadataRowReference> rowReferencesOf(ClcObject clcObject)
	{
		MetadataAssociations associations = MetadataBridge.instance().associationsFor(clcObject);
		if (associations.isEmpty()) {
			return Collections.emptySet();
		}
		// Presized to the association count, which is the upper bound on distinct rows.
		Set<MetadataRowReference> rows = new LinkedHashSet<>(associations.size());
		for (MetadataAssociation association : associations) {
			rows.add(association.rowReference());
		}
		return rows;
	}
}
