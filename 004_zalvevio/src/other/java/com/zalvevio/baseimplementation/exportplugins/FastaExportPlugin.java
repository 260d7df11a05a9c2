/*
 * Exports sequences, sequence lists, assembly cluster sources and symbol tracks as FASTA.
 * canExport accepts a set whose inputs are all protein-like or all nucleotide-like. getParameters
 * creates and stores the parameter object whose trim flag doExport reads later. doExport flattens
 * every input object into one stream of symbol sources, optionally trims them, counts the expected
 * sequences for progress, and passes all of it to FastaWriter with name headers. Trimming only
 * happens if getParameters was called on this instance before doExport.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.FastaExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.io.parser.FastaWriter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TrimTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.baseimplementation.importplugins.FastaFileFilter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Export sequences in fasta format
 */
public class FastaExportPlugin extends ExportPlugin {

    /**
     * Name of plugin group.
     */
    public static final String PLUGIN_GROUP = "free";
    /**
     * This field is set only by getParameters and read in doExport; while it is null, doExport
     * never trims.
     */
    private FastaExportAlgoParameters exportParameters = null;

    /**
     * Can understand all types of sequences and sequence lists
     */
    @Override
    public boolean canExport(Class<?>[] classToBeExported) {

        int nProt = 0;
        int nNuc = 0;

        // A null or empty array returns false.
        if (classToBeExported != null && classToBeExported.length > 0) {
            int n = classToBeExported.length;
            // SymbolTrack counts toward both totals, so tracks can join either kind:
            // [ProteinSequence, SymbolTrack] gives nProt=2 of n=2 and passes, while
            // [ProteinSequence, NucleotideSequence] gives 1 and 1 of 2 and fails.
            for (Class<?> cl : classToBeExported) {
                if (isProteinType(cl)) {
                    nProt++;
                }
                if (isNucleotideType(cl)) {
                    nNuc++;
                }
            }
            // All protein types or all nucleotide types
            return nNuc == n || nProt == n;
        }
        return false;
    }

    private static boolean isProteinType(Class<?> cl) {
        return ProteinSequence.class.isAssignableFrom(cl)
                || ProteinSequenceList.class.isAssignableFrom(cl)
                || SymbolTrack.class.isAssignableFrom(cl);
    }

    /**
     * Only this check accepts assembly cluster sources, so they can never be exported together
     * with protein inputs.
     */
    private static boolean isNucleotideType(Class<?> cl) {
        return NucleotideSequence.class.isAssignableFrom(cl)
                || NucleotideSequenceList.class.isAssignableFrom(cl)
                || AssemblySequenceClusterSource.class.isAssignableFrom(cl)
                || SymbolTrack.class.isAssignableFrom(cl);
    }

    @Override
    public ClcFileFilter createFileFilter() {
        return new FastaFileFilter();
    }

    @Override
    public boolean doExport(ClcObject[] objectToBeExported, BufferedOutputStream target, Map<String, Object> exportSettings, Activity activity) throws IOException, PersistenceException {
        if (objectToBeExported != null) {
            // Descriptions are included unless the settings map holds an explicit false under
            // include_description; a missing map or key keeps the default of true.
            boolean include_description = true;
            if (exportSettings != null) {
                Boolean b = (Boolean) exportSettings.get("include_description");
                if (b != null) {
                    include_description = b;
                }
            }
            boolean useTrim = false;
            if (exportParameters != null) {
                useTrim = exportParameters.useTrim.get();
            }
            Iterator<? extends SymbolSource> sources = getSymbolSources(objectToBeExported);
            // Trimming wraps the already flattened stream, so it applies to the sources from every
            // input object alike.
            if (useTrim) {
                sources = trimSources(sources);
            }

            // The total goes to the writer for progress and is computed from the objects
            // themselves, separately from the source stream.
            long total = countSequences(objectToBeExported);
            FastaWriter.writeFasta(sources, target, FastaWriter.HeaderType.NAME, include_description, total, activity);
            // The target is closed here once writing finishes.
            target.close();

            return true;
        }
        // A null object array writes nothing and returns false.
        return false;
    }

    @Override
    public ExportAlgoParameters getParameters(AlgoParameters algoParameters) {
        exportParameters = new FastaExportAlgoParameters(algoParameters);
        return exportParameters;
    }

