/*
 * Copies metadata links from source objects to a new analysis result. It keeps only the metadata
 * rows that every source is associated with and links each of them to the target under a given
 * role. Lookups and new links both go through the shared MetadataBridge instance.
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
  /**
   * The application context is accepted but not kept; all state comes from
   * MetadataBridge.instance().
   */
  MetadataCommandServiceImpl(ApplicationContext context)
  {
    // nothing to do
  }

  @Override
  public void transferMetadataToAnalysisResult(Iterable<? extends ClcObject> sources,
                                               ClcObject target,
                                               MetadataRole metadataRole)
  {
    // The target must be non-null, not yet persisted (no parent) and not collecting undo events;
    // each failure throws before any source is read.
    Objects.requireNonNull(target);
    if (target.getParent() != null)
      throw new IllegalArgumentException("Cannot transfer metadata to persisted object");
    if (target.shouldUndo())
      throw new IllegalArgumentException("Cannot transfer metadata to target that collects undo events");
    Objects.requireNonNull(metadataRole);

    Iterator<? extends ClcObject> iterator = sources.iterator();
    // With no sources there is nothing common to keep, so the target gets no associations.
    if (!iterator.hasNext()) return;

    ClcObject sample = iterator.next();
    // Seeds the intersection from the first source; the LinkedHashSet keeps that source's row
    // order for the links made below.
    Set<MetadataRowReference> commonReferences = new LinkedHashSet<>(rowReferencesOf(sample));

    while (iterator.hasNext())
    {
      ClcObject source = iterator.next();
      // Narrows to rows shared by every source. Example: first {r1, r2}, then {r2, r3}, leaves
      // {r2}; one source with no rows makes the result empty.
      commonReferences.retainAll(rowReferencesOf(source));
    }

    for (MetadataRowReference commonReference : commonReferences)
    {
      // Each shared row is linked again under the requested role, whatever role the sources had it
      // under.
      MetadataAssociation association = commonReference.association(metadataRole);
      MetadataBridge.instance().associate(target, association);
    }
  }

  private Set<MetadataRowReference> rowReferencesOf(ClcObject obj)
  {
    MetadataAssociations associations = MetadataBridge.instance().associationsFor(obj);
    // An immutable empty set is safe here, since the result is only copied or passed to retainAll.
    if (associations.isEmpty()) return Collections.emptySet();

    Set<MetadataRowReference> rowReferences = new LinkedHashSet<>(associations.size());
    for (MetadataAssociation association : associations)
      rowReferences.add(association.rowReference());

    return rowReferences;
  }
}
