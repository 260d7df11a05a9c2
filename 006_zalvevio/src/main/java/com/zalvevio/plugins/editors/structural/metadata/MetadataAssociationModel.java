/*
 * Holds the state of one metadata association of a data object, resolving the association's row
 * reference to a metadata table through the metadata query service. Status moves to REFRESHING
 * while a lookup runs and to FAILED or SUCCEEDED when it ends, and each change is pushed to change
 * listeners so a view can redraw. Asynchronous refreshes run resolve in a SwingWorker and apply
 * the result in done, while the Refresh action first waits 500 ms. Delete and role changes are
 * forwarded to the parent model. Column and value accessors require SUCCEEDED and throw
 * IllegalStateException otherwise.
 */
package com.zalvevio.plugins.editors.structural.metadata;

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
import java.awt.event.ActionListener;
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

final class MetadataAssociationModel {

  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, MetadataAssociationModel.class);

  /**
   * FAILED covers both a null table from resolve and an exception; SUCCEEDED always comes with a
   * non-null table.
   */
  enum Status {

    REFRESHING, FAILED, SUCCEEDED

  }

  private final MetadataAssociationsModel parent;
  private final MetadataAssociation association;
  private final List<ChangeListener> listeners;
  private final ChangeEvent changeEvent;
  private final ClcAction refreshAction;
  private final ClcAction deleteAction;
  /**
   * Null until the first refresh; newInstance sets it before returning.
   */
  private Status status;
  /**
   * Non-null whenever status is SUCCEEDED; only read by accessors guarded by checkStatus or by
   * source.
   */
  private MetadataTable metadata;


  /**
   * The first refresh starts before any listener can be added, so callers must read status
   * directly rather than wait for the REFRESHING event.
   */
  static MetadataAssociationModel newInstance(MetadataAssociationsModel parent, MetadataAssociation association) {
    MetadataAssociationModel model = new MetadataAssociationModel(parent, association);
    model.refreshImmediately();
    return model;
  }


  private MetadataAssociationModel(MetadataAssociationsModel parent, MetadataAssociation association) {
    this.parent = parent;
    this.association = association;
    // Copy-on-write lets listeners be added while fireChangeListeners is iterating.
    listeners = new CopyOnWriteArrayList<>();
    changeEvent = new ChangeEvent(this);
    refreshAction = new DefaultClcAction() {

      private static final long serialVersionUID = 1L;

      @Override
      public String getName() {
        return "Refresh";
      }


      @Override
      public String getClassKey() {
        return "metadata association refresh";
      }


      @Override
      protected void execute(ActionEvent e) throws Exception {
        // Goes through the delayed path, so a button press shows Pending for at least 500 ms
        // before resolving.
        refreshDelayed();
      }

    };
    deleteAction = new DefaultClcAction() {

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
        delete();
      }

    };

  }


  private void refreshImmediately() {
    // A refresh requested while one is pending is dropped; status leaves REFRESHING only in
    // RefreshWorker.done.
    if (status == Status.REFRESHING) {
      return;
    }
    status = Status.REFRESHING;
    // Kept disabled until done re-enables it, so the button cannot queue overlapping refreshes.
    refreshAction.setEnabled(false);
    fireChangeListeners();
    new RefreshWorker().execute();
  }


  private void refreshDelayed() {
    if (status == Status.REFRESHING) {
      return;
    }
    status = Status.REFRESHING;
    refreshAction.setEnabled(false);
    fireChangeListeners();
    // The Swing timer fires on the event thread after 500 ms, and only once because repeats are
    // turned off below.
    Timer timer = new Timer(500, new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        new RefreshWorker().execute();
      }

    });
    timer.setRepeats(false);
    timer.start();
  }


  /**
   * Resolves on the calling thread without touching the refresh action or firing listeners. Any
   * Throwable yields FAILED, but then the previous table is left in place.
   */
  public void refreshSynchronously() {
    try {
      metadata = resolve();
      status = metadata == null ? Status.FAILED : Status.SUCCEEDED;
    } catch (Throwable e) {
      status = Status.FAILED;
    }
  }


  private void delete() {
    parent.delete(association);
  }


  Status status() {
    return status;
  }


  MetadataAssociation association() {
    return association;
  }


  /**
   * Falls back to the reference text while refreshing or after a failure, when no table name is
   * known.
   */
  String source() {
    if (status == Status.SUCCEEDED) {
      return metadata.name();
    } else {
      return association.tableReference().asString();
    }
  }


  String dataObjectTypeName() {
    String typeName = parent.dataObject().getTypeName();
    // A null type name or the generic "CLC Object" is shown as "data element".
    if (typeName == null || "CLC Object".equals(typeName)) {
      return "data element";
    }
    return typeName;
  }


  MetadataColumn<?> keyColumn() {
    checkStatus(Status.SUCCEEDED);
    return metadata.keyColumn();
  }


  /**
   * Without a key column the table's own column list is returned; otherwise a copy minus the key
   * column.
   */
  List<MetadataColumn<?>> otherColumns() {
    checkStatus(Status.SUCCEEDED);
    MetadataColumn<?> keyColumn = metadata.keyColumn();
    if (keyColumn == null) {
      return metadata.columns();
    }
    List<MetadataColumn<?>> columns = new ArrayList<>(metadata.columns());
    columns.remove(keyColumn); //The key column is shown separately
    return columns;
  }


  private void checkStatus(Status expected) {
    if (status != expected) {
      throw new IllegalStateException("Expected status " + expected + ", but was " + status);
    }
  }


  String metadataValue(MetadataColumn<?> column) {
    checkStatus(Status.SUCCEEDED);
    // Only the first row of the resolved table is read; a null cell comes back as null.
    return metadata.rows().get(0).stringAt(column);
  }


  ClcAction refreshAction() {
    return refreshAction;
  }


  ClcAction deleteAction() {
    return deleteAction;
  }


  /**
   * Builds a new action on each call; the renamer maps the current role name to the new one.
   */
  ClcAction editAction(Function<String, String> roleRenamer) {
    return new ChangeRoleAction(roleRenamer);
  }


  void addChangeListener(ChangeListener changeListener) {
    listeners.add(changeListener);
  }


  /**
   * Listeners run on the calling thread: the caller of a refresh method, or the event thread from
   * done.
   */
  private void fireChangeListeners() {
    for (ChangeListener listener : listeners) {
      listener.stateChanged(changeEvent);
    }
  }


  /**
   * 
   * @return the table which this connects to, or {@code null}
   */
  public MetadataTable resolve() {
    return MetadataServiceProvider.instance().queryService(parent.context()).resolve(association.rowReference());
  }

  private class RefreshWorker extends SwingWorker<MetadataTable, Object> {

    @Override
    protected MetadataTable doInBackground() throws Exception {
      // Runs off the event thread, so the query service call does not block the UI.
      return resolve();
    }


    @Override
    protected void done() {
      // done runs on the event thread; get rethrows a failure from doInBackground wrapped in
      // ExecutionException.
      try {
        metadata = get();
        status = metadata == null ? Status.FAILED : Status.SUCCEEDED;
      } catch (ExecutionException | InterruptedException e) {
        metadata = null;
        LOGGER.info("Failed to access metadata", e);
        status = Status.FAILED;
      } finally {
        // Runs on success and failure alike, so the action is always re-enabled and listeners
        // always see the final status.
        refreshAction.setEnabled(true);
        fireChangeListeners();
      }
    }

  }

  private final class ChangeRoleAction extends DefaultClcAction {

    private static final long serialVersionUID = 1L;
    private final Function<String, String> renamer;


    public ChangeRoleAction(Function<String, String> renamer) {
      this.renamer = renamer;
    }


    @Override
    public String getName() {
      return "Edit";
    }


    @Override
    public String getClassKey() {
      return "metadata association edit";
    }


    protected void execute(ActionEvent e) throws Exception {
      String oldRole = association.role().asString();
      String newRole = renamer.apply(oldRole);
      // A null or empty answer, such as from a cancelled dialog, leaves the role unchanged.
      if (!Null.isEmpty(newRole)) {
        parent.changeRole(association, MetadataRole.valueOf(newRole));
      }
    }

  }

}
