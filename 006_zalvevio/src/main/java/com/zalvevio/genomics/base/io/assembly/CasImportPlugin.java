/*
 * Imports a CAS read-mapping file as mapping objects plus lists of un-mapped reads. CasReader
 * fills a DefaultClusterCasBuilder from the File in the "file" parameter; the stream argument is
 * never read. The builder then calls an anonymous target once per mapping, and that target sorts,
 * aligns, names and tags each one. One shared HistoryEntry is cloned onto every returned object.
 * Progress is split so that reading takes 0.7 and finalizing takes 0.2 spread over all mappings.
 */
package com.zalvevio.genomics.base.io.assembly;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilderByReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasReader;
import com.zalvevio.api.genomics.base.algo.assembly.io.DefaultAssemblySequenceClusterTarget;
import com.zalvevio.api.genomics.base.algo.assembly.io.DefaultClusterCasBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class CasImportPlugin extends ImportPlugin {
    /**
     * Used only by the catch blocks, which log the failure and then rethrow it.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "CasImportPlugin");

    public static final String PLUGIN_GROUP = "free";

    protected ClcFileFilter createFileFilter() {
        return new CasFileFilter();
    }

    /**
     * Returning true means this plugin reports its own progress through startActivity and
     * endActivity instead of relying on generic progress handling.
     */
    @Override
    public boolean useCustomProgressMeasuring() {
        return true;
    }

    @Override
    public ClcObject[] doImport(final BufferedInputStream stream, final String name, Activity mainProgressMeasurer) throws IOException, ParseException, PersistenceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClcObject[] doImport(final BufferedInputStream stream, final String name, Map<String, ? extends Object> parameters, final Activity progressMeasurer) throws IOException, ParseException, PersistenceException
    {
        // One manager is shared by the builder and the target, so temporary objects from reading
        // and from creating objects stay under the same owner.
        final TemporaryObjectManager tmpObjectManager = new TemporaryObjectManager();
        try {
            final File casFile = (File) parameters.get("file");

            SequenceListFactory sequenceListFactory = FactoryManager.getInstance().getSequenceListFactory();
            // Reads that map nowhere are collected by read group into lists named after the
            // import, for example "reads un-mapped reads" when name is "reads".
            SequenceListBuilderByReadGroup nonMatchBuilder = sequenceListFactory.createBuilderByReadGroup(name + " un-mapped reads");
            DefaultClusterCasBuilder builder = new DefaultClusterCasBuilder(casFile, nonMatchBuilder, null, tmpObjectManager, getApplicationContext());
            // Reading takes 0.7 of the parent progress. Each finalize takes 0.2 / count, so all
            // mappings together add 0.2; with count 4, each gets 0.05.
            Activity readAssembly = startActivity(progressMeasurer, "Reading CLC Assembly file", 0.7);
            CasReader.readCas(builder, casFile, readAssembly);
            endActivity(readAssembly);
            // Created once after reading and cloned for every output, so each object holds its own
            // copy.
            final HistoryEntry historyEntry = builder.createHistoryEntry(getApplicationContext());


            DefaultAssemblySequenceClusterTarget target = new DefaultAssemblySequenceClusterTarget(tmpObjectManager, false) {

                @Override
                protected void finalize(AssemblySequenceCluster cluster, int index, int count) throws InterruptedException {
                    String indexString = Integer.toString(index + 1);
                    cluster.startNoUndoBlock();
                    Activity finalize = startActivity(progressMeasurer, "Finalizing mapping " + indexString + " of " + count,0.2 / count);
                    cluster.sortMatchesAndInstallGlobalAlignmentAndConsensus(SequenceClusterTools.ALIGNMENT_START_COMPARATOR, ConflictResolutionMode.DEFAULT, false, finalize);
                    endActivity(finalize);

                    // This must run before the next line, which builds the cluster name from the
                    // main sequence's name. For name "s", count 3 and index 1, an unnamed
                    // reference becomes "s 2" and the mapping "s 2 mapping".
                    setNameIfEmpty(cluster.getMainSequence(), index, count);
                    cluster.setName(cluster.getMainSequence().getName() + " mapping");
                    cluster.addHistory(historyEntry.clone());
                    cluster.endNoUndoBlock();
                }

                @Override
                protected void finalizeEmpty(Sequence s, int index, int count) throws InterruptedException {
                    setNameIfEmpty(s, index, count);
                }

                // Existing names are kept. With a single mapping the import name is used as it is;
                // otherwise the one-based index is appended.
                private void setNameIfEmpty(Sequence s, int index, int count) {
                    if (s.getName().length()==0) {
                        s.startNoUndoBlock();
                        if (count==1) {
                            s.setName(name);
                        } else {
                            s.setName(name + " " + (index+1));
                        }
                        s.endNoUndoBlock();
                    }
                }
            };
            // This call triggers the finalize and finalizeEmpty callbacks above, and it must
            // finish before the un-mapped builder is closed.
            builder.createObjects(0, null, target);
            List<SequenceList> nonMatchList = nonMatchBuilder.finish();
            // With 12345 un-mapped reads this gives "Un-mapped read count: 12,345", grouped in the
            // default locale. The comment is set after the clusters were finalized, so only clones
            // taken later carry it.
            historyEntry.setComment(String.format("Un-mapped read count: %,d", SequenceTools.getSequenceCount(SequenceType.ALL,nonMatchList.iterator())));
            List<ClcObject> results = new ArrayList<>();
            AssemblySequenceClusterSource clusterSource = target.getClusterSource();
            if (clusterSource instanceof SequenceClusterList) {
                SequenceClusterList sequenceClusterList = (SequenceClusterList) clusterSource;
                // An empty cluster list is not returned; the usage increase and decrease below
                // exist only to release it.
                if (sequenceClusterList.size()>0) {
                    clusterSource.startNoUndoBlock();
                    clusterSource.setName(name);
                    clusterSource.addHistory(historyEntry.clone());
                    clusterSource.endNoUndoBlock();
                    results.add(clusterSource);
                } else {
                    // Close the unused clusters.
                    clusterSource.increaseUsage();
                    clusterSource.decreaseUsage();
                }
            } else {
                // Cluster sources that are not a SequenceClusterList are returned even when they
                // are empty.
                results.add(clusterSource);
            }
            // Every un-mapped read list follows the cluster source in the result and gets its own
            // history clone.
            for (SequenceList list : nonMatchList) {
                list.startNoUndoBlock();
                list.addHistory(historyEntry.clone());
                list.endNoUndoBlock();
                results.add(list);
            }
            return results.toArray(new ClcObject[results.size()]);
        } catch (IOException e) {
            LOGGER.error(getName() + ": IO error during import of " +name+  ":" + e.getMessage(), e);
            throw e;
        } catch (InterruptedException e) {
            // If the user stops the import, it ends by returning null instead of throwing.
            return null;
        } catch (PersistenceException e) {
            LOGGER.error(getName() + ": Persistence error during import of " +name+  ":" + e.getMessage(), e);
            throw e;
        } catch (RuntimeException e) {
            // Unchecked failures are logged with the import name and then rethrown unchanged.
            LOGGER.error(getName() + ": Unexpected error during import of " +name+  ":" + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * With no parent measurer this returns null, and endActivity accepts that. Otherwise checkStop
     * runs first, so a stop request ends the import with InterruptedException before the step
     * starts.
     */
    protected final Activity startActivity(Activity mainMeasurer, String activity,double fraction) throws InterruptedException {
        if (mainMeasurer==null) {
            return null;
        }
        mainMeasurer.checkStop();
        mainMeasurer.setCurrentActivity(activity);
        return mainMeasurer.getChildActivity(fraction);
    }

    /**
     * Marks the child step as complete so that its full fraction counts toward the parent.
     */
    protected final void endActivity(Activity childProgressMeasurer) {
        if (childProgressMeasurer==null) {
            return;
        }
        childProgressMeasurer.setProgress(1.0);
    }

    @Override
    public String getName() {
        return "CLC Assembly File Importer";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "cas";
    }
}