    /**
     * Return a list of base sequences and clusters in the object to export, and
     * the clusters as base sequences.
     */
    private Iterator<? extends SymbolSource> getSymbolSources(ClcObject[] objectsToExport) {
        // Each object is mapped to its own iterator of sources, and the results are concatenated
        // in input order; objects of any other type contribute nothing instead of causing an
        // error.
        Iterator<Iterator<? extends SymbolSource>> sources = IteratorTools.getMappedIterator(
                IteratorTools.getArrayIterator(objectsToExport), new Mapper<ClcObject, Iterator<? extends SymbolSource>>() {
            @Override
            public Iterator<? extends SymbolSource> getMappingOf(ClcObject input) {
                // The list branch is tested first, so an object matching more than one type is
                // expanded as a list.
                if (input instanceof SequenceList) {
                    return ((SequenceList) input).asIoListofBasicSequences().iterator();
                } else if (input instanceof BasicSequence) {
                    return IteratorTools.getSingletonIterator((BasicSequence) input);
                } else if (input instanceof AssemblySequenceClusterSource) {
                    return getClusterSequences((AssemblySequenceClusterSource) input);
                } else if (input instanceof SymbolTrack) {
                    return getTrackSources((SymbolTrack) input);
                } else {
                    return IteratorTools.getEmptyIterator();
                }
            }
        });
        return Comprehension.flattenIteratorOfIterators(sources);
    }

    private long countSequences(ClcObject[] objectsToExport) {
        long total = 0;
        for (ClcObject o : objectsToExport) {
            // Each branch counts a different unit: sequences via SequenceTools for any
            // SequenceSource, all clusters for a cluster source, and one per chromosome in a
            // track's genome; other objects add zero.
            if (o instanceof SequenceSource) {
                total += SequenceTools.getSequenceCount(SequenceType.ALL, o);
            } else if (o instanceof AssemblySequenceClusterSource) {
                total += ((AssemblySequenceClusterSource) o).getAllClusters().size();
            } else if (o instanceof SymbolTrack) {
                total += ((SymbolTrack) o).getGenome().size();
            }
        }
        return total;
    }

    /**
     * Remove bad regions of the sequences passed to this method.
     */
    private Iterator<? extends SymbolSource> trimSources(Iterator<? extends SymbolSource> sources) {
        // Only BasicSequence sources are trimmed; all other sources pass through unchanged.
        Iterator<SymbolSource> newSources = IteratorTools.getMappedIterator(sources, new Mapper<SymbolSource, SymbolSource>() {
            @Override
            public SymbolSource getMappingOf(SymbolSource o) {
                if (o instanceof BasicSequence) {
                    return trimSequence((BasicSequence) o);
                }
                return o;
            }
        });
        // trimSequence returns null for a sequence with no good region, and this filter drops
        // those entries so they are not written.
        return IteratorTools.getNullFilterIterator(newSources);
    }

    private SymbolSource trimSequence(BasicSequence seq) {
        // Sequences without trim information are written whole.
        if (!TrimTools.isTrimmed(seq)) {
            return seq;
        }
        Region trimRegion = TrimTools.getGoodRegion(seq);
        // An empty good region means nothing is left after trimming, and null tells trimSources to
        // drop the sequence.
        if (trimRegion.getSize() == 0) {
            return null;
        }
        // The subsequence runs from the smallest position of the region's first position to the
        // largest of its last position.
        return SequenceTools.getSubSequence(seq, trimRegion.getFirstPos().getMin(), trimRegion.getLastPos().getMax());
    }

    /**
     * Return an iterator of all cluster sequences of the specified source,
     * both empty and non-empty.
     */
    private Iterator<BasicSequence> getClusterSequences(AssemblySequenceClusterSource clusterSource) {
        // The clusters' main sequences come first and the empty clusters follow, so both appear in
        // the output in that order.
        Iterator<AssemblySequenceCluster> allClusters = clusterSource.getClusters().iterator();
        Iterator<BasicSequence> seqs = IteratorTools.getMappedIterator(allClusters, new Mapper<AssemblySequenceCluster, BasicSequence>() {
            @Override
            public BasicSequence getMappingOf(AssemblySequenceCluster input) {
                return input.getMainSequence();
            }
        });
        Iterator<BasicSequence> empty = IteratorTools.upcast(clusterSource.getEmptyClusters().iterator());
        return Comprehension.flattenIterators(seqs, empty);
    }

    /**
     * Return an iterator of all chromosome tracks from the specified source.
     */
    private Iterator<SymbolSource> getTrackSources(SymbolTrack track) {
        // One source is produced per chromosome of the track's genome, which matches the
        // per-chromosome count in countSequences.
        return IteratorTools.getMappedIterator(track.getGenome().iterator(), new Mapper<Chromosome, SymbolSource>() {
            @Override
            public SymbolSource getMappingOf(Chromosome t) {
                return track.getTracklet(t).asSymbolSource();
            }
        });
    }

    /**
     * getVersion
     *
     * @return Returns the version of the plugin
     */
    @Override
    public double getVersion() {
        return 1.1;
    }

    /**
     * getName
     *
     * @return Returns the name should be used in graphical interfaces
     */
    @Override
    public String getName() {
        return "Fasta";
    }

    @Override
    public String getDescription() {
        return "Export sequences and sequence lists in fasta format";
    }

    @Override
    public String getClassKey() {
        return "fasta";
    }
}
