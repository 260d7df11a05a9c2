package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.SimpleAlgoExecuter;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.base.util.iterator.SequenceIterator;
import com.zalvevio.api.clc.datatypes.smallrnaanalysis.SpikeInTable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoFacade;
import com.zalvevio.api.genomics.base.smallrnaanalysis.CombineReportUtils;
import com.zalvevio.genomics.base.smallrnaanalysis.spikein.SpikeInException;
import com.zalvevio.genomics.base.smallrnaanalysis.spikein.SpikeInTableBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Counts reads mapping to specified spike-in sequences.
 */
public class SpikeInCounter {
    private final ApplicationContext applicationContext;

    /**
     * Constructor for an instance of {@link SpikeInCounter}.
     *
     * @param context  The application context.
     */
    public SpikeInCounter(ApplicationContext context) {
        this.applicationContext = context;
    }

    /**
     * Counts the reads mapping to each spike-in.
     *
     * @param reads  Reads to analyze.
     * @param spikeInsList  The sequence list containing spikeins.
     * @param activity  Used for reporting progress.
     *
     * @return  The output information from the analysis.
     *
     * @throws SpikeInException
     * @throws InterruptedException
     */
    public SpikeInCounterResults countSpikeIns(List<SequenceSource> reads, SequenceList spikeInsList, Activity activity) throws AlgoException, InterruptedException, SpikeInException {
        TemporaryObjectManager tom = new TemporaryObjectManager();

        try {
            // First identify spikeins based on read mapping
            double mapReadsRelativeProgress = 0.5;
            // Mapping takes half of the parent activity's progress range.
            Activity mapReadsActivity = activity.getChildActivity(mapReadsRelativeProgress);
            SpikeInReadMapping spikeInReadMapping = mapReadsToSpikeIns(reads, spikeInsList, tom, mapReadsActivity);
    
            // Count the reads mapped to each spike-in
            SpikeInTable spikeInTable = buildTable(reads, spikeInReadMapping);
    
            // cleanup
            AssemblySequenceClusterSource mappedReads = spikeInReadMapping.getMappedReads();
            tom.disposeClcObject(mappedReads);
            NucleotideSequenceList unmappedReads = spikeInReadMapping.getUnmappedReads();
            // the unmapped are passed on to the next step
            tom.deregisterClcObject(unmappedReads);
            
            // The caller owns the returned unmapped list and is responsible for disposing it.
            return new SpikeInCounterResults(spikeInTable, unmappedReads);
        }
        finally {
            // Disposes every output registered at the mapping step that was not deregistered,
            // including on any exception, so a failed run leaves no temporary objects behind.
            tom.disposeAll();
        }
    }

    private SpikeInReadMapping mapReadsToSpikeIns(List<SequenceSource> reads, SequenceList spikeInsList, TemporaryObjectManager tom, Activity activity) throws InterruptedException, SpikeInException {
        activity.setCurrentActivity("Mapping to spike-in list");

        Algo readMappingAlgo = ReadMappingAlgoFacade.getInstance().createReadMappingAlgo(this.applicationContext);
        AlgoParameters readMappingAlgoParameters = readMappingAlgo.createNewDefaultParameterObject();
        readMappingAlgo.setParameters(readMappingAlgoParameters);

        ReadMappingParameters readMappingParameters = new ReadMappingParameters(readMappingAlgoParameters);
        readMappingParameters.references.putClcObject(spikeInsList);
        // A read counts as mapped only if at least 90% of its length aligns, e.g. 18 of a 20-nt
        // read, at 90% similarity or more.
        readMappingParameters.lengthFraction.put(0.9);
        readMappingParameters.similarityFraction.put(0.9);
        // Without this the mapping yields no nucleotide sequence list and the check below fails.
        readMappingParameters.collectUnmapped.put(true);
        // Cluster output gives the AssemblySequenceClusterSource that is required below and whose
        // clusters are counted in buildTable.
        readMappingParameters.outputMode.put(ReadMappingParameters.OutputMode.CLUSTER);

        // Collect output objects from read mapping
        SimpleAlgoExecuter executor = new SimpleAlgoExecuter();
        try {
            executor.executeAndThrowExceptions(readMappingAlgo, readMappingAlgoParameters, reads, activity);
        }
        catch (InterruptedException ex) {
            // Rethrown unwrapped so a cancelled run is not reported as a mapping failure; this
            // catch must stay before the one for Exception.
            throw ex;
        }
        catch (Exception ex) {
            throw new SpikeInException("Failed to map to spike-ins", ex);
        }

        List<? extends ClcObject> outputObjects = executor.getOutputObjects();

        // Registered before any validation below, so the throws for missing or malformed outputs
        // still get these objects disposed.
        tom.registerClcObjects(outputObjects);

        // Map the output objects based on type
        if (outputObjects.size() < 2) {
            // Fewer than two outputs cannot hold both the mapped clusters and the unmapped list.
            throw new SpikeInException("Expected at least two output objects when mapping, got " + outputObjects.size());
        }

        AssemblySequenceClusterSource mappedReads = null;
        NucleotideSequenceList unmappedReads = null;
        Set<Class<?>> outputObjectClasses = new HashSet<Class<?>>();
        for (ClcObject outputObject : outputObjects) {
            if (outputObject instanceof AssemblySequenceClusterSource) {
                // If several cluster outputs appear, only the last one is kept.
                mappedReads = (AssemblySequenceClusterSource) outputObject;
            }
            else if (outputObject instanceof NucleotideSequenceList) {
                // The first unmapped list becomes the target; sequences of any further lists are
                // appended to it.
                if (unmappedReads == null) {
                    unmappedReads = (NucleotideSequenceList) outputObject;
                }
                else {
                    // Append
                    MovableSequenceIterator sequenceIterator = ((NucleotideSequenceList) outputObject).getSequenceIterator();
                    while (((SequenceIterator) sequenceIterator).hasNext()) {
                        Sequence seq = ((SequenceIterator) sequenceIterator).next();
                        // The appended sequence comes from createObject() because the source list
                        // stays registered and is disposed at the end.
                        Sequence copyOfSequence = (Sequence) seq.createObject();
                        unmappedReads.addSequence(copyOfSequence);
                    }
                }
            }
            //else skip
            outputObjectClasses.add(outputObject.getClass());
        }

        if (mappedReads == null) {
            throw new SpikeInException("Expected sequence cluster list, got " + outputObjectClasses);
        }

        if (unmappedReads == null) {
            throw new SpikeInException("Expected nucleotide sequence list, got " + outputObjectClasses);
        }

        // Assumes at least one read source; get(0) throws on an empty list.
        String firstReadName = reads.get(0).getName();
        mappedReads.setName(firstReadName);

        String unmappedName = AlgoOutputNamingTools.createExtraTaggedName(firstReadName, "(without spike-ins)");
        unmappedReads.setName(unmappedName);

        return new SpikeInReadMapping(mappedReads, unmappedReads);
    }

