/*
 * Keeps the metadata associations of one object in step with that object, together with a
 * per-association model for each association. create builds the instance, then init registers an
 * AssociationChangeListener and loads once. Reloads go through refresh, which loads at once, or
 * scheduleRefresh, which loads after a 500 ms one-shot Swing timer through RefreshTimerListener.
 * Both guard with the refreshing flag and empty the lists first. The edits (dissociate2 and
 * changeRole) update the local lists, write through MetadataBridge in an undo-and-event block with
 * updating set, and then notify the ChangeListeners.
 */
package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRole;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;

/**
 * Model of the metadata associations of a CLC object.
 */
final class MetadataAssociationsModel implements Cleanupable {

    private static final Logger LOG = ClcLogger.getLogger(ClcLogger.UserInterface, MetadataAssociationsModel.class);
    private final ClcObject clcObject;
    private final ApplicationContext applicationContext;
    private final List<ChangeListener> changeListeners;
    private final ChangeEvent changeEvent;
    private ObjectListener objectListener;
    /**
     * True only while dissociate2 or changeRole is writing through the bridge. It is
     * package-visible so that AssociationChangeListener can skip the events those writes cause.
     */
    boolean updating;
    private final ClcAction refreshAction;
    private final Map<MetadataAssociation, MetadataAssociationModel> associationModels;
    /**
     * Associations in the order the bridge returned them; getAssociationModels and changeRole go
     * through this list, not through the map's key order.
     */
    private final List<MetadataAssociation> associations;
    /**
     * Set by refresh or scheduleRefresh and cleared in loadAssociations. A reload requested while
     * one is pending is dropped, not queued.
     */
    private AtomicBoolean refreshing;
    /**
     * Null only before the first refresh in init. After that it is REFRESHING while a scheduled
     * load waits on its timer, and otherwise it holds the outcome of the last load.
     */
    private RefreshState state;

    enum RefreshState {
        REFRESHING,
        REFRESH_SUCCEEDED,
        REFRESH_FAILED
    }

    /**
     * Creates a new
     * {@link com.zalvevio.plugins.editors.structural.MetadataAssociationsModel} for a CLC object.
     *
     * @param clcObject the object for which the associations are obtained.
     * @param applicationContext the relevant application context.
     *
     * @return a
     * {@link com.zalvevio.plugins.editors.structural.MetadataAssociationsModel} for the
     * specified object.
     */
    static MetadataAssociationsModel create(ClcObject clcObject, ApplicationContext applicationContext) {
        MetadataAssociationsModel model = new MetadataAssociationsModel(clcObject, applicationContext);
        // init registers the object listener and performs the first load, so callers must go
        // through create to get a populated model.
        model.init();
        return model;
    }

