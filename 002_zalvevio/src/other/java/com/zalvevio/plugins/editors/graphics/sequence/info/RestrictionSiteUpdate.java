/*
 * Runs a restriction-site search as a background update and packs the hits into a CutSiteCache
 * that the sites panel restores from. While the search runs, the update registers itself as a
 * permission controller on each sequence; if another party asks for permissions, it cancels the
 * search, waits until the running flag clears, and grants everything. Registrations are removed in
 * both performRealUpdate and cleanup. After the search, per-cutter hit counts and site lists are
 * summed over all sequences.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.gui.framework.update.AbstractUpdate;
import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.plugins.actions.RestrictionSiteFinder2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public final class RestrictionSiteUpdate extends AbstractUpdate<CutSiteCache> implements PermissionController {
    private static final Logger LOG = ClcLogger.getLogger(ClcLogger.Core, "RestrictionSiteUpdate");


    /**
     * Sequences longer than this get an empty hit array and are not searched.
     */
    public static final double MAX_SEQUENCE_LENGTH = 10000000;
    private final List<Sequence> sequences;
    private final RestrictionSitesPanel cutterProvider;
    /**
     * These flags are shared between the search loop and getDeniedPermissions, which waits on
     * running after setting cancelled.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private Activity activity;
    /**
     * When true, no search runs: the cache gets cutCount −1, an empty hit map, and empty
     * per-cutter lists.
     */
    private boolean reuseResults = false;

    RestrictionSiteUpdate(List<Sequence> sequences, RestrictionSitesPanel cutterProvider, boolean reuseResults) {


        this.sequences = sequences;
        this.cutterProvider = cutterProvider;
        this.reuseResults = reuseResults;

    }

    /**
     * Returns null when the cutters are missing, when isValid fails, on an unrelated interrupt, or
     * on a persistence error. Early returns marked cutsComputed carry the sequences finished so
     * far, and they return before cutPositions and siteLists are filled.
     */
    @Override
    public CutSiteCache getResultForRealUpdate() {
        SequenceCutter[] cutters = cutterProvider.getCutters();

        if (cutters == null) {
            return null;
        }
        List<SequenceCutter> cs = Arrays.asList(cutters);

        CutSiteCache cache = new CutSiteCache();
        cache.cutCount = 0;
        cache.hitsBySequence = new HashMap<Sequence, List<RestrictionHit>[]>();
        cache.circular = reuseResults;
        if (!cache.circular) {
            for (Sequence sequence : sequences) {
                if (!isValid()) {
                    return null;
                }
                running.set(true);
                activity = new ProgressMeasurer();
                // The reservation check and the registration happen under the sequence's lock, so
                // no other holder can slip in between them.
                synchronized (sequence) {
                    // If anything already reserves permissions on this sequence, the search stops
                    // and the partial cache is returned.
                    if (PermissionToolsBasic.getReservations(sequence, Permissions.ALL_PERMISSIONS, this) != null) {
                        cache.cutsComputed = true;
                        return cache;
                    }
                    sequence.addPermissionController(this);
                }
                try {
                    List<RestrictionHit>[] cutsBySequence = new List[cs.size()];
                    cache.hitsBySequence.put(sequence, cutsBySequence);

                    // An oversized sequence is counted in cutCount and keeps an array of null
                    // entries, which the summing loop skips.
                    if (sequence.getLength() > MAX_SEQUENCE_LENGTH) {
                        cache.cutCount++;
                        continue;
                    }
                    if (cancelled.get()) {
                        cache.cutsComputed = true;
                        return cache;
                    }
                    if (!isValid()) {
                        return null;
                    }
                    Map<SequenceCutter, List<RestrictionHit>> cuts = null;

                    try {
                        cuts = RestrictionSiteFinder2.findRestrictionSites(cutterProvider.getCutters(), sequence, 1, Integer.MAX_VALUE, true, true, true, activity);
                    } catch (InterruptedException e) {
                        // An interrupt caused by getDeniedPermissions gives a partial result; any
                        // other interrupt discards the update.
                        if (cancelled.get()) {
                            cache.cutsComputed = true;
                            return cache;
                        }
                        return null;
                    }
                    // Results are stored by position in cs, so hits for cutter i line up with the
                    // provider's cutter, color and visibility for index i.
                    for (int i = 0; i < cs.size(); i++) {
                        cutsBySequence[i] = cuts.get(cs.get(i));
                    }
                } catch (PersistenceExceptionUnchecked ex) {
                    LOG.error("Persistence error occurred in restriction site finder (background job)");
                    return null;
                } finally {
                    // Clearing this flag ends the wait loop in getDeniedPermissions, whether the
                    // search finished, was cancelled or failed.
                    running.set(false);
                }

            }
        } else {
            cache.cutCount = -1;
        }

        cache.cutPositions = new int[cs.size()];
        cache.siteLists = new List[cs.size()];
        for (int i = 0; i < cache.siteLists.length; i++) {
            cache.siteLists[i] = Collections.<RestrictionSite>emptyList();
        }
        // Example: cutter 0 with 3 hits in one sequence and 2 in another gives cutPositions[0] =
        // 5, and siteLists[0] holds 5 sites.
        for (Map.Entry<Sequence, List<RestrictionHit>[]> e : cache.hitsBySequence.entrySet()) {
            Sequence s = e.getKey();
            List<RestrictionHit>[] hits = e.getValue();
            for (int i = 0; i < hits.length; i++) {
                if (hits[i] == null) {
                    continue;
                }
                cache.cutPositions[i] += hits[i].size();
                // The identity check finds the shared empty list, which is replaced by a mutable
                // list the first time a non-null hit list appears for that cutter.
                if (cache.siteLists[i] == Collections.emptyList()) {
                    cache.siteLists[i] = new ArrayList<RestrictionSite>();
                }
                for (int j = 0; j < hits[i].size(); j++) {
                    cache.siteLists[i].add(new RestrictionSite(cutters[i], hits[i].get(j), s));
                }
            }
        }
        return cache;
    }

    @Override
    public void performDummyUpdate() {
        cutterProvider.getCutters2();
    }

    /**
     * Registrations are removed before the panel restores from the result.
     */
    @Override
    public void performRealUpdate(CutSiteCache result) {
        removePermissionControllers();
        cutterProvider.restoreFrom(result);
    }

    @Override
    public void cleanup() {
        removePermissionControllers();
    }

    private void removePermissionControllers() {
        for (Sequence sequence : sequences) {
            sequence.removePermissionController(RestrictionSiteUpdate.this);
        }
    }

    /**
     * Called when another party needs the sequence: it stops the search, blocks until running is
     * false, and then denies nothing.
     */
    @Override
    public Permissions getDeniedPermissions(ClcObject clcObject, Object o) {
        cancelled.set(true);
        activity.stopProcess();

        // Wait for the running search to finish; an interrupt does not end the wait
        while (running.get()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                continue;
            }
        }
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject clcObject, Object o) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getReservedPermissions(ClcObject clcObject, Object o) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getWarnPermissions(ClcObject clcObject, Object o) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public String getReason() {
        return "Restriction site background job in progress";
    }
}
