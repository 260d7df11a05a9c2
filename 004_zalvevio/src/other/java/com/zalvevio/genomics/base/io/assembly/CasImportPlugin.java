/*
 * Imports a CLC assembly (CAS) file as a read mapping object plus lists of the reads that did not
 * map. doImport takes the file from the parameter map and runs CasReader over a
 * DefaultClusterCasBuilder, which also feeds unmapped reads into a read-group list builder. The
 * builder then creates clusters into an anonymous target that sorts, names and tags each mapping.
 * One HistoryEntry, made after reading, is cloned onto each finalized mapping, a non-empty cluster
 * list and each unmapped-read list. Progress is split into 0.7 of the parent for reading and 0.2
 * shared across the mappings.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class CasImportPlugin extends ImportPlugin {
    private static final Logger LOG = ClcLogger.getLogger(ClcLogger.Core, "CasImportPlugin");
    public static final String PLUGIN_GROUP = "free";

    @Override
    protected ClcFileFilter createFileFilter() {
        return new CasFileFilter();
    }

    /**
     * Progress is reported by doImport itself, through the weighted child activities it starts.
     */
    public boolean useCustomProgressMeasuring() {
        return true;
    }

    @Override
    public ClcObject[] doImport(BufferedInputStream paramBufferedInputStream, String paramString, Activity paramActivity) throws IOException, ParseException, PersistenceException {
        // Only the overload taking a parameter map is usable, since the file is read from that
        // map.
        throw new UnsupportedOperationException();
    }

    @Override
    public ClcObject[] doImport(BufferedInputStream paramBufferedInputStream, String paramString, Map<String, ? extends Object> paramMap, Activity paramActivity) throws IOException, ParseException, PersistenceException {
        TemporaryObjectManager localTemporaryObjectManager = new TemporaryObjectManager();
        try {
            // The input stream argument is not read; the CAS file is opened by path from the
            // "file" entry, so the map must carry it.
            File localFile = (File) paramMap.get("file");
            // Unmapped reads are grouped by read group into lists named after the import, e.g.
            // "sample" gives "sample un-mapped reads".
            SequenceListBuilderByReadGroup localSequenceListBuilderByReadGroup = FactoryManager.getInstance().getSequenceListFactory().createBuilderByReadGroup(paramString + " un-mapped reads");
            DefaultClusterCasBuilder localDefaultClusterCasBuilder = new DefaultClusterCasBuilder(localFile, localSequenceListBuilderByReadGroup, null, localTemporaryObjectManager, getApplicationContext());
            // Reading is weighted at 0.7 of the parent; with a null parent both helpers do nothing
            // and a null child is passed to readCas.
            Activity localActivity2 = startChildActivity(paramActivity, "Reading CLC Assembly file", 0.7D);
            CasReader.readCas(localDefaultClusterCasBuilder, localFile, localActivity2);
            finishActivity(localActivity2);
            // Built once after reading and cloned per object; clones taken inside finalize happen
            // before the un-mapped count comment is set further down, the others after it.
            final HistoryEntry localHistoryEntry = localDefaultClusterCasBuilder.createHistoryEntry(getApplicationContext());
            final String str = paramString;
            final Activity localActivity3 = paramActivity;
            DefaultAssemblySequenceClusterTarget target = new DefaultAssemblySequenceClusterTarget(localTemporaryObjectManager, false) {
                // Called with a zero-based index and the total count; each call takes 0.2/count of
                // the parent, so for count 4 each mapping gets 0.05 and index 0 is labelled
                // "Finalizing mapping 1 of 4".
                protected void finalize(AssemblySequenceCluster paramAnonymousAssemblySequenceCluster, int index, int count) throws InterruptedException {
                    String str = Integer.toString(index + 1);

                    // All edits to the cluster sit in one no-undo block, closed after the history
                    // is added.
                    paramAnonymousAssemblySequenceCluster.startNoUndoBlock();
                    Activity localActivity = CasImportPlugin.this.startChildActivity(localActivity3, "Finalizing mapping " + str + " of " + count, 0.2D / count);
                    paramAnonymousAssemblySequenceCluster.sortMatchesAndInstallGlobalAlignmentAndConsensus(SequenceClusterTools.ALIGNMENT_START_COMPARATOR, ConflictResolutionMode.DEFAULT, false, localActivity);
                    CasImportPlugin.this.finishActivity(localActivity);
                    // The reference is named first, so the cluster name built from it has a base
                    // even when the reference had none, e.g. "sample mapping".
                    nameEmptySequence(paramAnonymousAssemblySequenceCluster.getMainSequence(), index, count);
                    paramAnonymousAssemblySequenceCluster.setName(paramAnonymousAssemblySequenceCluster.getMainSequence().getName() + " mapping");
                    paramAnonymousAssemblySequenceCluster.addHistory(localHistoryEntry.clone());
                    paramAnonymousAssemblySequenceCluster.endNoUndoBlock();
                }

                // These sequences get only the default name, with no sorting or history.
                protected void finalizeEmpty(Sequence paramAnonymousSequence, int index, int count) throws InterruptedException {
                    nameEmptySequence(paramAnonymousSequence, index, count);
                }

                // Non-empty names are left alone; with count 1 the sequence takes the import name,
                // otherwise the name plus the one-based index, e.g. index 2 of 5 gives "sample 3".
                private void nameEmptySequence(Sequence paramAnonymousSequence, int index, int count) {
                    if (paramAnonymousSequence.getName().length() == 0) {
                        paramAnonymousSequence.startNoUndoBlock();
                        if (count == 1) {
                            paramAnonymousSequence.setName(str);
                        } else {
                            paramAnonymousSequence.setName(str + " " + (index + 1));
                        }
                        paramAnonymousSequence.endNoUndoBlock();
                    }
                }
            };
            // Clusters are created into target, whose cluster source is collected below.
            localDefaultClusterCasBuilder.createObjects(0, null, target);
            Object unmappedReadLists = localSequenceListBuilderByReadGroup.finish();
            // Counts sequences of all types across the unmapped-read lists; %,d groups digits by
            // the default locale, e.g. 1234567 becomes "1,234,567" in an English locale.
            localHistoryEntry.setComment(String.format("Un-mapped read count: %,d", new Object[] { Long.valueOf(SequenceTools.getSequenceCount(SequenceType.ALL, (Iterator<Sequence>[]) new Iterator[] { ((List<SequenceList>) (unmappedReadLists)).iterator() })) }));

            ArrayList localArrayList = new ArrayList();
            AssemblySequenceClusterSource localAssemblySequenceClusterSource = target.getClusterSource();
            // A SequenceClusterList is returned only when it is non-empty, and then it takes the
            // import name and a history clone; other source types are returned as they are.
            if (localAssemblySequenceClusterSource instanceof SequenceClusterList) {
                if (((SequenceClusterList) localAssemblySequenceClusterSource).size() > 0) {
                    localAssemblySequenceClusterSource.startNoUndoBlock();
                    localAssemblySequenceClusterSource.setName(str);
                    localAssemblySequenceClusterSource.addHistory(localHistoryEntry.clone());
                    localAssemblySequenceClusterSource.endNoUndoBlock();
                    localArrayList.add(localAssemblySequenceClusterSource);
                } else {
                    // An empty list is left out of the result; its usage count is raised and
                    // lowered once rather than being handed back.
                    localAssemblySequenceClusterSource.increaseUsage();
                    localAssemblySequenceClusterSource.decreaseUsage();
                }
            } else {
                localArrayList.add(localAssemblySequenceClusterSource);
            }
            // Each unmapped-read list gets its own history clone and follows the mapping in the
            // result.
            Iterator localIterator = ((List<SequenceList>) (unmappedReadLists)).iterator();
            while (localIterator.hasNext()) {
                SequenceList localSequenceList = (SequenceList) localIterator.next();
                localSequenceList.startNoUndoBlock();
                localSequenceList.addHistory(localHistoryEntry.clone());
                localSequenceList.endNoUndoBlock();
                localArrayList.add(localSequenceList);
            }
            // Result order is the cluster source, when kept, then the unmapped-read lists in the
            // order finish returned them.
            return (ClcObject[]) localArrayList.toArray(new ClcObject[localArrayList.size()]);
        } catch (IOException localIOException) {
            // IO, persistence and runtime errors are logged with the plugin name and the import
            // name, then rethrown unchanged.
            LOG.error(getName() + ": IO error during import of " + paramString + ":" + localIOException.getMessage(), localIOException);
            throw localIOException;
        } catch (InterruptedException localInterruptedException) {
            // A stop request ends the import with null instead of an exception.
            return null;
        } catch (PersistenceException localPersistenceException) {
            LOG.error(getName() + ": Persistence error during import of " + paramString + ":" + localPersistenceException.getMessage(), localPersistenceException);
            throw localPersistenceException;
        } catch (RuntimeException localRuntimeException) {
            LOG.error(getName() + ": Unexpected error during import of " + paramString + ":" + localRuntimeException.getMessage(), localRuntimeException);
            throw localRuntimeException;
        }
    }

    /**
     * Returns null for a null parent; otherwise checkStop may throw InterruptedException to
     * cancel, the parent's label is set, and a child covering the given fraction is returned.
     */
    protected final Activity startChildActivity(Activity paramActivity, String paramString, double paramDouble) throws InterruptedException {
        if (paramActivity == null) {
            return null;
        }
        paramActivity.checkStop();
        paramActivity.setCurrentActivity(paramString);
        return paramActivity.getChildActivity(paramDouble);
    }

    protected final void finishActivity(Activity paramActivity) {
        if (paramActivity == null) {
            return;
        }
        paramActivity.setProgress(1.0D);
    }

    public String getName() {
        return "CLC Assembly File Importer";
    }

    public double getVersion() {
        return 1.0D;
    }

    @Override
    public String getClassKey() {
        return "cas";
    }
}
