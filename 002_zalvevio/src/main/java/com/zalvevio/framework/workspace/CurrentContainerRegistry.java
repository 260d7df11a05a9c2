/*
 * Tracks which CurrentObjectsContainer is current, deselecting the previous one and selecting the
 * new one on each change. Listeners are held in a CopyOnWriteArrayList, so a listener may add or
 * remove listeners while being notified without breaking the loop.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.free.framework.currentobject.CurrentContainerListener;
import com.zalvevio.api.free.framework.currentobject.CurrentContainerManager;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class CurrentContainerRegistry implements CurrentContainerManager
{
   private CurrentObjectsContainer currentContainer = null;

   private final List<CurrentContainerListener> listeners = new CopyOnWriteArrayList<CurrentContainerListener>();

   private void notifyListeners(CurrentObjectsContainer oldContainer)
   {
      for (CurrentContainerListener l : listeners)
      {
         l.currentContainerChanged(oldContainer, currentContainer);
      }
   }

   public void addContainerListner(CurrentContainerListener listener)
   {
      listeners.add(listener);
   }

   public void removeContainerListener(CurrentContainerListener listener)
   {
      listeners.remove(listener);
   }

   /**
    * Listeners are notified even when the same container is passed again; in that case they
    * receive it as both the old and the new value.
    */
   public void setCurrentContainer(CurrentObjectsContainer container)
   {
      final CurrentObjectsContainer oldContainer = currentContainer;
      if (container != currentContainer)
      {
         // A container that is already cleaned up is not deselected; a null current container is
         // skipped.
         if (currentContainer != null && !currentContainer.isCleanedUp())
         {
            currentContainer.setSelected(false);
         }
         currentContainer = container;
         applySelection();
      }
      notifyListeners(oldContainer);
   }

   /**
    * Passing null clears the current container, and then nothing is selected.
    */
   private void applySelection()
   {
      if (currentContainer != null)
         currentContainer.setSelected(true);
   }

   public CurrentObjectsContainer getCurrentContainer()
   {
      return currentContainer;
   }
}
