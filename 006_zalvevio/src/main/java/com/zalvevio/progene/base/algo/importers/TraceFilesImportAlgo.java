/*
 * Imports a list of trace files as nucleotide sequences, using the import plugin registered under
 * "trace". calculate reads the file list from the import parameters and imports each file in turn
 * through doImport. doImport adds an origin history entry whose path is resolved through the cloud
 * downloads set beforehand with setCloudDownloads. All sequences are collected first and then
 * posted together on the single output channel. The algorithm takes no input objects and is
 * limited to one thread.
 */
package com.zalvevio.progene.base.algo.importers;

import com.zalvevio.api.base.algo.cloud.CloudDownloadAwareAlgo;
import com.zalvevio.api.base.algo.cloud.CloudDownloads;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.NoInputAlgo;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.io.ImportUtils;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.algo.ImportAlgo;
import com.zalvevio.api.clc.base.algo.cloud.CloudDownloadsHolder;
import com.zalvevio.api.clc.base.algorithm.parameter.ImportParameters;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Algorithm for importing trace files as nucleotide sequences
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class TraceFilesImportAlgo extends Algo implements NoInputAlgo, ImportAlgo, CloudDownloadAwareAlgo
{
    /**
     * Returned by getClassKey as the algorithm's class key.
     */
    private static final String ID = "trace_files_import";
    public static final double VERSION = 1.0;
    public static long algoVersionUID = 695L;
    
    /**
     * Shared by the output channel and getImportTypes, so the declared import type and the posted
     * type stay the same.
     */
    private static final Class<NucleotideSequence> OUTPUT_TYPE = NucleotideSequence.class;
    
    /**
     * Output channel for the imported sequences.
     */
    public static final ChannelDescription<NucleotideSequence> OUTPUT
            = new ChannelDescription<>("Imported Sequences", "Imported Sequences", OUTPUT_TYPE, "imported-sequences");
    
    /**
     * Starts empty and is filled only through setCloudDownloads; doImport reads its path function
     * for every file.
     */
    private final CloudDownloadsHolder cloudDownloadsHolder = new CloudDownloadsHolder();

    
    public TraceFilesImportAlgo(ApplicationContext applicationContext)
    {
        // The output channel must be registered here because post in calculate writes to OUTPUT.
        super(applicationContext);

        //add in the output channel
        addOutputChannel(OUTPUT.createDefaultOutputChannel());
    }
    
    @Override
    public String getName()
    {
        return "Trace files importer";
    }

    @Override
    public String getClassKey()
    {
        return ID;
    }

    @Override
    public double getVersion()
    {
        return VERSION;
    }
    
    @Override
    protected ImportParameters getInterpreter(AlgoParameters parameters)
    {
        return ImportParameters.createTraceParameters(parameters);
    }

    @Override
    public boolean canImportAllTypes()
    {
        // Returning false means only the types from getImportTypes apply, which here is just
        // NucleotideSequence.
        return false;
    }

    @Override
    public Collection<? extends Class<? extends ClcObject>> getImportTypes()
    {
        return Collections.singletonList(OUTPUT_TYPE);
    }

    @Override
    public String getFilesKey()
    {
        return ImportParameters.getTraceFilesKey();
    }
    
    /**
     * Sets the cloud downloads used to resolve the origin paths of imported files.
     * 
     * @param cloudDownloads 
     */
    public void setCloudDownloads(CloudDownloads cloudDownloads)
    {
        cloudDownloadsHolder.setCloudDownloads(cloudDownloads);
    }

    @Override
    public void checkParametersAndInput(Target<String> problems)
    {
        super.checkParametersAndInput(problems);
        // Any input object is reported as a problem, since the sequences come only from the file
        // list in the parameters.
        if (getInputObjectsIteratorProvider().size() != 0)
        {
            problems.put("No input allowed");
        }
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException
    {
        Activity activity = getActivity();
        ImportParameters p = getInterpreter(getParameters());
        // The plugin is looked up on every run; if it is missing, the run fails before any file is
        // read.
        ImportPlugin importPlugin = getApplicationContext().getImportPluginManager().getImportPlugin(getApplicationContext(), "trace");
        if (importPlugin == null) throw new AlgoException("Trace files import plugin was not found");
        
        List<File> allFiles = p.importObjectRefs.getFiles();
        
        List<NucleotideSequence> importedSequences = new ArrayList<>();
        for (File file : allFiles)
        {
            // Each file gets an equal share of the progress, so with 4 files each child activity
            // covers 0.25. With an empty list the loop body never runs, so no division by zero
            // happens and an empty list is posted.
            Activity childActivity = activity.getChildActivity(1.0/allFiles.size());
            NucleotideSequence sequence = doImport(importPlugin, file, handler, childActivity);
            importedSequences.add(sequence);
        }

        // Posting comes after the whole loop, so an exception on any file means no sequences are
        // posted at all.
        post(OUTPUT, handler, importedSequences);
        activity.setProgress(1.0);
    }

    private NucleotideSequence doImport(ImportPlugin importPlugin, File file, OutputHandler handler, Activity activity) throws AlgoException, InterruptedException
    {
        // The object comes back with the type the plugin chose; the cast below throws
        // ClassCastException if it is not a NucleotideSequence.
        ClcObject obj = ImporterTools.doImport(importPlugin, file, handler, activity);
        
        //Adds an origin history entry for the imported file.
        ImportUtils.PathFunction pathFunction = cloudDownloadsHolder.getPathFunction();
        // The entry is added before the object is returned, so every posted sequence carries its
        // origin entry.
        ImportUtils.addOriginHistoryEntry(file, obj, pathFunction, getApplicationContext());
        
        return (NucleotideSequence)obj;
    }

}