    private SpikeInTable buildTable(List<SequenceSource> reads, SpikeInReadMapping spikeInReadMapping) throws SpikeInException {
        AssemblySequenceClusterSource mappedReads = spikeInReadMapping.getMappedReads();

        // Defaults to the first read's name set during mapping; a sample name recovered from
        // trimmed reads takes precedence.
        String sampleName = mappedReads.getName();
        if (reads.size() > 0) {
            SequenceSource read = reads.get(0);
            String tryOriginalSampleName = CombineReportUtils.tryGetSampleNameFromTrimReads(read);
            if (tryOriginalSampleName != null) {
                sampleName = tryOriginalSampleName;
            }
        }

        SpikeInTableBuilder tableBuilder = new SpikeInTableBuilder(sampleName);

        List<ClcObject> clusters = mappedReads.getAllClusters();
        for (ClcObject each : clusters) {
            if (each instanceof AssemblySequenceCluster) {
                AssemblySequenceCluster asc = (AssemblySequenceCluster) each;
                String spikeIn = asc.getMainSequence().getName();

                // now, the read count for each of the clusters corresponds to the number of reads
                // matching the individual spike-in!
                int readCount = asc.getReadCount();

                // add to table
                tableBuilder.addSpikeInCount(spikeIn, readCount);
            }
            else {
                // Any non-cluster entry aborts the whole table rather than being skipped.
                throw new SpikeInException("Got unexpected output from read mapping: " + each.getClass());
            }
        }

        // the number of unmapped is given by the size of the 'unmapped' sequence list
        NucleotideSequenceList unmappedReads = spikeInReadMapping.getUnmappedReads();
        // Counts the sequences in the merged unmapped list, so reads from every unmapped output
        // are included.
        int unmappedReadsCount = unmappedReads.size();

        // set unmapped number
        tableBuilder.setNotMappedToSpikeInCount(unmappedReadsCount);

        return tableBuilder.done();
    }

    /**
     * Simple data holder class for the result of mapping reads to the spike-in list.
     */
    private static class SpikeInReadMapping {
        /**
         * The reads that mapped to spike-ins.
         */
        private final AssemblySequenceClusterSource mappedReads;

        /**
         * The reads that did not map to spike-ins.
         */
        private final NucleotideSequenceList unmappedReads;

        /**
         * Constructor.
         *
         * @param mappedReads  The reads that mapped to spike-ins.
         * @param unmappedReads  The reads that did not map to spike-ins.
         */
        public SpikeInReadMapping(AssemblySequenceClusterSource mappedReads, NucleotideSequenceList unmappedReads) {
            this.mappedReads = mappedReads;
            this.unmappedReads = unmappedReads;
        }

        /**
         * @return  The reads that mapped to spike-ins.
         */
        public AssemblySequenceClusterSource getMappedReads() {
            return this.mappedReads;
        }

        /**
         * @return  The reads that did not map to spike-ins.
         */
        public NucleotideSequenceList getUnmappedReads() {
            return this.unmappedReads;
        }
    }
}
