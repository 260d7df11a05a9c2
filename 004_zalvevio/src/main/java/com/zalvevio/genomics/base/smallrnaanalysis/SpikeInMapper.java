/*
 * Maps trimmed reads against a list of spike-in sequences and splits them into per-spike-in read
 * counts plus the reads that matched no spike-in. analyze runs mapToSpikeIns to execute the read
 * mapper, which yields a cluster output and an unmapped-read list; buildTable turns both into a
 * SpikeInTable, after which the cluster output is disposed. All mapper outputs are tracked by one
 * TemporaryObjectManager that analyze disposes in its finally block, so only the unmapped list,
 * released from that manager, outlives the call.
 */
package com.zalvevio.genomics.base.smallrnaanalysis;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.SimpleAlgoExecuter;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.iterator.SequenceIterator;
import com.zalvevio.api.clc.datatypes.smallrnaanalysis.SpikeInTable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoFacade;
import com.zalvevio.api.genomics.base.smallrnaanalysis.combine.CombineReportUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Split reads into spike-ins and other.
 */
public class SpikeInMapper {

    private final ApplicationContext applicationContext;

    public SpikeInMapper(
            ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public SpikeInResult analyze(List<SequenceSource> trimmedReads, SequenceList spikein,
                                 Activity activity) throws AlgoException, InterruptedException, SmallRnaParameterException {

        TemporaryObjectManager temp = new TemporaryObjectManager();
        try {

            // The mapping step gets a child activity with fraction 0.5 of the caller's activity
            // for its progress reporting.
            final MappingResult mapped = mapToSpikeIns(trimmedReads, spikein, temp, activity.getChildActivity(0.5));

            final SpikeInTable table = buildTable(trimmedReads, mapped);

            // The cluster output is only needed to count reads per spike-in, so it is disposed as
            // soon as the table exists.
            temp.disposeClcObject(mapped.getClusterSource());

            final NucleotideSequenceList readsWithoutSpikeIns = mapped.getSequenceList();
            temp.deregisterClcObject(readsWithoutSpikeIns); // kept for later

            return new SpikeInResult(table, readsWithoutSpikeIns);

        } finally {
            temp.disposeAll();
        }
    }

    private MappingResult mapToSpikeIns(List<SequenceSource> trimmedReads, SequenceList spikein,
                                        TemporaryObjectManager temp, Activity activity) throws InterruptedException, SmallRnaParameterException {

        activity.setCurrentActivity("Mapping to spike-in list");

        // Defaults are created first and installed on the algorithm, then edited in place through
        // the ReadMappingParameters interpreter wrapping that same object.
        final Algo algo = ReadMappingAlgoFacade.getInstance().createReadMappingAlgo(applicationContext);
        final AlgoParameters params = algo.createNewDefaultParameterObject();
        algo.setParameters(params);

        ReadMappingParameters p = new ReadMappingParameters(params);
        p.references.putClcObject(spikein);
        p.lengthFraction.put(0.90);
        p.similarityFraction.put(0.90);
        // The code below requires a nucleotide sequence list among the outputs and treats it as
        // the reads without spike-ins, which is why unmapped reads are collected.
        p.collectUnmapped.put(true);
        p.outputMode.put(ReadMappingParameters.OutputMode.CLUSTER);

        final SimpleAlgoExecuter executor = new SimpleAlgoExecuter();

        try {
            executor.executeAndThrowExceptions(algo, params, trimmedReads, activity);
        } catch(InterruptedException e) {
            throw e;
        } catch(Exception e) {
            throw new SmallRnaParameterException("Failed to map to spike-ins", e);
        }

        List<? extends ClcObject> outputs = executor.getOutputObjects();

        // Registered before any check so every output, including ones left behind when a check
        // below throws, is disposed by analyze's finally block.
        temp.registerClcObjects(outputs);

        if(outputs.size() < 2) {
            throw new SmallRnaParameterException("Expected at least two output objects when mapping, got " + outputs.size());
        }

        AssemblySequenceClusterSource clusterSource = null;
        NucleotideSequenceList unmapped = null;

        Set<Class<? extends ClcObject>> classes = new HashSet<Class<? extends ClcObject>>();

        // Classes seen are collected only for the error messages. If several cluster outputs
        // appear, the last one wins; extra nucleotide lists are appended into the first one.
        for(ClcObject output : outputs) {
            classes.add(output.getClass());
            if(output instanceof AssemblySequenceClusterSource) {
                clusterSource = (AssemblySequenceClusterSource)output;
            } else if(output instanceof NucleotideSequenceList) {
                if (unmapped == null) {
                    // if output mode is cluster, then unmapped we only will get a single NucleotideSequenceList
                    unmapped = (NucleotideSequenceList)output;
                } else {
                    // but redundancy is nice to handle
                    SequenceIterator it = ((NucleotideSequenceList)output).getSequenceIterator();
                    while(it.hasNext()) {
                        unmapped.addSequence(it.next());
                    }
                }
            }
        }

        if(clusterSource == null) {
            throw new SmallRnaParameterException("Expected sequence cluster list, got " + classes);
        }
        if(unmapped == null) {
            throw new SmallRnaParameterException("Expected nucleotide sequence list, got " + classes);
        }

        // The first read source names both outputs, so trimmedReads must be non-empty; reaching
        // this line with an empty list throws IndexOutOfBoundsException.
        String name = trimmedReads.get(0).getName();
        clusterSource.setName(name);
        unmapped.setName(AlgoOutputNamingTools.createExtraTaggedName(name, "(without spike-ins)"));

        return new MappingResult(clusterSource, unmapped);
    }

    private SpikeInTable buildTable(List<SequenceSource> trimmedReads, MappingResult mapped) throws SmallRnaParameterException {

        AssemblySequenceClusterSource clusterSource = mapped.getClusterSource();
        // The sample name defaults to the cluster output's name, which mapToSpikeIns set from the
        // first read source, and is replaced by a name recovered from the trim reads when one is
        // found.
        String sampleName = clusterSource.getName();
        if(trimmedReads.size() > 0) {
            String trimName = CombineReportUtils.tryGetSampleNameFromTrimReads(trimmedReads.get(0));
            if (trimName != null) {
                sampleName = trimName;
            }
        }

        SpikeInTableBuilder builder = new SpikeInTableBuilder(sampleName);
        // Each cluster holds the reads mapped to one spike-in, keyed by its main sequence name,
        // and all unmapped reads count as other. For clusters A with 120 reads and B with 30, and
        // 850 unmapped reads, the table gets A=120, B=30, other=850.
        for(ClcObject po : clusterSource.getAllClusters()) {

            if(!(po instanceof AssemblySequenceCluster)) {
                throw new SmallRnaParameterException("Got unexpected output from read mapping: " + po.getClass());
            }
            AssemblySequenceCluster cluster = (AssemblySequenceCluster)po;
            builder.addCount(cluster.getMainSequence().getName(), cluster.getReadCount());
        }
        builder.setOtherReads(mapped.getSequenceList().size());

        return builder.build();
    }

    /**
     * Pairs the cluster output with the unmapped-read list so mapToSpikeIns can return both.
     */
    private static class MappingResult {

        private final AssemblySequenceClusterSource clusterSource;
        private final NucleotideSequenceList sequenceList;

        public MappingResult(AssemblySequenceClusterSource clusterSource, NucleotideSequenceList sequenceList) {
            this.clusterSource = clusterSource;
            this.sequenceList = sequenceList;
        }

        public AssemblySequenceClusterSource getClusterSource() {
            return clusterSource;
        }

        public NucleotideSequenceList getSequenceList() {
            return sequenceList;
        }
    }

}
