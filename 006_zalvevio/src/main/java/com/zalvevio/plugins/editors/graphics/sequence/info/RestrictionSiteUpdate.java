package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.gui.framework.update.AbstractUpdate;
import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProviderModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.plugins.actions.RestrictionSiteFragmentFinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * An update class for background calculation for {@link RestrictionSiteInfoProviderModel}.
 */
public final class RestrictionSiteUpdate extends AbstractUpdate<RestrictionSiteUpdateResult> implements PermissionController {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "RestrictionSiteUpdate");

    /**
     * The size threshold for doing the work
     */
    public static final double SIZE_THRESHOLD = 1E7;
    /**
     * The numbers threshold for the time where it is okay to just do it
     */
    static final double NUMBERS_THRESHOLD = 1E5;

    private final List<Sequence> sequences;
    private final RestrictionSiteInfoProviderModel infoProviderModel;

    private final RestrictionSiteUpdateCallback callback;

    /**
     * True while the background thread works on a sequence. getDeniedPermissions blocks until it
     * becomes false.
     */
    private final AtomicBoolean isUsingSequence = new AtomicBoolean(false);

    /**
     * Once set, this stays set for this update. Later checkpoints then give up with
     * isPermissionViolation so the update can be retried.
     */
    private final AtomicBoolean permissionControllerRequested = new AtomicBoolean(false);

    private Activity progressMeasurer;

    private boolean sequenceListTooBig = false;

    RestrictionSiteUpdate(List<Sequence> sequences, RestrictionSiteInfoProviderModel infoProviderModel, RestrictionSiteUpdateCallback callback,
                          boolean sequenceListTooBig) {
        this.sequences = sequences;
        this.infoProviderModel = infoProviderModel;
        this.callback = callback;
        this.sequenceListTooBig = sequenceListTooBig;
    }

    @Override
    public RestrictionSiteUpdateResult getResultForRealUpdate() {
        SequenceCutter[] cutters = infoProviderModel.getCutters();
        if (cutters == null) {
            return null;
        }
        List<SequenceCutter> sequenceCutters = Arrays.asList(cutters);
        RestrictionSiteUpdateResult result = new RestrictionSiteUpdateResult();
        result.tooLargeSequenceCount = 0;
        result.sequenceCutMap = new HashMap<Sequence, List<RestrictionHit>[]>();
        result.sequenceListTooBig = sequenceListTooBig;
        if (!result.sequenceListTooBig) {
            Iterator<Sequence> i = sequences.iterator();
            while (i.hasNext()) {
                if (!isValid()) {
                    return null;
                }
                // This is set before registering as controller, so a permission request arriving
                // after registration waits until the finally block clears it.
                isUsingSequence.set(true);
                Sequence sequence = i.next();
                // A fresh measurer per sequence means stopProcess from getDeniedPermissions
                // affects only the current calculation.
                progressMeasurer = new ProgressMeasurer();
                // Beware that GUI thread may ask for permissions while we're acquiring any
                synchronized (sequence) {
                    if (PermissionToolsBasic.getReservations(sequence, Permissions.ALL_PERMISSIONS, this) != null) {
                        // Reservations exists, will respond "denied, resume later" for request readers/writers
                        result.isPermissionViolation = true;
                        return result;
                        // cleanup will remove this as PermissionController
                    }
                    sequence.addPermissionController(this);
                }
                try {
                    List<RestrictionHit>[] cuts = new List[sequenceCutters.size()];
                    // Stored before the size check, so too-large sequences still appear in the map
                    // with null entries. The aggregation below skips those entries.
                    result.sequenceCutMap.put(sequence, cuts);
                    if (sequence.getLength() > SIZE_THRESHOLD) {
                        result.tooLargeSequenceCount++;
                        continue;
                    }
                    if (permissionControllerRequested.get()) {
                        // The permission controller was requested while we were trying
                        // acquiring permission for containers
                        // return result and try again later
                        result.isPermissionViolation = true;
                        return result;
                        // cleanup will remove this as PermissionController
                    }
                    if (!isValid()) {
                        return null;
                    }
                    Map<SequenceCutter, List<RestrictionHit>> map = null;
                    try {
                        map = RestrictionSiteFragmentFinder.calculateHits(infoProviderModel.getCutters(), sequence, 1, Integer.MAX_VALUE, true, true, true, progressMeasurer);
                    } catch (InterruptedException e) {
                        if (permissionControllerRequested.get()) {
                            // The permission controller was requested while we were waiting
                            // for the process to stop execution
                            // return result and try again later
                            result.isPermissionViolation = true;
                            return result;
                            // cleanup will remove this as PermissionController
                        }
                        return null;
                    }
                    for (int j = 0; j < sequenceCutters.size(); j++) {
                        // A cutter absent from the map leaves a null entry.
                        cuts[j] = map.get(sequenceCutters.get(j));
                    }
                } catch (PersistenceExceptionUnchecked ex) {
                    LOGGER.error("Persistence error occurred in restriction site finder (background job)");
                    return null;
                } finally {
                    isUsingSequence.set(false);
                }
            }
        } else {
            // -1 marks that the sequence list was not processed at all.
            result.tooLargeSequenceCount = -1;
        }
        result.counts = new int[sequenceCutters.size()];
        result.restrictionSiteHits = new List[sequenceCutters.size()];
        for (int i = 0; i < result.restrictionSiteHits.length; i++) {
            // Collections.emptyList() is a shared immutable instance. The identity check below
            // replaces it with a mutable list on the first hit for that cutter.
            result.restrictionSiteHits[i] = Collections.emptyList();
        }
        for (Map.Entry<Sequence, List<RestrictionHit>[]> entry : result.sequenceCutMap.entrySet()) {
            Sequence currentSequence = entry.getKey();
            List<RestrictionHit>[] lists = entry.getValue();
            for (int j = 0; j < lists.length; j++) {
                if (lists[j] != null) {
                    result.counts[j] += lists[j].size();
                    if (result.restrictionSiteHits[j] == (List) Collections.emptyList()) {
                        result.restrictionSiteHits[j] = new ArrayList<RestrictionSite>();
                    }
                    for (int k = 0; k < lists[j].size(); k++) {
                        // Index j lines up with cutters because sequenceCutters is a list view
                        // over the same array.
                        result.restrictionSiteHits[j].add(new RestrictionSite(cutters[j], lists[j].get(k), currentSequence));
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void performDummyUpdate() {
        callback.setUpdatePending();
    }

    @Override
    public void performRealUpdate(RestrictionSiteUpdateResult result) {
        // Unregister before handing over the result, so the sequences no longer route permission
        // requests here.
        removePermissionController();
        callback.setUpdateResult(result);
    }

    @Override
    public void cleanup() {
        removePermissionController();
    }

    private void removePermissionController() {
        for (Sequence sequence : sequences) {
            sequence.removePermissionController(this);
        }
    }

    /**
     * Called from another thread, possibly the GUI thread. It flags the request, stops the running
     * calculation, and polls every 50 ms until the sequence is released. Interrupts do not end the
     * wait. Nothing is ever denied.
     */
    public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
        // Notify background process that we are trying to get the permission
        // that it possibly is already reserving
        permissionControllerRequested.set(true);
        progressMeasurer.stopProcess();
        // Wait for the background process to stop using the sequence
        while (isUsingSequence.get()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Never mind. I was only sleeping a bit before
                // working on this small update again. :-)
            }
        }
        // Now the background process no longer is using the sequence.
        // It will release reservations, and then the editor will have permission again
        // It the editor tries to acquire reservations again, the progress has stopped
        // and the calculation will no longer be made.

        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    public String getReason() {
        return "Restriction site background job in progress";
    }

    /**
     * Callback interface to return results to the infoProviderModel.
     */
    public interface RestrictionSiteUpdateCallback {

        /**
         * Sets callBack infoProviderModel into pending state
         */
        void setUpdatePending();

        /**
         * Sets callBack result in infoProviderModel
         */
        void setUpdateResult(RestrictionSiteUpdateResult result);
    }
}
