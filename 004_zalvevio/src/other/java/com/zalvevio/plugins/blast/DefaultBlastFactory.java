/*
 * Creates BLAST runners by loading a class by name for each program, in an external and a local
 * variant, and gives each a fresh set of default parameters for its program type. Database
 * listings come from BlastDatabaseRegistry, either wrapped as BlastDatabaseInfo entries or copied
 * as directory names. extractSequences runs the blastdbcmd executable once per requested entry,
 * writing its output to a temp file while the process streams are drained, then reads the file
 * back through the fasta import plugin and gathers every imported sequence into one named list.
 */
package com.zalvevio.plugins.blast;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.blast.BlastDatabaseEntry;
import com.zalvevio.api.base.algorithm.blast.BlastFactory;
import com.zalvevio.api.base.algorithm.blast.BlastProgram;
import com.zalvevio.api.base.algorithm.blast.ExternalBlast;
import com.zalvevio.api.base.algorithm.blast.LocalBlast;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.external.ExternalBlastnParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.external.ExternalBlastpParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.local.LocalBlastnParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.local.LocalBlastpParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.local.LocalBlastxParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.local.LocaltBlastnParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.local.LocaltBlastxParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.ExternalBlastParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.LocalBlastParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.NativeExecutables;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;

public class DefaultBlastFactory extends BlastFactory {

