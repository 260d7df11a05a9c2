/*
 * For every read mapping among the current objects, logs match counts per chromosome, summary
 * statistics and the elapsed time, then logs one hash over all visited positions. execute walks
 * each ReadMappingObject's ReadMapping by index. For every non-null MatchList it updates the
 * counters, then builds an intersection from a MatchListSession that includes unaligned ends, and
 * steps a LocalCursor through each child, adding matchPosition plus mainPosition to the hash. The
 * hash is shared by all objects in the selection, so its final value depends on every mapping
 * scanned.
 */
package com.zalvevio.plugins.actions.debugactions.readmapping;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchIntersection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListIntersections;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.UnalignedEnds;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

import org.slf4j.Logger;

/**
 * Action that scans every {@link ReadMappingObject} among the current objects
 * and logs match statistics and the time taken for each scan.
 */
public class ScanReadMappingAction extends ClcAction {
    public static final String PLUGIN_GROUP = "free";

    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, ScanReadMappingAction.class.getSimpleName());

    private static final long serialVersionUID = 1390876075232382352L;

    @Override
    public boolean appliesTo(final Class<?>[] objTypes) {
        // Always enabled; objects that are not ReadMappingObject are skipped inside execute.
        return true;
    }

    @Override
    public void init(final WorkbenchManager manager) {
        super.init(manager);
        StaticActionGroupDefinitions.DEBUG_READMAPPING_GROUP.addAction(this);
    }

    @Override
    public ClcIcon createIcon() {
        return EmptyIcon.getInstance();
    }

    @Override
    public String getName() {
        return "Scan Read Mapping";
    }

    @Override
    public double getVersion() {
        return 1.00;
    }

    @Override
    public String getClassKey() {
        return "scan read mapping";
    }

    @Override
    protected void execute(final ActionEvent e) {
        final CurrentObjectsContainer currentObjectsContainer = manager.getWorkspaceManager().getCurrentObjectsContainer();
        // Returns without logging when there is no container or there are no current objects.
        if (currentObjectsContainer == null) {
            return;
        }

        final ClcObject[] co = currentObjectsContainer.getCurrentObjects();
        if (co == null) {
            return;
        }
        // Starts at 31 and is summed with int arithmetic, so large inputs wrap around instead of
        // raising an error.
        int hash=31;

        for (final ClcObject o : co) {
            if (o instanceof ReadMappingObject) {
                logger.info("Scanning " + o.getName());
                // The elapsed time covers the whole scan of this object, including the
                // per-chromosome logging and the cursor walk.
                final long t0 = System.currentTimeMillis();
                long total = 0;
                long nullMatchLists = 0;
                long emptyMatchLists = 0;
                // Starting at the extreme long values lets the first non-empty list set both. If
                // every list is null or empty they are logged unchanged, as Long.MAX_VALUE and
                // Long.MIN_VALUE.
                long min = Long.MAX_VALUE;
                long max = Long.MIN_VALUE;
                final ReadMapping m = ((ReadMappingObject) o).asSequenceMapping();
                final int size = m.size();
                for (int i = 0; i < size; i++) {
                    final MatchList list = m.getMatchList(i);
                    // Null lists are only counted; they get no log line and no cursor walk.
                    if (list == null) {
                        nullMatchLists++;
                    } else {
                        // Empty lists are counted separately and left out of min, max and total:
                        // counts 3, 0 and 5 give min 3, max 5, total 8 and one empty list.
                        if (list.getMatchCount() == 0) {
                            emptyMatchLists++;
                        } else {
                            min = Math.min(min, list.getMatchCount());
                            max = Math.max(max, list.getMatchCount());
                            total += list.getMatchCount();
                        }
                        // total here is the running sum up to and including this chromosome, not
                        // the grand total.
                        logger.info("   Scanning " + m.getChromosome(i) + " with " + list.getMatchCount() + " matches (total: " + total + ")");

                        // The intersection is built for empty lists too, so they still pass
                        // through the child loop.
                        MatchIntersection mi=MatchListIntersections.allMatchesWithTailsAndHeads(MatchListSession.forMatchList(list));
                        while(mi.findChild(UnalignedEnds.INCLUDE)){
                            LocalCursor c=mi.currentChildLocalCursor(UnalignedEnds.INCLUDE);
                            // The do-while adds the cursor's first position before calling next,
                            // so each child adds its starting position plus every position next
                            // moves to.
                            do{
                                hash +=c.matchPosition()+c.mainPosition();
                            }while (c.next());
                        }

                    }
                }
                logger.info("Number of chromosomes/contigs:                " + size);
                logger.info("Number of matches:                            " + total);
                logger.info("Min number of matches on a chromosome/contig: " + min);
                logger.info("Max number of matches on a chromosome/contig: " + max);
                logger.info("Null matchlists:                              " + nullMatchLists);
                logger.info("Empty matchlists:                             " + emptyMatchLists);

                logger.info("Scanned " + o.getName() + " in " + (System.currentTimeMillis() - t0) + "ms");

            }
        }
        logger.info("Hash: "+hash);
    }

    @Override
    public int getPreferredMenuLocation() {
        // Same menu location as the other two read-mapping debug actions in this package.
        return 20;
    }

    @Override
    public boolean isInToolBar() {
        return false;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    @Override
    public JComponent getToolbarComponent() {
        return null;
    }
}
