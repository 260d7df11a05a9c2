/*
 * Debug action that walks the selected objects and folders and resets the block change listeners
 * of ClcObjectIoList instances reachable from lazy-reference containers, saving each container
 * that changed. execute walks the selection on the calling thread with scanTree. scanTree recurses
 * through persistence containers, opens stored items and folder objects, and hands each
 * LazyReferenceClcObjectContainer to a thread pool as a StatsUpdateTask. Each task calls
 * updateStats, which recurses through lazy children via updateReference (check out, update, check
 * in) and through contained objects. updateStats reports whether anything changed, and the task
 * saves only then.
 */
package com.zalvevio.plugins.actions.debugactions.misc;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceClcObjectContainer;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.free.datatypes.project.FolderObject;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JComponent;

import org.slf4j.Logger;

public class UpdateIoListStatsAction extends ClcAction {

    private static final Logger LOG = ClcLogger.getLogger(ClcLogger.Core, "UpdateIoListStatsAction");

    private static final long serialVersionUID = 1390876075232382352L;

    public static final String PLUGIN_GROUP = "free";

    @Override
    public boolean appliesTo(Class<?>[] types) {
        return true;
    }

    @Override
    public void init(WorkbenchManager workbenchManager) {
        super.init(workbenchManager);
        StaticActionGroupDefinitions.DEBUG_MISC_GROUP.addAction(this);
    }

    public ClcIcon createIcon() {
        return EmptyIcon.getInstance();
    }

    @Override
    public String getName() {
        return "Update IoList statistics";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "update IoList statistics";
    }

    protected void execute(ActionEvent e) throws PersistenceException {
        ClcObject[] currentObjects = getManager().getWorkspaceManager().getCurrentObjectsContainer().getCurrentObjects();
        if (currentObjects == null) {
            return;
        }

        // The pool has four threads per available processor, for example 32 on an 8-processor
        // machine. The tree walk itself stays on the calling thread.
        ExecutorService executorService = Executors.newFixedThreadPool(4 * Runtime.getRuntime().availableProcessors());
        for (ClcObject obj : currentObjects) {
            scanTree(obj, executorService);
        }

        // shutdown accepts no new tasks but lets queued ones finish. execute returns without
        // waiting for them.
        executorService.shutdown();
    }

    private static void scanTree(PersistenceStructure obj, ExecutorService executorService) {
        final String path = PersistenceUtil.getPath(obj);

        // Children are scanned recursively. An exception while listing ends this folder's loop, so
        // its remaining children are skipped, but the caller's own loop goes on.
        if (obj instanceof PersistenceContainer) {
            LOG.info(String.format("%tT Scanning folder %s\n", Calendar.getInstance(), path));
            try {
                Iterator<PersistenceStructure> iter = ((PersistenceContainer) obj).list();
                while (iter.hasNext()) {
                    PersistenceStructure s = iter.next();
                    scanTree(s, executorService);
                }
            } catch (Exception e) {
                LOG.info(String.format("%tT Failed to scan %s\n", Calendar.getInstance(), path));
            }

        } else if (!(obj instanceof ClcObject)) {
            // A stored item that is neither a container nor a ClcObject is opened, and the loaded
            // object is scanned in its place.
            try {
                final ClcObject clcObject = obj.getObject();
                scanTree(clcObject, executorService);
            } catch (Exception e) {
                LOG.error(String.format("%tT Failed to open %s\n", Calendar.getInstance(), path), e);
            }
        }

        // Runs after the checks above. A folder object is scanned through its persistence
        // container, and a lazy-reference container is handed to the pool rather than descended
        // into here.
        if (obj instanceof FolderObject) {
            FolderObject clcObject = (FolderObject) obj;
            scanTree(clcObject.getPersistenceContainer(), executorService);

        } else if (obj instanceof LazyReferenceClcObjectContainer) {
            LazyReferenceClcObjectContainer clcObject = (LazyReferenceClcObjectContainer) obj;
            executorService.execute(new StatsUpdateTask((ClcObject) clcObject));
        }
    }

