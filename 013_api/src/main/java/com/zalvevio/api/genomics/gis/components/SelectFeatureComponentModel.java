/*
 * Holds the state behind the feature selector: whether to create feature tracks, the current
 * sequences, and the chosen feature types. The chosen types are kept limited to those that the
 * sequences actually contain. Each setter fires a change event only when the value differs. Two
 * reused event objects tell listeners which property changed, checked by identity through
 * isCreateTracksChange and isFeatureTypesChange. Action listeners are notified separately, through
 * fireActionEvent, by the component in the same package.
 */
package com.zalvevio.api.genomics.gis.components;

import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionListener;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class SelectFeatureComponentModel {

    /**
     * These are fixed, distinct instances that are reused on every fire, so listeners can compare
     * them by reference.
     */
    private final ChangeEvent createChangeEvent = new ChangeEvent(this);
    private final ChangeEvent typesChangeEvent = new ChangeEvent(this);
    /**
     * Firing iterates over a snapshot of the list, so a listener may add or remove listeners
     * during a fire without a ConcurrentModificationException.
     */
    private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<ChangeListener>();
    private final List<ActionListener> actionListeners = new CopyOnWriteArrayList<ActionListener>();
    private final WorkbenchManager manager;
    private final Set<Sequence> sequences = new LinkedHashSet<Sequence>();
    private final Set<String> featureTypes = new LinkedHashSet<String>();
    private boolean createFeatureTracks;

    public SelectFeatureComponentModel(WorkbenchManager manager) {
        this.manager = manager;
    }

    public void setCreateFeatureTracks(boolean create) {
        if(createFeatureTracks != create) {
            createFeatureTracks = create;
            fireChangeEvent(createChangeEvent);
        }
    }

    public boolean isCreateFeatureTracks() {
        return createFeatureTracks;
    }

    public Set<String> getAvailableFeatureTypes() {
        // Collects feature types over every stored sequence. It is recomputed on each call, not
        // cached.
        return SequenceTools.getFeatureTypes(SequenceType.ALL, new Object[]{sequences});
    }

    public void setSequences(Set<Sequence> sequences) {
        // Set equality compares contents, so the same sequences given in a different order count
        // as equal and fire nothing.
        if (!sequences.equals(this.sequences)) {
            this.sequences.clear();
            this.sequences.addAll(sequences);
            // Drops selections the new sequences lack. For example, selected {gene, CDS} with new
            // sequences holding only gene leaves {gene}.
            featureTypes.retainAll(getAvailableFeatureTypes());
            fireChangeEvent(typesChangeEvent);
        }
    }

    public void setFeatureTypes(Set<String> types) {
        // The comparison happens before pruning. For example, current {gene} and input {gene,
        // exon}, with exon unavailable, still rebuild the set to {gene} and fire an event.
        if (!featureTypes.equals(types)) {
            featureTypes.clear();
            featureTypes.addAll(types);
            featureTypes.retainAll(getAvailableFeatureTypes());
            fireChangeEvent(typesChangeEvent);
        }
    }

    public Set<String> getFeatureTypes() {
        // Returns the backing set itself, not a copy.
        return featureTypes;
    }

    public WorkbenchManager getManager() {
        return manager;
    }

    public void addChangeListener(ChangeListener listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        changeListeners.remove(listener);
    }

    private void fireChangeEvent(ChangeEvent changeEvent) {
        for (ChangeListener listener : changeListeners) {
            listener.stateChanged(changeEvent);
        }
    }

    public boolean isCreateTracksChange(ChangeEvent event) {
        return event == createChangeEvent;
    }

    public boolean isFeatureTypesChange(ChangeEvent event) {
        return (event == typesChangeEvent);
    }

    public void addActionListener(ActionListener listener) {
        actionListeners.add(listener);
    }

    public final void removeActionListener(ActionListener listener) {
        actionListeners.remove(listener);
    }

    final void fireActionEvent() {
        for (ActionListener listener : actionListeners) {
            // Listeners receive a null event, so they must not read it.
            listener.actionPerformed(null);
        }
    }
}
