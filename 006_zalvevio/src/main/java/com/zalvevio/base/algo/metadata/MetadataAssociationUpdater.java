/*
 * Replaces an object's metadata associations for a chosen set of tables and records the change in
 * the object's history. addAssociations first compares the requested associations with the
 * object's current ones for those tables and stops if they already match. Otherwise
 * updateAssociations applies them through MetadataBridge inside one undo and event block. It also
 * dissociates covered tables that get no new association and adds a history entry whose comment
 * lists the added, removed and updated associations by table name. Associations with tables
 * outside the given references are neither compared nor changed.
 */
package com.zalvevio.base.algo.metadata;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociations;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Tools for updating metadata associations.
 */
public class MetadataAssociationUpdater {

    /**
     * The fixed text of the history entry and the name of its role parameter.
     */
    public static final String HISTORY_DESCRIPTION = "Changed metadata association";
    public static final String HISTORY_ROLE_PARAMETER_NAME = "Role";

    /**
     * Adds associations with metadata table rows to an object.
     *
     * <p><b>Note:</b> If there are associations with metadata tables that are not covered by the
     * set of table references, they will <em>not</em> be affected.
     *
     * @param object             the object to associate with metadata rows
     * @param newAssociations    the associations to associate with {@code object}
     * @param role               the role of {@code newAssociations}.
     *                           This is used as a history parameter value.
     * @param tableReferences    the metadata tables references which associations may be removed
     * @param applicationContext the application context
     * @return {@code true} if changes were made, {@code false} otherwise
     */
    public static boolean addAssociations(ClcObject object,
                                          Collection<? extends MetadataAssociation> newAssociations,
                                          String role,
                                          Collection<? extends MetadataTableReference> tableReferences,
                                          ApplicationContext applicationContext) {
        MetadataBridge bridge = MetadataBridge.instance();
        MetadataAssociations currentAssociations = bridge.associationsFor(object);
        // Only current associations whose table is among the references take part in the
        // comparison; the others are ignored and stay untouched.
        Set<MetadataAssociation> currentRelevantAssociations = new HashSet<>();
        for (MetadataAssociation currentAssociation : currentAssociations.asList()) {
            if (tableReferences.contains(currentAssociation.tableReference())) {
                currentRelevantAssociations.add(currentAssociation);
            }
        }

        // Equal sizes plus containment mean the same associations under equals, so nothing is
        // written and no history is added. For example, with current {A on T1, B on T2},
        // references {T1} and new {A}, the relevant set is {A} and the result is false.
        if (newAssociations.size() == currentRelevantAssociations.size()
                && currentRelevantAssociations.containsAll(newAssociations)
                ) {
            return false;
        }

        updateAssociations(object, newAssociations, tableReferences, role, applicationContext);

        return true;
    }

    private static void updateAssociations(ClcObject object,
                                           Collection<? extends MetadataAssociation> newAssociations,
                                           Collection<? extends MetadataTableReference> tableReferences,
                                           String role,
                                           ApplicationContext applicationContext) {

        // Opened before any change and closed only after the history entry is added, so
        // associating, dissociating and the history entry form one block.
        object.startUndoAndEventBlock("change metadata association");

        // Linked sets keep the order in which changes happen, which is the order table names
        // appear in the comment.
        Set<MetadataAssociation>
                added = new LinkedHashSet<>(),
                removed = new LinkedHashSet<>(),
                updated = new LinkedHashSet<>();

        // Tables that receive a new association; the dissociation pass skips them.
        Set<MetadataTableReference> kept = new LinkedHashSet<>();

        /*
         * Associate / update associations
         */
        MetadataBridge bridge = MetadataBridge.instance();
        for (MetadataAssociation association : newAssociations) {
            kept.add(association.tableReference());

            // The returned association is compared with the new one: equal means no change is
            // recorded, null means a new association, and anything else means an update.
            MetadataAssociation replaced = bridge.associate(object, association);

            if (!association.equals(replaced)) {
                if (replaced == null) {
                    added.add(association);
                } else {
                    updated.add(association);
                }
            }
        }


        /*
         * dissociate if needed
         */
        for (MetadataTableReference tableRef : tableReferences) {
            // Only references with no new association are dissociated; a non-null return is the
            // association that was removed, and it goes into the comment.
            if (!kept.contains(tableRef)) {
                MetadataAssociation replaced = bridge.dissociate(object, tableRef);
                if (replaced != null) {
                    removed.add(replaced);
                }
            }
        }


        HistoryEntry entry = new HistoryEntry(HISTORY_DESCRIPTION, applicationContext);
        entry.addParameterEntry(HISTORY_ROLE_PARAMETER_NAME, role);
        // The comment is empty when every associate call returned an equal association and nothing
        // was dissociated.
        entry.setComment(asComment(added, removed, updated, applicationContext));
        object.addHistory(entry);

        object.endUndoAndEventBlock();
    }

    /**
     * Sections appear in the order added, removed, updated and are appended back to back with no
     * separator between them.
     */
    private static String asComment(Set<MetadataAssociation> added, Set<MetadataAssociation> removed, Set<MetadataAssociation> updated, ApplicationContext applicationContext) {
        StringBuilder sb = new StringBuilder();
        if (!added.isEmpty()) {
            sb.append("Added association with ");
            append(added, sb, applicationContext);
        }
        if (!removed.isEmpty()) {
            sb.append("Removed association with ");
            append(removed, sb, applicationContext);
        }
        if (!updated.isEmpty()) {
            sb.append("Updated association with ");
            append(updated, sb, applicationContext);
        }

        return sb.toString();
    }

    private static void append(Set<MetadataAssociation> associations, StringBuilder sb, ApplicationContext applicationContext) {
        // Separates table names with commas in set order, so tables X then Y give "X, Y"; each
        // name is resolved through the bridge from the association's table reference.
        boolean first = true;
        for (MetadataAssociation association : associations) {
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }
            MetadataBridge bridge = MetadataBridge.instance();
            MetadataTableObject tableObject = bridge.tableObjectFrom(association.tableReference(), applicationContext);
            sb.append(tableObject.getName());
        }
    }
}