    private MetadataAssociationsModel(ClcObject clcObject, ApplicationContext applicationContext) {
        this.clcObject = clcObject;
        this.applicationContext = applicationContext;
        this.refreshing = new AtomicBoolean(false);
        this.changeListeners = new CopyOnWriteArrayList<>();
        this.changeEvent = new ChangeEvent(this);
        this.associationModels = new LinkedHashMap<>();
        this.associations = new ArrayList<>();
        // This action schedules a delayed reload. It is disabled in resetForRefresh and re-enabled
        // when loadAssociations finishes.
        this.refreshAction = new DefaultClcAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public String getClassKey() {
                return "metadata associations refresh";
            }

            @Override
            public String getName() {
                return "Refresh";
            }

            @Override
            protected void execute(ActionEvent e) throws Exception {
                scheduleRefresh();
            }

        };
    }

    private void init() {
        objectListener = new AssociationChangeListener(this);
        clcObject.addListener(objectListener);
        // The first load here is synchronous. No ChangeListener can be registered yet, so its
        // fireStateChanged reaches nobody.
        refresh();
    }

    ApplicationContext getContext() {
        return applicationContext;
    }

    ClcObject getObject() {
        return clcObject;
    }

    RefreshState getState() {
        return state;
    }

    /**
     * Returns a new list in association order on each call, so changing it does not alter the
     * model.
     */
    List<MetadataAssociationModel> getAssociationModels() {
        List<MetadataAssociationModel> models = new ArrayList<>();
        for (MetadataAssociation association : associations) {
            models.add(associationModels.get(association));
        }
        return models;
    }

    ClcAction getRefreshAction() {
        return refreshAction;
    }

    /**
     * Drops the association locally first, then asks the bridge to remove its table reference. A
     * history entry, holding the role and the referred table when one resolves, is added only when
     * dissociate returns non-null. Listeners are notified in finally even if the bridge call
     * throws.
     */
    void dissociate2(MetadataAssociation association) {
        associationModels.remove(association);
        associations.remove(association);
        updating = true;
        clcObject.startUndoAndEventBlock("Dissociate metadata");
        try {
            if (MetadataBridge.instance().dissociate(clcObject, association.tableReference()) != null) {
                HistoryEntry he = new HistoryEntry("Dissociated metadata", applicationContext);

                he.addParameterEntry("Role", association.role().asString());
                final PersistenceStructure pStruct = MetadataBridge.instance().persistenceStructureFrom(association.tableReference(), applicationContext);
                if (pStruct != null) {
                    he.addReferredObject(pStruct.getId(), pStruct.getName());
                }
                clcObject.addHistory(he);
            }

        } finally {
            clcObject.endUndoAndEventBlock();
            updating = false;
            fireStateChanged();
        }
    }

    /**
     * Replaces an association with one for the same row under a new role, keeping its list
     * position. An unknown association throws IllegalArgumentException. An unchanged role returns
     * before any edit, history entry or event.
     */
    void changeRole(MetadataAssociation association, MetadataRole role) {
        int associationIndex = associations.indexOf(association);
        if (associationIndex < 0) {
            throw new IllegalArgumentException("Unknown association " + association);
        }
        MetadataAssociation newAssociaton = MetadataAssociation.newInstance(association.rowReference(), role);
        if (newAssociaton.equals(association)) {
            return;
        }
        // The list slot and the map entry are replaced before the bridge call, so listeners fired
        // in finally see the new association.
        associations.set(associationIndex, newAssociaton);
        associationModels.remove(association);
        associationModels.put(newAssociaton, MetadataAssociationModel.create(this, newAssociaton));

        updating = true;
        clcObject.startUndoAndEventBlock("Edit metadata association role");
        try {
            MetadataBridge.instance().associate(clcObject, newAssociaton);
            HistoryEntry historyEntry = new HistoryEntry("Changed role of metadata association", applicationContext);
            historyEntry.addParameterEntry("Old role", association.role().asString());
            historyEntry.addParameterEntry("New role", role.asString());
            clcObject.addHistory(historyEntry);
        } finally {
            clcObject.endUndoAndEventBlock();
            updating = false;
            fireStateChanged();
        }
    }

    void addChangeListener(ChangeListener changeListener) {
        this.changeListeners.add(changeListener);
    }

    /**
     * Because listeners are held in a CopyOnWriteArrayList, adding one during this loop does not
     * throw. The same ChangeEvent instance is reused for every notification.
     */
    final void fireStateChanged() {
        for (ChangeListener listener : changeListeners) {
            listener.stateChanged(changeEvent);
        }
    }

    @Override
    public void cleanup() {
        if (objectListener != null) {
            clcObject.removeListener(objectListener);
        }
    }

    /**
     * Empties the lists and fires at once so that views show the pending state, then loads on the
     * Swing event thread once 500 ms have passed. It returns without effect while refreshing is
     * set.
     */
    private void scheduleRefresh() {
        if (refreshing.getAndSet(true)) {
            return;
        }
        resetForRefresh();
        fireStateChanged();
        Timer timer = new Timer(500, new RefreshTimerListener(this));
        timer.setRepeats(false);
        timer.start();
    }

    /**
     * Synchronous reload. It returns at once if refreshing is set, for instance while a scheduled
     * load is still waiting on its timer.
     */
    final void refresh() {
        if (refreshing.getAndSet(true)) {
            return;
        }
        resetForRefresh();
        loadAssociations();
        fireStateChanged();
    }

    private void resetForRefresh() {
        state = RefreshState.REFRESHING;
        refreshAction.setEnabled(false);
        associationModels.clear();
        associations.clear();
    }

    /**
     * Fills the emptied lists from the bridge and creates one model per association. A
     * MetadataException is logged and sets REFRESH_FAILED. The method fires no event itself:
     * refresh and RefreshTimerListener do that.
     */
    final void loadAssociations() {
        try {
            associations.addAll(MetadataBridge.instance().associationsFor(clcObject).asList());
            for (MetadataAssociation association : associations) {
                associationModels.put(association, MetadataAssociationModel.create(this, association));
            }
            state = RefreshState.REFRESH_SUCCEEDED;
        } catch (MetadataException ex) {
            LOG.error("Failed to access metadata associations", ex);
            state = RefreshState.REFRESH_FAILED;
        } finally {
            // The finally block clears the guard and re-enables the action after failure too, so
            // later reloads are not blocked.
            refreshing.set(false);
            refreshAction.setEnabled(true);
        }
    }

}
