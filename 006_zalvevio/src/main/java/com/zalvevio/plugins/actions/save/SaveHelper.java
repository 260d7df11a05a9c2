/*
 * Saves the dirty top-most containers of the current objects, holding a reader lock on each while
 * it is saved. save gathers the containers through getTopMostContainerObjectsToSave and asks for
 * reader locks on them. It then saves only the objects that were locked, all under one busy
 * window, and warns afterwards about the rest. Objects without a parent go through
 * SaveAsPanel.doSave with a handler whose callbacks release the lock; all others are saved
 * directly inside the loop. A counter shared by every path closes the busy window once the last
 * object is done.
 */
package com.zalvevio.plugins.actions.save;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectTools;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.navigation.CanSaveObject;
import com.zalvevio.api.free.gui.SaveAsPanel;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;

import org.slf4j.Logger;

public class SaveHelper
{
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, SaveHelper.class);


    private final WorkbenchManager manager;


    public SaveHelper(WorkbenchManager manager)
    {
        this.manager = manager;
    }


    public boolean save(CurrentObjectsContainer currentContainer)
    {
        // The set holds each container once, so several selected objects in the same container
        // lead to a single save.
        Set<ClcObject> toBeSaved = getTopMostContainerObjectsToSave(currentContainer.getCurrentObjects());

        final JFrame frame = manager.getCurrentMainFrame();

        final PermissionToolsBasic.ReaderLock readerLock = PermissionToolsBasic.getReaderLock(toBeSaved, "Object is being saved", this);

        List<ClcObject> notLocked = readerLock.getNotLocked();

        // Only locked objects stay in the save set; the ones the lock could not take are kept in
        // notLocked for the warning at the end.
        toBeSaved.removeAll(notLocked);

        // Set to false on a failed or refused save; skipped, unlocked objects leave it unchanged,
        // so the method can return true even when some objects were not saved.
        boolean saved = true;

        if(!toBeSaved.isEmpty())
        {
            Activity activity = new ProgressMeasurer();
            // Busy dialog shown while saving; disposed once every object has been handled.
            final BusyWindow bwin = new BusyWindow("Saving...", frame, true, activity);
            // Starts at the number of objects to save, and each save path counts it down. With 3
            // objects it goes 3, 2, 1, 0, and the window is disposed on the third decrement.
            final AtomicInteger bwinUsageCount = new AtomicInteger(toBeSaved.size());

            bwin.repaint();

            Iterator<ClcObject> it = toBeSaved.iterator();

            while(it.hasNext())
            {
                ClcObject currentObject = it.next();
                // Each object gets an equal share of the progress; with 4 objects every child
                // activity has weight 0.25.
                Activity saveActivity = activity.getChildActivity(1.0D / toBeSaved.size());

                // A parentless object is saved through SaveAsPanel.doSave; the handler's callbacks
                // do the lock release and count-down for this path.
                if(currentObject.getParent() == null)
                {
                    CanSaveObject.SaveHandler saveHandler
                    = new CanSaveObject.SaveHandler()
                    {
                        @Override
                        public void objectSaved(ClcObject obj)
                        {
                            super.objectSaved(obj);

                            // The lock on this object is freed as soon as the save reports back,
                            // whether it succeeded or failed.
                            readerLock.release(obj);

                            if (bwinUsageCount.decrementAndGet() == 0)
                            {
                                bwin.dispose();
                            }
                        }


                        @Override
                        public void savingFailed(ClcObject obj)
                        {
                            super.savingFailed(obj);

                            readerLock.release(obj);

                            if (bwinUsageCount.decrementAndGet() == 0)
                            {
                                bwin.dispose();
                            }
                        }
                    };

                    boolean res = SaveAsPanel.doSave(frame, currentObject, manager, saveHandler, saveActivity);

                    // On a false result the lock is released and the counter is decremented right
                    // here, and the whole call reports failure.
                    if(!res)
                    {
                        readerLock.release(currentObject);
                        if (bwinUsageCount.decrementAndGet() == 0)
                        {
                            bwin.dispose();
                        }
                        saved = false;
                    }
                }
                else
                {
                    // Objects with a parent are saved directly; both caught failure types mark the
                    // result false but let the loop go on to the next object.
                    try
                    {
                        currentObject.save(saveActivity);
                    }
                    catch(InterruptedException iex)
                    {
                        LOGGER.error("", iex);
                        saved = false;
                    }
                    catch(PersistenceException e1)
                    {
                        ((GuiExceptionHandler)
                                manager.getExceptionHandlerRegister().getHandler(e1.getClass())).
                                showOperationFailedDialog(null, e1, "Save operation failed", "Could not save the object " + currentObject.getName());

                        saved = false;
                    }

                    // Runs after a success and after either caught failure, so the lock is freed
                    // and the busy window can still close.
                    readerLock.release(currentObject);
                    if (bwinUsageCount.decrementAndGet() == 0)
                    {
                        bwin.dispose();
                    }
                }
            }
        }

        // Objects that could not be locked are reported in one warning after all the saves.
        if(!notLocked.isEmpty())
        {
            String message = readerLock.getNotLockedMessage("be saved");

            ClcMessages.showWarning(frame, message +
                    "\nTry saving again later.", "Could not save all objects");
        }

        return saved;
    }


    /**
     * Returns the dirty top most container objects of the given objects in a set
     *
     * @param objects the objects to look up containers for, may be null
     *
     * @return a Set of dirty container objects
     */
    static Set<ClcObject> getTopMostContainerObjectsToSave(ClcObject[] objects)
    {
        // The LinkedHashSet drops duplicate containers and keeps the order in which they were
        // first reached, so saves run in the order of the given objects.
        Set<ClcObject> result = new LinkedHashSet<ClcObject>();

        // A null array gives an empty set. A null top-most container, or one that is not dirty, is
        // skipped.
        if(objects != null)
        {
            for(ClcObject object : objects)
            {
                ClcObject topLevelObject = ClcObjectTools.getTopMostContainerObject(object);

                if(topLevelObject != null && topLevelObject.isDirty())
                {
                    result.add(topLevelObject);
                }
            }
        }

        return result;
    }

}
