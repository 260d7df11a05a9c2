/*
 * Brings each given object's metadata associations with a set of visible tables into line with a
 * requested list, run as a Callable whose result is always null. For each structure, call collects
 * the object's current associations whose table reference is visible and compares them with the
 * requested list. Only when the two differ does it call updateAssociations. That method associates
 * every requested entry, dissociates every visible table that was not requested, and records a
 * history entry naming the tables added, removed and updated. All reads and writes go through the
 * shared MetadataBridge instance.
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

final class MetadataAssociationSync implements Callable<Object> {
    private final MetadataBridge bridge;
    private List<PersistenceStructure> structures;
    private Set<MetadataTableReference> tableReferences;
    /**
     * Requested associations per structure; call expects an entry for every structure in the list
     * because it takes the size of the looked-up list directly.
     */
    private MapOfLists<PersistenceStructure, MetadataAssociation> associationsByStructure;
    private String role;
    private Algo algorithm;

    public MetadataAssociationSync(List<PersistenceStructure> structures,
                                   Set<MetadataTableReference> visibleTableReferences,
                                   MapOfLists<PersistenceStructure, MetadataAssociation> associationsByStructure,
                                   String role, Algo algo) {
        bridge = MetadataBridge.instance();
        this.structures = structures;
        this.tableReferences = visibleTableReferences;
        this.associationsByStructure = associationsByStructure;
        this.role = role;
        this.algorithm = algo;
    }

    @Override
    public Object call() throws Exception {
        for (PersistenceStructure structure : structures) {
            ClcObject object = structure.getObject();
            MetadataAssociations fullAssociations = bridge.associationsFor(object);
            // Only associations with a visible table are kept, so associations with other tables
            // never count toward a difference and are never dissociated.
            Set<MetadataAssociation> oldAssociations = new HashSet<MetadataAssociation>();
            for (MetadataAssociation association : fullAssociations.asList()) {
                if (tableReferences.contains(association.tableReference())) {
                    oldAssociations.add(association);
                }
            }
            List<MetadataAssociation> newAssociations = associationsByStructure.get(structure);
            // Example: current {A, B} and requested [A, C] have equal sizes, but containsAll fails
            // on C, so an update runs; requested [B, A] matches and is skipped.
            if (newAssociations.size() != oldAssociations.size() ||
                    !oldAssociations.containsAll(newAssociations)) {
                updateAssociations(object, newAssociations);
            }
        }
        return null;
    }

    private void updateAssociations(ClcObject object,
                                    List<MetadataAssociation> newAssociations) {
        // All association changes and the history entry fall inside one undo and event block,
        // which is closed at the end of this method.
        object.startUndoAndEventBlock("change metadata association");
        MetadataAssociation newAssociation;
        Set<MetadataAssociation> added = new LinkedHashSet<MetadataAssociation>();
        Set<MetadataAssociation> removed = new LinkedHashSet<MetadataAssociation>();
        Set<MetadataAssociation> changed = new LinkedHashSet<MetadataAssociation>();
        // Records which tables were requested, so the second loop dissociates only visible tables
        // that are absent from the list.
        Set<MetadataTableReference> seen = new LinkedHashSet<MetadataTableReference>();
        for (MetadataAssociation newAssoc : newAssociations) {
            seen.add(newAssoc.tableReference());
            newAssociation = bridge.associate(object, newAssoc);
            // The value returned by associate is treated as the previous association: null counts
            // as added, a different value as updated, and an equal value as no change.
            if (!newAssoc.equals(newAssociation)) {
                if (newAssociation == null) {
                    added.add(newAssoc);
                } else {
                    changed.add(newAssoc);
                }
            }
        }
        for (MetadataTableReference ref : tableReferences) {
            if (seen.contains(ref)) {
                continue;
            }
            // A non-null result is taken as the association that was removed; null means the table
            // had nothing to remove and nothing is recorded.
            newAssociation = bridge.dissociate(object, ref);
            if (newAssociation != null) {
                removed.add(newAssociation);
            }
        }
        HistoryEntry historyEntry = new HistoryEntry(
                "Changed metadata association",
                algorithm.getApplicationContext());
        historyEntry.addParameterEntry("Role", this.role);
        historyEntry.setComment(buildHistoryComment(added, removed, changed));
        object.addHistory(historyEntry);
        object.endUndoAndEventBlock();
    }

    /**
     * Sections are appended in the fixed order added, removed, updated, and only for non-empty
     * sets, so the result is an empty string when nothing changed.
     */
    private String buildHistoryComment(Set<MetadataAssociation> added,
                                       Set<MetadataAssociation> removed,
                                       Set<MetadataAssociation> changed) {
        StringBuilder comment = new StringBuilder();
        if (!added.isEmpty()) {
            comment.append("Added association with ");
            appendTableNames(added, comment);
        }
        if (!removed.isEmpty()) {
            comment.append("Removed association with ");
            appendTableNames(removed, comment);
        }
        if (!changed.isEmpty()) {
            comment.append("Updated association with ");
            appendTableNames(changed, comment);
        }
        return comment.toString();
    }

    /**
     * Resolves each table name through the bridge and joins the names with ", " in the set's
     * insertion order; for example, tables named X and Y give "X, Y".
     */
    private void appendTableNames(Set<MetadataAssociation> associations,
                                  StringBuilder comment) {
        boolean isFirst = true;
        for (MetadataAssociation association : associations) {
            if (isFirst) {
                isFirst = false;
            } else {
                comment.append(", ");
            }
            comment.append(bridge.tableObjectFrom(association.tableReference(), this.algorithm.getApplicationContext()).getName());
        }
    }
}
