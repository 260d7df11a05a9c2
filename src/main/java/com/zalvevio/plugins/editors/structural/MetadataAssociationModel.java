package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRole;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataServiceProvider;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;

/**
 * State of one metadata association of a {@link MetadataAssociationsModel}: the resolved table and
 * a refresh state. A new model starts with a refresh under way, so its state is REFRESHING right
 * after create.
 */
final class MetadataAssociationModel {

    private static final Logger LOG = ClcLogger.getLogger(ClcLogger.UserInterface, MetadataAssociationModel.class);

    enum State {
        REFRESHING,
        FAILED,
        SUCCEEDED
    }

    private final MetadataAssociationsModel parent;
    private final MetadataAssociation association;
    private final List<ChangeListener> changeListeners;
    private final ChangeEvent changeEvent;
    private final ClcAction refreshAction;
    private final ClcAction dissociateAction;
    private State state;
    private MetadataTable metadata;

    static MetadataAssociationModel create(MetadataAssociationsModel parent, MetadataAssociation association) {
        MetadataAssociationModel model = new MetadataAssociationModel(parent, association);
        model.refreshNow();
        return model;
    }

    private MetadataAssociationModel(MetadataAssociationsModel parent, MetadataAssociation association) {
        this.parent = parent;
        this.association = association;
        this.changeListeners = new CopyOnWriteArrayList<>();
        this.changeEvent = new ChangeEvent(this);
        this.refreshAction = new RefreshAction(this);
        this.dissociateAction = new DefaultClcAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public String getName() {
                return "Delete";
            }

            @Override
            public String getClassKey() {
                return "metadata association delete";
            }

            @Override
            protected void execute(ActionEvent e) throws Exception {
                MetadataAssociationModel.this.parent.dissociate2(MetadataAssociationModel.this.association);
            }
        };
    }

    /**
     * Starts a refresh at once; a refresh already under way is not started twice.
     */
    private void refreshNow() {
        if (state == State.REFRESHING) {
            return;
        }
        beginRefresh();
        new RefreshWorker().execute();
    }

    /**
     * Starts a refresh 500 ms from now; requests while one is under way are ignored.
     */
    void refresh() {
        if (state == State.REFRESHING) {
            return;
        }
        beginRefresh();
        Timer timer = new Timer(500, new RefreshClickListener(this));
        timer.setRepeats(false);
        timer.start();
    }

    private void beginRefresh() {
        state = State.REFRESHING;
        refreshAction.setEnabled(false);
        fireStateChanged();
    }

    State getState() {
        return state;
    }

    MetadataAssociation getAssociation() {
        return association;
    }

    /**
     * The table name once resolved; otherwise the table reference, so a pending or failed
     * association still has a label.
     */
    String getSourceName() {
        if (state == State.SUCCEEDED) {
            return metadata.name();
        }
        return association.tableReference().asString();
    }

    String getObjectTypeName() {
        String typeName = parent.getObject().getTypeName();
        if (typeName == null || "CLC Object".equals(typeName)) {
            return "data element";
        }
        return typeName;
    }

    /**
     * The key column of the resolved table, or null. Valid only after a successful refresh.
     */
    MetadataColumn<?> getSelectedColumn() {
        checkState(State.SUCCEEDED);
        return metadata.keyColumn();
    }

    /**
     * The columns of the resolved table other than the key column. Valid only after a successful
     * refresh.
     */
    List<MetadataColumn<?>> getSelectedColumns() {
        checkState(State.SUCCEEDED);
        MetadataColumn<?> keyColumn = metadata.keyColumn();
        if (keyColumn == null) {
            return metadata.columns();
        }
        List<MetadataColumn<?>> columns = new ArrayList<>(metadata.columns());
        columns.remove(keyColumn);
        return columns;
    }

    /**
     * The value of the column in the associated row. Valid only after a successful refresh.
     */
    String getValue(MetadataColumn<?> column) {
        checkState(State.SUCCEEDED);
        return metadata.rows().get(0).stringAt(column);
    }

    private void checkState(State expected) {
        if (state != expected) {
            throw new IllegalStateException("Expected state " + expected + ", but was " + state);
        }
    }

    ClcAction getRefreshAction() {
        return refreshAction;
    }

    ClcAction getDissociateAction() {
        return dissociateAction;
    }

    /**
     * @param roleRenamer asked for the new role, given the current one; an empty answer leaves the
     *          role as it is.
     */
    ClcAction createEditRoleAction(final Function<String, String> roleRenamer) {
        return new DefaultClcAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public String getName() {
                return "Edit";
            }

            @Override
            public String getClassKey() {
                return "metadata association edit";
            }

            @Override
            protected void execute(ActionEvent e) throws Exception {
                String newRole = roleRenamer.apply(association.role().asString());
                if (!Null.isEmpty(newRole)) {
                    parent.changeRole(association, MetadataRole.valueOf(newRole));
                }
            }
        };
    }

    void addChangeListener(ChangeListener changeListener) {
        changeListeners.add(changeListener);
    }

    private void fireStateChanged() {
        for (ChangeListener listener : changeListeners) {
            listener.stateChanged(changeEvent);
        }
    }

    /**
     * Resolves the associated row in the background; on the event thread it sets the state,
     * enables the refresh action again and notifies the listeners.
     */
    class RefreshWorker extends SwingWorker<MetadataTable, Object> {

        @Override
        protected MetadataTable doInBackground() throws Exception {
            return MetadataServiceProvider.instance().queryService(parent.getContext()).resolve(association.rowReference());
        }

        @Override
        protected void done() {
            try {
                metadata = get();
                state = metadata == null ? State.FAILED : State.SUCCEEDED;
            } catch (ExecutionException | InterruptedException e) {
                metadata = null;
                LOG.info("Failed to access metadata", e);
                state = State.FAILED;
            } finally {
                refreshAction.setEnabled(true);
                fireStateChanged();
            }
        }
    }
}