    public static final int UNOBFUSCATED = 0;
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, DefaultBlastFactory.class.getSimpleName());

    /**
     * Returns null when the class cannot be loaded or built, since the reflective failure is only
     * logged, and also for a program value without a case. Only blastn gets nucleotide defaults;
     * tblastn, blastx and tblastx all receive the blastp parameter set.
     */
    @Override
    public ExternalBlast getExternalBlast(BlastProgram program) {
        ExternalBlast in = null;
        // A loaded class that does not implement the target interface fails the cast with a
        // ClassCastException, which is not a ReflectiveOperationException and so is not caught
        // here.
        try {
            switch (program) {
                case blastp:
                    in = (ExternalBlast) (Class.forName("com.zalvevio.plugins.blast.e").getDeclaredConstructor().newInstance());
                    applyExternalBlastpDefaults(in);
                    break;
                case tblastn:
                    in = (ExternalBlast) (Class.forName("com.zalvevio.plugins.blast.g").getDeclaredConstructor().newInstance());
                    applyExternalBlastpDefaults(in);
                    break;
                case blastn:
                    in = (ExternalBlast) (Class.forName("com.zalvevio.plugins.blast.d").getDeclaredConstructor().newInstance());
                    applyExternalBlastnDefaults(in);
                    break;
                case blastx:
                    in = (ExternalBlast) (Class.forName("com.zalvevio.plugins.blast.f").getDeclaredConstructor().newInstance());
                    applyExternalBlastpDefaults(in);
                    break;
                case tblastx:
                    in = (ExternalBlast) (Class.forName("com.zalvevio.plugins.blast.h").getDeclaredConstructor().newInstance());
                    applyExternalBlastpDefaults(in);
                    break;
            }
        } catch (ReflectiveOperationException ex) {
            logger.error("", ex);
        }
        return in;
    }

    /**
     * Same reflective pattern and null results as the external variant, but each program gets its
     * own local parameter class; tblastx sets its parameters inline instead of through a helper.
     */
    @Override
    public LocalBlast getLocalBlast(BlastProgram program) {
        LocalBlast in = null;
        try {
            switch (program) {
                case blastp:
                    in = (LocalBlast) (Class.forName("com.zalvevio.plugins.blast.k").getDeclaredConstructor().newInstance());
                    applyLocalBlastpDefaults(in);
                    break;
                case tblastn:
                    in = (LocalBlast) (Class.forName("com.zalvevio.plugins.blast.m").getDeclaredConstructor().newInstance());
                    applyLocalTblastnDefaults(in);
                    break;
                case blastn:
                    in = (LocalBlast) (Class.forName("com.zalvevio.plugins.blast.j").getDeclaredConstructor().newInstance());
                    applyLocalBlastnDefaults(in);
                    break;
                case blastx:
                    in = (LocalBlast) (Class.forName("com.zalvevio.plugins.blast.l").getDeclaredConstructor().newInstance());
                    applyLocalBlastxDefaults(in);
                    break;
                case tblastx:
                    in = (LocalBlast) (Class.forName("com.zalvevio.plugins.blast.n").getDeclaredConstructor().newInstance());
                    LocalBlastParameters parameters = new LocaltBlastxParameters(new AlgoParameters());
                    parameters.setToDefault();
                    in.setParameters(parameters);
                    break;
            }
        } catch (ReflectiveOperationException ex) {
            logger.error("", ex);
        }
        return in;
    }

    /**
     * Each helper builds parameters over a new, empty AlgoParameters and resets them to defaults
     * before attaching them, so the runner receives them already at default values.
     */
    private static void applyLocalBlastpDefaults(LocalBlast in) {
        LocalBlastParameters parameters = new LocalBlastpParameters(new AlgoParameters());
        parameters.setToDefault();
        in.setParameters(parameters);
    }

    private static void applyLocalTblastnDefaults(LocalBlast in) {
        LocalBlastParameters parameters = new LocaltBlastnParameters(new AlgoParameters());
        parameters.setToDefault();
        in.setParameters(parameters);
    }

    private static void applyLocalBlastxDefaults(LocalBlast in) {
        LocalBlastParameters parameters = new LocalBlastxParameters(new AlgoParameters());
        parameters.setToDefault();
        in.setParameters(parameters);
    }

    private static void applyLocalBlastnDefaults(LocalBlast in) {
        LocalBlastParameters parameters;
        parameters = new LocalBlastnParameters(new AlgoParameters());
        parameters.setToDefault();
        in.setParameters(parameters);
    }

    private static void applyExternalBlastpDefaults(ExternalBlast in) {
        ExternalBlastParameters parameters;
        parameters = new ExternalBlastpParameters(new AlgoParameters());
        parameters.setToDefault();
        in.setParameters(parameters);
    }

    private static void applyExternalBlastnDefaults(ExternalBlast in) {
        ExternalBlastParameters parameters;
        parameters = new ExternalBlastnParameters(new AlgoParameters());
        parameters.setToDefault();
        in.setParameters(parameters);
    }

    /**
     * A new algorithm object is built on every call.
     */
    public Algo getLocalBlastAlgo(ApplicationContext context) {
       return new com.zalvevio.plugins.blast.algo.BlastAlgo(context);
    }

    @Override
    public List<BlastDatabaseEntry> getDatabaseEntries(ApplicationContext context) {
        // Delegates with the shared NullActivity instance for callers that have no Activity.
        return getDatabaseEntries(context, NullActivity.INSTANCE);
    }

    @Override
    public List<BlastDatabaseEntry> getDatabaseEntries(ApplicationContext context, Activity a) {
        // Each registry reference is wrapped in a BlastDatabaseInfo, keeping registry order; an
        // empty registry gives an empty list.
        List<BlastDatabaseRegistry.BlastDatabaseRef> db_list = BlastDatabaseRegistry.getDatabaseRefs(context, a, false);
        List<BlastDatabaseEntry> entries = new ArrayList<>();
        for (BlastDatabaseRegistry.BlastDatabaseRef i : db_list) {
            entries.add(new BlastDatabaseInfo(i));
        }
        return entries;
    }
    
    public Algo getExternalBlastAlgo(ApplicationContext context) {
        return new com.zalvevio.plugins.blast.algo.ExternalBlastAlgo(context);
    }

    @Override
    public List<String> getDatabaseLocations(ApplicationContext context) {
        // Copies the registry's directory array into a new modifiable list in the same order.
        String[] database_locations = BlastDatabaseRegistry.getDatabaseDirectories();
        List<String> database_list = new ArrayList<String>();
        for (int i = 0; i < database_locations.length; i++) {
            database_list.add(database_locations[i]);
        }
        return database_list;
    }

    /**
     * Interruption is logged and turns into a null return instead of an exception, so callers must
     * handle null.
     */
    public com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList extractSequencesFromDatabase(final ApplicationContext context, BlastDatabaseEntry database, List<String> queries, final Activity activity) {
        SequenceList result = null;
        try {
            result = extractSequences(queries, context, database, activity);
        } catch (InterruptedException ex) {
            logger.error("", ex);
        }
        return result;
    }
    
    /**
     * Source of the numeric suffix, from 0 to 9999998, for temp output file names.
     */
    Random random = new Random();
    /**
     * Each query becomes one blastdbcmd run whose output is added to a single builder, so the
     * result holds the sequences of all entries in query order. An empty query list yields an
     * empty list with the same name.
     */
    public SequenceList extractSequences(List<String> queries, ApplicationContext context, BlastDatabaseEntry database, final Activity activity)
            throws InterruptedException {
        activity.setProgress(Double.NaN);
        SequenceListBuilder listBuilder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();

        for (String query : queries) {
            List<String> commandLine = new ArrayList<String>();
            // The executable is looked up again on every pass of the loop.
            String blastFileLoc = NativeExecutables.getInstance().getExecutableFile(
                    "blast",
                    "progene-base",
                    context,
                    "blastdbcmd").getAbsolutePath();
            File blastDatabaseCmdFile = new File(blastFileLoc);

            // Library directory next to the blastdbcmd executable, handed to the command runner
            String ldLibraryPath = blastDatabaseCmdFile.getParent() + File.separator + "lib";

            // Placed in the JVM temp directory.
            File outputFile = new File(System.getProperty("java.io.tmpdir"), "blastoutput" + random.nextInt(9999999) + ".fasta");

            commandLine.add(FileUtil.getShortPathName(blastFileLoc));

            commandLine.add("-db");
            // On Windows only the database's parent directory is shortened; the base name is
            // appended unchanged after the platform separator.
            if (Platform.isWindows()) {
                File dbLocation = new File(database.getLocation());
                commandLine.add(FileUtil.getShortPathName(dbLocation.getParentFile().getAbsolutePath()) + File.separatorChar + dbLocation.getName());
            } else {
                commandLine.add(database.getLocation());
            }
            final String name = query;
            commandLine.add("-entry");
            commandLine.add(query);

            commandLine.add("-outfmt");
            // The output written with this format is read back below by the fasta import plugin.
            commandLine.add("%f");
            
            commandLine.add("-out");
            commandLine.add(outputFile.getAbsolutePath());

            activity.setCurrentActivity("Extracing sequences");

            // Both handlers read the process output in 1 MiB chunks and discard it until read
            // stops returning a positive count; this one drops read errors silently, while the
            // error handler logs them. Their join methods return at once without waiting for run.
            BlastCommandRunner.StreamHandler standardoutputthread = new BlastCommandRunner.StreamHandler() {

                InputStream stream;

                @Override
                public void run() {
                    try {
                        byte[] buffer = new byte[1024 * 1024];
                        int read = 0;
                        try {
                            read = stream.read(buffer);

                            while (read > 0) {
                                read = stream.read(buffer);
                            }
                        } catch (Exception ex) {
                            // passThrough just returns its argument, so this throw is caught right
                            // away by the enclosing catch.
                            throw passThrough(ex);
                        }
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void setInputStream(InputStream stream) {
                    this.stream = stream;
                }

                @Override
                public void join() throws InterruptedException {
                }

                private Exception passThrough(Exception e) {
                    return e;
                }

            };

            BlastCommandRunner.StreamHandler error_thread = new BlastCommandRunner.StreamHandler() {

                InputStream stream;

                @Override
                public void run() {
                    try {
                        byte[] buffer = new byte[1024 * 1024];
                        int read = 0;
                        try {
                            read = stream.read(buffer);
                            while (read > 0) {
                                read = stream.read(buffer);
                            }
                        } catch (Exception ex) {
                            throw passThrough(ex);
                        }

                    } catch (Exception ex) {
                        logger.error("", ex);
                    }
                }

                @Override
                public void setInputStream(InputStream stream) {
                    this.stream = stream;
                }

                @Override
                public void join() throws InterruptedException {
                }

                private Exception passThrough(Exception e) {
                    return e;
                }

            };

            activity.checkStop();
            try {
                // A failed or interrupted run is only logged and parsing still follows; a missing
                // output file then fails in the parse step and is logged as well, so that query
                // adds nothing.
                BlastCommandRunner.runCommand(commandLine, activity, error_thread, standardoutputthread, ldLibraryPath);
            } catch (IOException | InterruptedException ex) {
                logger.error("cmdLine: " + commandLine, ex);
            }
            // Checking before and after the run lets a stop request raised through checkStop leave
            // the method between queries.
            activity.checkStop();

            activity.setCurrentActivity("Parsing result");

            try {
                BufferedInputStream stream = new BufferedInputStream(new FileInputStream(outputFile));
                // The query string serves as the import name. Only BasicSequence objects are
                // added; anything else the import returns is dropped.
                for (ClcObject obj : context.getImportPluginManager().getImportPlugin(context, "fasta").doImport(stream, name, activity)) {
                    try {
                        if (obj instanceof BasicSequence) {
                            BasicSequence cseq = (BasicSequence) obj;

                            listBuilder.addSequence(cseq);

                        }
                    } catch (IOException ex) {
                        throw passThrough(ex);
                    }
                }
                // The stream is closed and the temp file deleted only after every imported object
                // has been handled.
                stream.close();
                outputFile.delete();
            } catch (Exception ex) {
                logger.error("", ex);
            }
        }
        // The builder is finished once, after every query has been processed.
        SequenceList result = listBuilder.finish();
        result.setName("Extracted Sequences");
        return result;
    }

    /**
     * Returns its argument unchanged so a call to it can stand in a throw statement.
     */
    private IOException passThrough(IOException e) {
        return e;
    }

}