    /**
     * Runs on a pool thread. It logs failures instead of rethrowing them, so one failing object
     * does not stop the other tasks.
     */
    private static final class StatsUpdateTask implements Runnable {
        private final ClcObject object;

        public StatsUpdateTask(ClcObject object) {
            LOG.info("Submitted " + object.getName());
            this.object = object;
        }

        @Override
        public void run() {
            final String path = PersistenceUtil.getPath(object);
            LOG.info(String.format("%tT Checking %s\n", Calendar.getInstance(), path));

            try {
                // Starts a non-deep scan and saves the object only when updateStats reports a
                // change.
                if (updateStats(object, false)) {
                    LOG.info(String.format("%tT Saving %s\n", Calendar.getInstance(), path));
                    object.save();
                }
            } catch (Exception e) {
                LOG.error(String.format("%tT Failed to update stats in %s\n", Calendar.getInstance(), path), e);
            }
        }
    }

    /**
     * Returns true if any IoList was reached and reset. Lazy children are followed only for
     * lazy-reference containers, or for IoLists when deepScan is on. An
     * AssemblySequenceClusterSource turns deepScan on for everything below it. Example: for a lazy
     * container scanned with deepScan false whose lazy child is an IoList, updateReference checks
     * the child out, updateStats resets it and returns true, and the child is checked back in. The
     * container then returns true.
     */
    public static boolean updateStats(Object o, boolean deepScan) {
        boolean changed = false;

        if (o instanceof LazyReferenceUser
                && ((o instanceof LazyReferenceClcObjectContainer) || (deepScan && o instanceof ClcObjectIoList))) {

            // Double cast through a raw List so the children can be iterated as LazyReference.
            final List<LazyReference> lazyChildren = (List<LazyReference>) (List) ((LazyReferenceUser) o).getLazyChildren();
            for (LazyReference ref : lazyChildren) {
                changed |= updateReference(ref, deepScan || o instanceof AssemblySequenceClusterSource);
            }
        }

        // Lazy containers recurse only into their eagerly held objects. The lazily held ones were
        // reached through their references above.
        if (o instanceof LazyReferenceClcObjectContainer) {
            final List<ClcObject> containedObjects = (List<ClcObject>) (List) ((LazyReferenceClcObjectContainer) o)
                    .getEagerContainedObjects();
            for (ClcObject obj : containedObjects) {
                changed |= updateStats(obj, deepScan || o instanceof AssemblySequenceClusterSource);
            }
        } else if (o instanceof ClcObjectContainer) {
            final List<ClcObject> containedObjects = (List<ClcObject>) (List) ((ClcObjectContainer) o)
                    .getContainedObjects();
            for (ClcObject obj : containedObjects) {
                changed |= updateStats(obj, deepScan || o instanceof AssemblySequenceClusterSource);
            }
        }

        // Reaching an IoList always counts as a change, so every reference above it is checked in
        // and the top container is saved.
        if (o instanceof ClcObjectIoList) {
            ((ClcObjectIoList) o).resetBlockChangeListener();
            changed = true;
        }
        return changed;
    }

    public static <T> boolean updateReference(LazyReference<T> ref, boolean deepScan) {
        // A reference with id 0 is skipped before checkOut and counts as unchanged.
        if (ref.getId() == 0) {
            return false;
        }

        final Object referenced = ref.checkOut();
        boolean changed = updateStats(referenced, deepScan);

        // The object is checked back in only when something changed, so unchanged objects are
        // never checked in here.
        if (changed) {
            ((LazyReference) ref).checkIn(referenced);
        }

        return changed;
    }

    @Override
    public int getPreferredMenuLocation() {
        return 10;
    }

    public boolean isInToolBar() {
        return false;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    public JComponent getToolbarComponent() {
        return null;
    }

}
