/*
 * Imports files in the native CLC object format and posts the imported objects on one output
 * channel. calculate resolves the "clc" import plugin and walks the selected files. It unpacks zip
 * archives into a temporary directory and hands each plain file, and each .clc file found in an
 * archive, to importFile. importFile calls the plugin and records where each object came from.
 * Parameters are read through ClcFormatImportParameters, which createParameters also supplies as
 * the interpreter, and the algorithm accepts no input objects.
 */
package com.zalvevio.progene.base.algo;

import com.zalvevio.api.base.algo.ImportAlgo;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcFormatImportParameters;
import com.zalvevio.api.base.algorithm.parameter.NoInputAlgo;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.io.ImportUtils;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.HashedMap;
import org.apache.commons.io.FilenameUtils;

@NonExclusive(maxThreads = 1, minThreads = 1)
public class ClcFormatImportAlgo extends Algo implements NoInputAlgo, ImportAlgo
{
    public static final double VERSION = 1.0d;
    public static long SERIAL_ID = 5813;
    /**
     * The single output channel, which the constructor registers and calculate posts the imported
     * objects on.
     */
    public static final ChannelDescription<ClcObject> IMPORTED_OBJECTS_CHANNEL = new ChannelDescription<>("Imported CLC objects", "Imported CLC objects", ClcObject.class, "imported-objects");


    public ClcFormatImportAlgo(ApplicationContext context)
    {
        super(context);
        addOutputChannel(IMPORTED_OBJECTS_CHANNEL.createDefaultOutputChannel());
    }


    @Override // com.zalvevio.api.base.algorithm.Algo
    public String getName()
    {
        return "CLC Object importer";
    }


    @Override // com.zalvevio.api.base.algorithm.Algo
    public String getClassKey()
    {
        return "clc_import";
    }


    @Override // com.zalvevio.api.base.algorithm.Algo
    public double getVersion()
    {
        return VERSION;
    }

    @Override
    public int getPriority()
    {
        return 1000;
    }

    /**
     * Being protected, this method can be overridden by a subclass. Both calculate and
     * getInterpreter go through it, so they wrap the parameters the same way.
     */
    protected ClcFormatImportParameters createParameters(AlgoParameters params)
    {
        return new ClcFormatImportParameters(params);
    }


    @Override // com.zalvevio.api.base.algo.ImportAlgo
    public boolean canImportAllTypes()
    {
        return true;
    }


    /**
     * Because canImportAllTypes returns true, there is no type list to give, and this method
     * throws IllegalStateException if it is called.
     */
    @Override // com.zalvevio.api.base.algo.ImportAlgo
    public Collection<? extends Class<? extends ClcObject>> getImportTypes()
    {
        throw new IllegalStateException();
    }


    @Override // com.zalvevio.api.base.algo.ImportAlgo
    public String getFilesKey()
    {
        // Key of the parameter under which the files to import are selected.
        return ClcFormatImportParameters.getSelectedFilesKey();
    }


    @Override // com.zalvevio.api.base.algorithm.Algo
    public void checkParametersAndInput(Target<String> errors)
    {
        super.checkParametersAndInput(errors);
        // Any input object is reported as an error, since the files to import come from the
        // parameters.
        if (getInputObjectsIteratorProvider().size() != 0)
        {
            errors.put("No input allowed");
        }
    }


    @Override // com.zalvevio.api.base.algorithm.Algo
    public void calculate(OutputHandler outputHandler, CallableExecutor executor) throws AlgoException, InterruptedException
    {
        Activity parent = getActivity();
        ClcFormatImportParameters parameters = createParameters(getParameters());
        // The plugin is looked up by the id "clc" on each run. Without it no file can be read, so
        // the run fails before any file is touched.
        ImportPlugin environmentPlugin = getApplicationContext().getImportPluginManager().getImportPlugin(getApplicationContext(), "clc");
        if (environmentPlugin == null)
        {
            throw new AlgoException("CLC object import plugin was not found");
        }
        List<File> files = parameters.importObjectRefs.getFiles();
        List<ClcObject> objects = new ArrayList<>();
        for (File file : files)
        {
            // Each selected file gets an equal share of the parent progress; with four files, each
            // child activity covers 0.25. Every .clc file inside one archive reports to that same
            // child.
            Activity importFileActivity = parent.getChildActivity(1.0d / files.size());
            // Files whose extension is not in the supported zip list go straight to importFile;
            // archives are unpacked first.
            if (!FilenameUtils.isExtension(file.getName(), FileUtil.SUPPORTED_ZIP_EXTENSIONS))
            {
                objects.add(importFile(environmentPlugin, file, outputHandler, importFileActivity));
            }
            else
            {
                File dir = null;
                try
                {
                    // Archive contents go to a fresh temporary directory. Only top-level entries
                    // ending in .clc are imported, because listFiles does not descend into
                    // subdirectories.
                    dir = FileUtil.getTempDir(null, "import");
                    FileUtil.openArchiveFile(file, dir);
                    File[] clcFiles = dir.listFiles((rdir, name) -> FilenameUtils.isExtension(name, "clc"));
                    for (File zipfile : clcFiles)
                    {
                        objects.add(importFile(environmentPlugin, zipfile, outputHandler, importFileActivity));
                    }
                }
                catch (IOException e)
                {
                    // A failure while unpacking becomes an AlgoException that names the archive,
                    // not the inner file.
                    throw new AlgoException("File could not be imported (" + file.getName() + ")", e);
                }
                finally
                {
                    // Runs whether the import succeeded or threw, so the unpacked copies do not
                    // outlive this file's import.
                    FileUtil.deleteDirectory(dir);
                }
            }
        }
        // Usage counts are raised before post and lowered after it, so the objects are counted as
        // in use while the output handler receives them.
        objects.stream().forEach(ClcObject::increaseUsage);
        post(IMPORTED_OBJECTS_CHANNEL, outputHandler, objects);
        objects.stream().forEach(ClcObject::decreaseUsage);
        // Progress is set to complete only after every file has been posted.
        parent.setProgress(1.0d);
    }


    /**
     * Imports one file through the plugin and expects exactly one object back; zero or several
     * results throw IllegalStateException.
     */
    private ClcObject importFile(ImportPlugin environmentPlugin, File file, OutputHandler outputHandler, Activity activity) throws AlgoException, InterruptedException
    {
        Map<String, Object> parameters = new HashedMap<>();
        parameters.put("file", file);
        // The plugin options carry the file itself and ignoreUsageCache set to true; the first
        // doImport argument is passed as null.
        parameters.put("ignoreUsageCache", true);

        ClcObject[] outputs;

        try
        {
            outputs = environmentPlugin.doImport(null, file.getName(), parameters, activity);
        } catch (IOException | ParseException | PersistenceException e)
        {
            // Read, parse and persistence failures are all turned into one AlgoException that
            // names the file.
            throw new AlgoException("File could not be imported (" + file.getName() + ")", e);
        }

        if (outputs.length != 1)
        {
            throw new IllegalStateException();
        }

        ClcObject output = outputs[0];

        // Adds a history entry recording the source file to the imported object before it is
        // returned.
        ImportUtils.addOriginHistoryEntry(file, output, getApplicationContext());

        return output;
    }

    @Override // com.zalvevio.api.base.algorithm.Algo
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters params)
    {
        return createParameters(params);
    }
}
