/*
 * Brings the metadata associations of a batch of objects in line with a wanted state, but only for
 * a given set of metadata tables. For each persistence structure, call() reads the object's
 * current associations through the shared MetadataBridge and keeps only those whose table is in
 * the managed set. It then compares them with the wanted list for that structure. Only when the
 * two differ does updateAssociations rewrite the object: it associates every wanted entry,
 * dissociates every managed table left out, and adds one history entry whose comment names the
 * affected tables. Associations to tables outside the managed set are never touched.
 */
package com.zalvevio.base.algo.metadata;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociations;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

final class AssociationUpdater implements Callable<Object>
{
    private List<PersistenceStructure> structures;
    /**
     * Managed tables: only associations to these are compared, and any of them missing from a
     * structure's wanted list is dissociated.
     */
    private Set<MetadataTableReference> tableReferences;
    /**
     * Wanted associations per structure; call() looks up each element of structures here.
     */
    private MapOfLists<PersistenceStructure, MetadataAssociation> associationsByStructure;
    /**
     * Only written into the history entry as the Role parameter; it does not affect which
     * associations change.
     */
    private String role;
    private Algo algo;

    public AssociationUpdater(List<PersistenceStructure> structures, Set<MetadataTableReference> tableReferences, MapOfLists<PersistenceStructure, MetadataAssociation> associationsByStructure, String role, Algo algo)
    {
        this.structures = structures;
        this.tableReferences = tableReferences;
        this.associationsByStructure = associationsByStructure;
        this.role = role;
        this.algo = algo;
    }

    /**
     * One bridge serves every read, associate, dissociate and table-name lookup in this class.
     */
    private final MetadataBridge bridge = MetadataBridge.instance();

    @Override
    public Object call() throws Exception
    {
        for (PersistenceStructure structure : structures) {
            final ClcObject object = structure.getObject();
            final MetadataAssociations associations = bridge.associationsFor(object);
            final Set<MetadataAssociation> existingAssociations = new HashSet<>();
            // Associations with unmanaged tables are filtered out so they never count as a
            // difference.
            for (MetadataAssociation association : associations.asList()) {
                if (tableReferences.contains(association.tableReference())){
                    existingAssociations.add(association);
                }
            }
            final List<MetadataAssociation> newAssociations = associationsByStructure.get(structure);
            // The sets differ when the counts disagree or a wanted association is missing:
            // existing {A} against wanted [A, B] fails on size, and existing {A} against wanted
            // [B] fails on containsAll. When they are equal the object is skipped and gets no
            // history entry.
            if (newAssociations.size() != existingAssociations.size() || !existingAssociations.containsAll(newAssociations)) {
                updateAssociations(object, newAssociations);
            }
        }
        return null;
    }

    private void updateAssociations(ClcObject object, List<MetadataAssociation> newAssociations)
    {
        // Opened before the first change and closed after the history entry, so the association
        // changes and their history share one undo-and-event block.
        object.startUndoAndEventBlock("change metadata association");
        Set<MetadataAssociation> added = new LinkedHashSet<>();
        Set<MetadataAssociation> removed = new LinkedHashSet<>();
        Set<MetadataAssociation> updated = new LinkedHashSet<>();

        // Collects the tables covered by the wanted list; the second loop dissociates every
        // managed table not in it.
        Set<MetadataTableReference> tableReferencesHandled = new LinkedHashSet<>();
        for (MetadataAssociation association : newAssociations) {
            tableReferencesHandled.add(association.tableReference());
            // The return value is treated as the previous association: null counts as added, a
            // different value as updated, and an equal value is not recorded.
            final MetadataAssociation oldAssociation = bridge.associate(object, association);
            if (!association.equals(oldAssociation)) {
                if (oldAssociation == null) {
                    added.add(association);
                } else {
                    updated.add(association);
                }
            }
        }
        for (MetadataTableReference tableReference : tableReferences) {
            if (!tableReferencesHandled.contains(tableReference)) {
                // Only a non-null result is recorded, so managed tables the object had no
                // association with do not show up in the comment.
                final MetadataAssociation oldAssociation = bridge.dissociate(object, tableReference);
                if (oldAssociation != null) {
                    removed.add(oldAssociation);
                }
            }
        }
        HistoryEntry entry = new HistoryEntry("Changed metadata association", algo.getApplicationContext());
        entry.addParameterEntry("Role", role);
        entry.setComment(buildChangeComment(added, removed, updated));
        object.addHistory(entry);
        object.endUndoAndEventBlock();
    }

    /**
     * Sections appear in the order added, removed, updated, and empty sets are skipped; if all
     * three are empty the comment is the empty string.
     */
    private String buildChangeComment(Set<MetadataAssociation> added, Set<MetadataAssociation> removed, Set<MetadataAssociation> updated)
    {
        StringBuilder sb = new StringBuilder();
        if (!added.isEmpty()) {
            sb.append("Added association with ");
            appendTableNames(added, sb);
        }
        if (!removed.isEmpty()) {
            sb.append("Removed association with ");
            appendTableNames(removed, sb);
        }
        if (!updated.isEmpty()) {
            sb.append("Updated association with ");
            appendTableNames(updated, sb);
        }
        return sb.toString();
    }

    /**
     * Names are joined with ", " in the set's insertion order, each found by resolving the table
     * reference to its table object.
     */
    private void appendTableNames(Set<MetadataAssociation> updated, StringBuilder sb)
    {
        boolean first = true;
        for (MetadataAssociation association : updated) {
            if (first) {
                first = false;
            } else {
               sb.append(", ") ;
            }
            ClcObject table = bridge.tableObjectFrom(association.tableReference(), algo.getApplicationContext());
            sb.append(table.getName());
        }
        
    }
}
