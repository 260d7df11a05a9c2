/*
 * Exports the per-base coverage of a read mapping as tab-separated rows, one chromosome after
 * another, into a single output stream. doExport takes the mapping either directly or from a track
 * list. For each sequence it builds a PerBaseCoverageIterator and walks the whole sequence. When
 * an annotation track is chosen, getAnnotationIntervals supplies sorted feature intervals that
 * restrict which positions are written. The parameters object created by getParameters is kept in
 * exportParameters and read again during export, so getParameters must be called before doExport.
 */
package com.zalvevio.genomics.base.ngsexporter;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackList;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.genomics.base.algo.variation.iterator.MatchListIteratorParameters;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PairedMode;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MappingCoverageExport extends ExportPlugin implements WarningAble
{
    public double getVersion()
    {
        return 1;
    }

    public String getClassKey()
    {
        return "mapping_tsv";
    }

    public String getName()
    {
        return "Mapping coverage";
    }

    public String getDescription()
    {
        return "Export detailed per-base coverage information in tab delimited format";
    }

    public ChannelDescription<ReadMappingObject> canExport()
    {
        return new ChannelDescription<ReadMappingObject>("Read mapping", "Read mapping", ReadMappingObject.class, "input-elements");
    }

    /**
     * Throws IllegalStateException unless the parameters are a MappingCoverageExportParameters.
     * When an annotation track is chosen, each chromosome of each read mapping is checked against
     * each selected feature track. One message is put into checkResult for every pair where the
     * track has no tracklet for that chromosome or rejects it with IllegalArgumentException.
     */
    public void checkParametersAndInput(ClcObject[] objects, ExportAlgoParameters parameters, Target<String> checkResult)
    {
        if (!(parameters instanceof MappingCoverageExportParameters))
            throw new IllegalStateException(getName() + " export algo was provided with an invalid parameters object");
        MappingCoverageExportParameters params = (MappingCoverageExportParameters) parameters;
        if (params.featureTrackKey != null)
        {
            for (ClcObject clcObject : objects)
            {
                if (clcObject instanceof ReadMappingObject)
                {
                    ReadMappingObject readMapping = (ReadMappingObject) clcObject;
                    int numberOfSequences = readMapping.asSequenceMapping().size();
                    for (int seq = 0; seq < numberOfSequences; seq++)
                    {
                        Chromosome chromosome = readMapping.asSequenceMapping().getChromosome(seq);
                        List<ClcObject> objectList = params.featureTrackKey.getClcObjects(getApplicationContext());
                        if (objectList.size() > 0)
                        {
                            for (ClcObject clcObject1 : objectList)
                            {
                                FeatureTrack featureTrack = (FeatureTrack) clcObject1;
                                try
                                {
                                    featureTrack.getTracklet(chromosome);
                                    if (featureTrack.getTracklet(chromosome) == null)
                                        checkResult.put(String.format("%s: %s is not compatible with annotation track %s", getName(), chromosome, featureTrack));
                                }
                                catch (IllegalArgumentException e)
                                {
                                    checkResult.put(String.format("%s: %s is not compatible with annotation track %s", getName(), chromosome, featureTrack));
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    public boolean canExport(Class<?>[] classSet)
    {
        // Accepts exactly one input class, which must be a TrackList or a read mapping type.
        return !(classSet.length != 1) && (TrackList.class.isAssignableFrom(classSet[0]) || ReadMappingObject.class.isAssignableFrom(classSet[0]));
    }

    protected ClcFileFilter createFileFilter()
    {
        return new ClcFileFilter(new String[]{"tsv"}, "Tab separated mapping files (.tsv)");
    }

    public boolean doExport(ClcObject[] objects, BufferedOutputStream out, Map<String, Object> map, Activity activity) throws IOException, PersistenceException, InterruptedException
    {
        // These iterator settings keep every read: repeats and duplicates are not skipped, all
        // paired reads are used, and writes are not optimized.
        MatchListIteratorParameters par = new MatchListIteratorParameters()
        {
            public boolean getSkipRepeats()
            { return false; }

            public boolean getSkipDuplicates()
            { return false; }

            public int getSkipRepeatRegionMinimumLength()
            { return -1; }

            public PairedMode getPairedMode()
            { return PairedMode.USE_ALL; }

            @Override public boolean optimizeWrites()
            {
                return false;
            }
        };
        ReadMappingObject readMapping = null;
        List<VariantTrack> variantTracks = new ArrayList<VariantTrack>();
        Genome genome = null;
        // A track list is searched for its first read mapping track.
        if (objects[0] instanceof ReadMappingObject)
            readMapping = (ReadMappingObject) objects[0];
        else
        {
            // Take the first read mapping track; variant tracks are skipped
            for (Track track : ((TrackList) objects[0]).getTracks())
            {
                if (track instanceof VariantTrack || readMapping != null)
                    continue;
                if (track instanceof ReadMappingObject)
                    readMapping = (ReadMappingObject) track;
            }
        }

        // Returns false with a warning instead of throwing, so the reason is available through
        // getWarnings.
        if (readMapping == null)
        {
            warnings.add("No mapping object found in the track list");
            return false;
        }

        if (!variantTracks.isEmpty())
            genome = ((MatchTrack) readMapping).getGenome();

        // Each sequence of the mapping is written in turn to the same stream, so the rows of all
        // chromosomes follow one another in one file.
        int size = readMapping.asSequenceMapping().size();
        for (int i = 0; i < size; i++)
        {
            List<VariantTracklet> tracklets = new ArrayList<VariantTracklet>();
            for (VariantTrack vt : variantTracks)
                tracklets.add(vt.getTracklet(genome.chromosome(i)));
            MatchList matchList = readMapping.asSequenceMapping().getMatchList(i);
            SymbolSource source = readMapping.asSequenceMapping().getMainSequence(i);
            Chromosome chromosome = readMapping.asSequenceMapping().getChromosome(i);
            Activity subActivity = null;
            // Each chromosome gets an equal child share of the progress, for example 1/4 when
            // there are four sequences.
            if (activity != null)
            {
                subActivity = activity.getChildActivity(1.0 / size);
                subActivity.setCurrentActivity("Exporting " + source.getName() + "...");
                try
                {
                    // A stop request ends the export between chromosomes and still returns true,
                    // leaving the rows already written in the stream.
                    activity.checkStop();
                }
                catch (InterruptedException ex)
                {
                    return true;
                }
            }
            // A sequence with no match list gets an empty one of the chromosome's length and
            // circularity, so its positions are still written with zero counts.
            if (matchList == null)
                matchList = FactoryManager.getInstance().getSequenceClusterFactory().createMatchListBuilder(chromosome.getLength(), chromosome.isCircular()).finish(NullActivity.INSTANCE);
            try
            {
                // Usage is raised before the iteration and lowered in finally, so the count stays
                // balanced if the iterator throws.
                matchList.increaseUsage();
                PerBaseCoverageIterator iterator = new PerBaseCoverageIterator(matchList, source, par, out, tracklets, chromosome.getName(), getAnnotationIntervals(chromosome), subActivity);
                // Walks positions 0 up to the sequence length; the iterator fills gaps and
                // trailing insertion rows itself.
                iterator.iterate(0, source.getLength(), false, subActivity);
            }
            finally
            {
                matchList.decreaseUsage();
            }
            if (subActivity != null)
                activity.setProgress((double) i / size);
        }
        return true;
    }

    /**
     * Gathers every interval of every feature in each selected track for this chromosome and sorts
     * them by start, because PerBaseCoverageIterator walks them forward only once. Returns null
     * when no track key is set or the key resolves to no objects, which turns filtering off. Reads
     * exportParameters, so getParameters must have run first.
     */
    private List<Interval> getAnnotationIntervals(Chromosome chromosome)
    {
        if (exportParameters.featureTrackKey != null)
        {
            List<ClcObject> objectList = exportParameters.featureTrackKey.getClcObjects(getApplicationContext());
            if (objectList.size() > 0)
            {
                List<Interval> allIntervals = new ArrayList<Interval>();
                for (ClcObject clcObject : objectList)
                {
                    FeatureTrack featureTrack = (FeatureTrack) clcObject;
                    Iterator<Feature> featureIterator = featureTrack.getTracklet(chromosome).asFeatureIterable().getFeatureIterator();
                    while (featureIterator.hasNext())
                    {
                        Feature feature = featureIterator.next();
                        Iterator<Interval> intervalIterator = feature.getRegion().getIntervalIterator();
                        while (intervalIterator.hasNext())
                            allIntervals.add(intervalIterator.next());
                    }
                }
                Collections.sort(allIntervals, Interval.START_POS_COMPARATOR);
                return allIntervals;
            }
        }
        return null;
    }

    public List<String> getWarnings()
    {
        // Returns a read-only copy, so warnings added later do not change a list already handed
        // out.
        return Collections.unmodifiableList(new ArrayList<String>(warnings));
    }

    public final List<String> warnings = new ArrayList<String>();

    /**
     * Stores the parameters it creates; doExport later reads them through getAnnotationIntervals.
     */
    public ExportAlgoParameters getParameters(AlgoParameters mappingParam)
    {
        exportParameters = new MappingCoverageExportParameters(mappingParam);
        return exportParameters;
    }

    public MappingCoverageExportParameters exportParameters = null;
    public static final String PLUGIN_GROUP = "genomics";
}
