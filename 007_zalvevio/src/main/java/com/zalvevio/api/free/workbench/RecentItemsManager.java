/*
 * Keeps a list of at most 50 persistence structures, newest first, holding each id at most once,
 * and tells registered listeners when it changes. insertStructure maps a ClcObject to the
 * structure that holds it and moves that structure to the front. The first time it sees a
 * persistence model id, it also attaches a listener to that model's recycle bin. Structures
 * inserted into a recycle bin are later taken off the list through removeStructure on the Swing
 * event thread. Each change hands every listener a fresh copy of the list, and
 * DetailedRecentItemsListener instances also get the structure that changed.
 */
package com.zalvevio.api.free.workbench;

import com.zalvevio.api.base.persistence.model.PersistenceListener;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.project.FolderObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Keep track of recently changed (inserted or removed) persistent structures.
 */
public final class RecentItemsManager {

  private LinkedList<PersistenceStructure> items = new LinkedList<PersistenceStructure>();
  private static final int MAXSIZE = 50;
  private List<RecentItemsListener> observers = new ArrayList<RecentItemsListener>();
  /**
   * Ids of persistence models whose recycle bin already has recycleListener, so the listener is
   * attached only once per model id.
   */
  private List<String> checkedPersistenceModels = new ArrayList<String>(10);
  
  private PersistenceListener recycleListener = new PersistenceListener() {
    
    @Override
    public void structuresRemoved(PersistenceStructure[] structures) {
      // don't care
    }
    
    @Override
    public void structuresInserted(final PersistenceStructure[] insertedStructures, PersistenceStructure parent) {
       // invokeLater defers the removal, so the list and its listeners are updated on the Swing
       // event thread after the recycle bin event returns.
       SwingUtilities.invokeLater(new Runnable() {
        
        @Override  
        public void run() {
          for(int i = 0; i < insertedStructures.length; i++) {
            PersistenceStructure pos = insertedStructures[i];
            removeStructure(pos);
          }
        }
      });
    }
    
    @Override
    public void metaDataChanged() {
      // don't care
    }
    
    @Override
    public void dirtyChanged(boolean dirty) {
      // don't care
    }
    
    @Override
    public void contentChanged() {
      // don't care
    }
  };
  
  /**
   * Defaults to ItemUser.OTHER in {@link #insertStructure(PersistenceStructure, ItemUser)}
   * 
   * @param pos
   */
  public void insertStructure(PersistenceStructure pos) {
    insertStructure(pos, ItemUser.OTHER);
  }
  
  
  public void insertStructure(PersistenceStructure pos, ItemUser itemUser) {
    // A null structure is ignored, and so is one without a parent.
    if(pos ==null || pos.getParent() == null) return;
    if (pos instanceof ClcObject) {
      // A folder is recorded as its persistence container. Any other ClcObject is skipped if it
      // sits in a container object; otherwise its object holder is recorded.
      if (pos instanceof FolderObject) {
        FolderObject fo = (FolderObject) pos;
        pos = fo.getPersistenceContainer();
      } else {
        ClcObject co = (ClcObject) pos; 
        if (co.getContainerObject() != null) return;
        pos = co.getObjectHolder();
      }
    }
    // Removing the id first moves an existing entry to the front instead of adding a second copy.
    // With 50 entries, inserting a new id makes 51, and the oldest entry is dropped.
    removeId(pos.getId());
    items.addFirst(pos);
    if (items.size() > MAXSIZE) {
      items.removeLast();
    }
    PersistenceModel persistenceModel = pos.getPersistenceModel();
    // With no persistence model, the structure stays in the list, but no recycle bin listener is
    // added and no listener is notified.
    if (persistenceModel != null) {
      String id = persistenceModel.getId();
      if (!checkedPersistenceModels.contains(id)) {
        checkedPersistenceModels.add(id);
        pos.getPersistenceModel().getRecycleBin().addListener(recycleListener);
      }
      
      notifyListenersItemInserted(pos, itemUser);
    }
  }
  
  public void removeStructure(PersistenceStructure pos) {
    // Listeners are notified even when the id was not in the list.
    removeId(pos.getId());
    notifyListenersItemRemoved(pos);

  }
  
  private void removeId(String id) {
    Iterator<PersistenceStructure> it = items.iterator();
    boolean found = false;
    // The loop stops at the first match; insertStructure keeps each id at most once, so there is
    // at most one.
    while (it.hasNext() && !found) {
      PersistenceStructure ps = it.next();
      if (ps.getId().equals(id)) {
        found = true;
        it.remove();
      }
    }
  }
  
  public List<PersistenceStructure> getRecentItems() {
    // Returns a copy, so callers cannot change the internal list.
    return new ArrayList<PersistenceStructure>(items);
  }
  
  public void addListener(RecentItemsListener l) {
    observers.add(l);
  }
  
  public void removeListener(RecentItemsListener l) {
    observers.remove(l);
  }
  
  private void notifyListenersItemRemoved(PersistenceStructure persistenceStructure) {
    // Each listener gets its own copy through itemsChanged, before any detailed callback.
    for (RecentItemsListener recentItemsListener : observers) {
      recentItemsListener.itemsChanged(getRecentItems());
      if (recentItemsListener instanceof DetailedRecentItemsListener) {
        ((DetailedRecentItemsListener)recentItemsListener).itemRemoved(persistenceStructure);
      }
    }
  }
  
  private void notifyListenersItemInserted(PersistenceStructure persistenceStructure, ItemUser itemUser) {
    for (RecentItemsListener recentItemsListener : observers) {
      recentItemsListener.itemsChanged(getRecentItems());
      if (recentItemsListener instanceof DetailedRecentItemsListener) {
        ((DetailedRecentItemsListener)recentItemsListener).itemInsterted(persistenceStructure, itemUser);
      }
    }
  }
  
  /**
   * The kind of caller that inserted a structure; only a DetailedRecentItemsListener receives it.
   */
  public enum ItemUser {
    ACTION, EDITOR, OTHER;
  }
  
  public interface RecentItemsListener {
    void itemsChanged(List<PersistenceStructure> recentItems);
  }
  
  public interface DetailedRecentItemsListener extends RecentItemsListener {
    void itemRemoved(PersistenceStructure persistenceStructure);
    void itemInsterted(PersistenceStructure persistenceStructure, ItemUser itemUser);
  }

}
