/*
 * Exports sequences, sequence lists, assembly clusters and symbol tracks as FASTA by turning every
 * input into one flat stream of SymbolSource items for FastaWriter. getInputIterator expands each
 * object into its sequences, trimSymbolSource optionally replaces trimmed sequences with their
 * good region, and countSequences supplies the total passed to the writer. Trimming depends on
 * state shared between calls: getParameters stores the FastaExportAlgoParameters it creates, and
 * doExport reads useTrim from it. Trimming therefore only happens when getParameters ran on this
 * instance first.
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
import com.zalvevio.baseimplementation.importplugins.filters.FastaFilter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class FastaExportPlugin extends ExportPlugin
{

    public FastaExportPlugin()
    {
        fastaParameters = null;
    }

    public boolean canExport(Class<?> objectTypes[])
    {
        int protein = 0;
        int nucleotide = 0;
        // Null or empty input is rejected. A SymbolTrack counts as both protein and nucleotide, so
        // tracks combine with either kind. The set passes only if every type falls on the same
        // side, so mixing protein and nucleotide inputs is rejected.
        if(objectTypes == null || objectTypes.length <= 0)
            return false;
        int totalCount = objectTypes.length;
        for(Class<?> objectType : objectTypes)
        {
            if(isProtein(objectType))
                protein++;
            if(isNucleotide(objectType))
                nucleotide++;
        }

        return nucleotide == totalCount || protein == totalCount;
    }

    private static boolean isProtein(Class<?> clazz)
    {
        return ProteinSequence.class.isAssignableFrom(clazz) || ProteinSequenceList.class.isAssignableFrom(clazz) || SymbolTrack.class.isAssignableFrom(clazz);
    }

    private static boolean isNucleotide(Class<?> clazz)
    {
        return NucleotideSequence.class.isAssignableFrom(clazz) || NucleotideSequenceList.class.isAssignableFrom(clazz) || AssemblySequenceClusterSource.class.isAssignableFrom(clazz) ||
            SymbolTrack.class.isAssignableFrom(clazz);
    }

    public ClcFileFilter createFileFilter()
    {
        return new FastaFilter();
    }

    @Override
    public boolean doExport(ClcObject[] objects, BufferedOutputStream stream, Map<String, Object> settings, Activity act) throws IOException, PersistenceException
    {
        if( objects != null )
            {
                // Descriptions are written unless settings maps include_description to false; a
                // missing settings map or key keeps the default.
                boolean includeDescription = true;
                if( settings != null )
                {
                    Boolean b = (Boolean) settings.get( "include_description" );
                    if( b != null)
                        includeDescription = b.booleanValue();
                }

                boolean useTrim = false;
                // Without a prior getParameters call, fastaParameters is null and trimming stays
                // off.
                if( fastaParameters != null )
                    useTrim = fastaParameters.useTrim.get().booleanValue();

                Iterator<? extends SymbolSource> symbolSourceIterator = getInputIterator(objects);

                // Trimming is applied after expansion, so it reaches sequences inside lists and
                // clusters as well as single sequences.
                if( useTrim )
                    symbolSourceIterator = trimSymbolSource( symbolSourceIterator );

               // The count is taken from the original objects, not from the trimmed stream, so
               // sequences dropped by trimming are still counted.
               long sequenceCount = countSequences( objects );

                FastaWriter.writeFasta(symbolSourceIterator, stream, FastaWriter.HeaderType.NAME, includeDescription, sequenceCount, act);
                stream.close();
                return true;
            } else
            {
                return false;
            }
    }

    @Override
    public ExportAlgoParameters getParameters(AlgoParameters parameters)
    {
        // The created parameters are kept so that the next doExport on this instance can read the
        // trim option.
        FastaExportAlgoParameters ret = new FastaExportAlgoParameters( parameters );
        fastaParameters = ret;
        return ret;
    }

    private Iterator<? extends SymbolSource> getInputIterator(ClcObject [] obj)
    {
        Iterator<ClcObject> input = IteratorTools.getArrayIterator(obj);
        return Comprehension.flattenIteratorOfIterators(
                                         IteratorTools.getMappedIterator(
                     input, new Mapper<ClcObject, Iterator<? extends SymbolSource>>()
                     {
                         public Iterator<? extends SymbolSource> getMappingOf(ClcObject source)
                         {
                             // Lists are tested before single sequences. Each object expands to
                             // its own iterator, and these are chained in input order. An object
                             // of no handled type yields an empty iterator and contributes
                             // nothing.
                             if(source instanceof SequenceList)
                                 return ((SequenceList)source).asIoListofBasicSequences().iterator();
                             if(source instanceof BasicSequence)
                                     return IteratorTools.getSingletonIterator((BasicSequence)source);
                             if( source instanceof AssemblySequenceClusterSource )
                                 return getMainSequenceIterator( (AssemblySequenceClusterSource) source);
                             if( source instanceof SymbolTrack )
                                 return getTrackletIterator( (SymbolTrack) source );
                             return IteratorTools.getEmptyIterator();
                         }

                     }
                                    )
                                            );
    }

    private long countSequences(ClcObject[] objects) {
        long sum = 0;
        for (ClcObject o : objects) {
            // Sequence sources are counted via SequenceTools, cluster sources by their number of
            // clusters, and tracks by the number of chromosomes in their genome. Other objects add
            // zero.
            if (o instanceof SequenceSource)
                sum += SequenceTools.getSequenceCount(SequenceType.ALL, o);
            else if (o instanceof AssemblySequenceClusterSource)
                sum += ((AssemblySequenceClusterSource)o).getAllClusters().size();
            else if (o instanceof SymbolTrack)
                sum += ((SymbolTrack)o).getGenome().size();
        }
        return sum;
    }

    private Iterator<? extends SymbolSource> trimSymbolSource( Iterator<? extends SymbolSource>  iterator )
    {
        // Elements mapped to null are removed by the outer filter, which is how sequences with an
        // empty good region disappear from the output. Sources that are not BasicSequence pass
        // through unchanged.
        return IteratorTools.getNullFilterIterator(
                                    IteratorTools.getMappedIterator(
                                     iterator, new Mapper<SymbolSource, SymbolSource>()
             {
                 public SymbolSource getMappingOf(SymbolSource source)
                 {
                     if( source instanceof BasicSequence )
                         return getTrimmedSymbolSource((BasicSequence)source);
                     return source;
                 }

              }
            )
        );
    }

    private SymbolSource getTrimmedSymbolSource( BasicSequence bs )
    {
        // Untrimmed sequences are returned as they are. For a trimmed one, a good region of size
        // zero gives null, which the caller's filter drops. Otherwise the subsequence from the
        // region's first position minimum to its last position maximum is returned.
        if( !TrimTools.isTrimmed( bs ) )
            return bs;
        Region goodRegion = TrimTools.getGoodRegion( bs );
        if(goodRegion.getSize() == 0)
            return null;
        return SequenceTools.getSubSequence(bs, goodRegion.getFirstPos().getMin(), goodRegion.getLastPos().getMax());
    }

    private Iterator<BasicSequence> getMainSequenceIterator(AssemblySequenceClusterSource source)
    {
        // The clusters' main sequences come first, followed by the empty clusters upcast to
        // BasicSequence, all in one iterator.
        Iterator<AssemblySequenceCluster> iterator1 = source.getClusters().iterator();
        Iterator<BasicSequence> clusters = IteratorTools.getMappedIterator(iterator1,new Mapper<AssemblySequenceCluster, BasicSequence>()
                {
                    public BasicSequence getMappingOf(AssemblySequenceCluster source)
                    {
                        return source.getMainSequence();
                    }
                }
        );

        Iterator<BasicSequence> emptyClusters = IteratorTools.upcast(source.getEmptyClusters().iterator());
        return Comprehension.flattenIterators(clusters, emptyClusters);
    }

    private Iterator<SymbolSource> getTrackletIterator(final SymbolTrack track)
    {
        // Each chromosome in the track's genome becomes one FASTA record, taken from that
        // chromosome's tracklet.
        return IteratorTools.getMappedIterator(track.getGenome().iterator(), new Mapper<Chromosome, SymbolSource>()
        {
            public SymbolSource getMappingOf(Chromosome chromosome)
            {
                return track.getTracklet( chromosome ).asSymbolSource();
            }
        });
    }



    public double getVersion()
    {
        return 1.1D;
    }

    public String getName()
    {
        return "Fasta";
    }

    public String getDescription()
    {
        return "Export sequences and sequence lists in fasta format";
    }

    public String getClassKey()
    {
        return "fasta";
    }

    /**
     * Set only by getParameters; it stays null until then, which leaves trimming off.
     */
    private FastaExportAlgoParameters fastaParameters;
    public static final String PLUGIN_GROUP = "free";



}
