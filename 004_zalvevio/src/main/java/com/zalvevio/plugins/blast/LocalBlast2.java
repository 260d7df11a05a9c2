/*
 * Runs a BLAST program as a local native executable against a database path or a database object,
 * and builds a temporary database from the subject sequences when neither is given. blast()
 * prepares that subject database and then calls the superclass blast(), with executeBatch as this
 * class's per-batch step. Each batch writes a FASTA query file, runs the executable with XML
 * output, and returns the parsed results with any warning text. The database sources, the subject
 * inputs and the parameters are instance state that must be set before blast(), because
 * executeBatch reads the parameter commands unconditionally.
 */
package com.zalvevio.plugins.blast;

import com.zalvevio.api.base.algorithm.blast.BlastException;
import com.zalvevio.api.base.algorithm.blast.BlastOutputHandler;
import com.zalvevio.api.base.algorithm.blast.BlastProgram;
import com.zalvevio.api.base.algorithm.blast.BlastResult;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.LocalBlastParameters;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.NativeExecutables;
import com.zalvevio.api.clc.algorithms.DeepObjectList;
import com.zalvevio.api.clc.algorithms.blast3.LocalBlastWithDB;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.datatypes.bioinformatics.blastdb.BlastDb;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.xml.sax.SAXException;

public abstract class LocalBlast2 extends AbstractBlast implements LocalBlastWithDB {

    private static final Logger logger2 = ClcLogger.getLogger(ClcLogger.Core, "AbstractLocalBlast");

    /**
     * A subjectDatabase object takes precedence over blastDbPath when both are set; when both are
     * null, blast() fills subjectDatabase from the subject inputs.
     */
    private String blastDbPath;
    private List<? extends BasicSequence> subjectSequences;
    private BlastDb subjectDatabase;
    private DeepObjectList subjectObjects;
    private Random random = new Random();
    private LocalBlastParameters parameters;

    @Override
    public void setBlastDbPath(String path) {
        this.blastDbPath = path;
    }
    
    public void setSubjectSequences(List<? extends BasicSequence> subject) {
        this.subjectSequences = subject;
    }

    @Override
    public void setSubjectObjects(List<? extends ClcObject> objs) {
        // Each call discards any earlier object list, and every object is passed through
        // prepareSubject before it is added.
        subjectObjects = new DeepObjectList(true);
        for (ClcObject o : objs) {
            ClcObject nameset = BlastCommandRunner.prepareSubject(o);
            subjectObjects.addObject(nameset);
        }
    }

    /**
     * Subject objects take precedence over the plain sequence list. With neither set this throws,
     * which only matters when blast() has to build a temporary database.
     */
    protected Iterator<? extends BasicSequence> getSubjectIterator() {
        if (subjectObjects != null) {
            return BlastCommandRunner.sequenceIterator(subjectObjects);
        } else if (subjectSequences != null) {
            return subjectSequences.iterator();
        } else {
            throw new IllegalStateException("No subject set");
        }
    }

	public LocalBlast2(BlastProgram program) {
        super(program);
    }

    public LocalBlastParameters getBlastParameters() {
        return parameters;
    }

    @Override
    public void setParameters(LocalBlastParameters parameters) {
        this.parameters = parameters;
    }

    /**
     * Local runs impose no sequence-count cap and a far larger length limit than RemoteBlast's 20
     * and 10000.
     */
    @Override
    protected int defaultMaxSequences() {
        return Integer.MAX_VALUE;
    }

    @Override
    protected int defaultMaxLength() {
        return 100000000;
    }

    /**
     * The temporary directory is removed in the finally block only below debug level 2, so at
     * level 2 or higher it is kept. deleteOnExit removes a directory at JVM exit only if it is
     * empty by then.
     */
    @Override
    public BlastResult blast(ApplicationContext context, Activity activity, BlastOutputHandler outputHandler) throws InterruptedException, BlastException, IOException {
        File tempDir = FileUtil.getTempDir(null, "blast");
        File seqFile = FileUtil.getTempFile(tempDir, "tmp", ".faa");
        if (BlastCommandRunner.debugLevel > 0)
            tempDir.deleteOnExit();
        try {
            // Without a database, build a temporary one from the subject sequences
            if (blastDbPath == null && subjectDatabase == null) {
                try {
                    BlastCommandRunner.writeFasta(getSubjectIterator(), seqFile, null);
                    BlastCommandRunner.debug("subjectFile " + seqFile.getAbsolutePath() + " length " + seqFile.length());
                    // The database is written under the same temporary directory as the FASTA
                    // file, with a random numeric suffix of up to seven digits.
                    File blastOutput = new File(tempDir, "blastout" + random.nextInt(9999999));
                    // The built database is stored in the field, so executeBatch passes it as -db.
                    // Later blast() calls on this instance skip this step because subjectDatabase
                    // is no longer null.
                    subjectDatabase = BlastDbFactory.makeBlastDb(context, seqFile, blastOutput, usesSubjectFile(), null, null, true);
                } catch (IOException e) {
                    // IO failures while writing the subjects or building the database are rethrown
                    // as BlastException.
                    throw new BlastException(e);
                }
            }
            return super.blast(context, activity, outputHandler);
        } finally {
            if (BlastCommandRunner.debugLevel < 2)
                FileUtil.deleteDirectory(tempDir);
            if (subjectDatabase != null) {
                subjectDatabase.increaseUsage();
                subjectDatabase.decreaseUsage();
            }
        }
    }

    /**
     * The command is assembled per batch in this order: executable short path, -task for blastn
     * and blastp only, -query, -db, the user parameter commands, then -outfmt 5. For example,
     * blastp gives shortpath -task blastp -query q.faa -db db ... -outfmt 5.
     */
    @Override
    protected Pair2<String, List<BlastOutput>> executeBatch(ApplicationContext context, List<BasicSequence> current, Activity activity, BlastOutputHandler outputHandler) throws IOException, InterruptedException, ParserConfigurationException, SAXException, JAXBException, BlastException {
        File tempDir = FileUtil.getTempDir();
        if (BlastCommandRunner.debugLevel > 0)
            tempDir.deleteOnExit();
        File seqFile = FileUtil.getTempFile(tempDir, "tmp", ".faa");
        try {
            BlastCommandRunner.writeFasta(current.iterator(), seqFile, null);
            BlastCommandRunner.debug("query " + seqFile.getAbsolutePath() + " length " + seqFile.length());
            List<String> args = new ArrayList<String>();
            String program = getProgramName();
            File f = NativeExecutables.getInstance().getExecutableFile("blast", "progene-base", context, program);
            String exe = f.getAbsolutePath();
            // The process runs in a lib folder beside the executable; for example,
            // /opt/tools/blastn gives /opt/tools/lib.
            String workingDir = new File(exe).getParent() + File.separator+"lib";

            String shortPathName = FileUtil.getShortPathName(exe);
            args.add(shortPathName);
            if (getProgramName().equals("blastn")) {
                args.add("-task");
                args.add("blastn");
            }
            if (getProgramName().equals("blastp")) {
              args.add("-task");
              args.add("blastp");
            }
            args.add("-query");
            args.add(BlastDb.getFullPath(seqFile.getAbsolutePath()));
            args.add("-db");
            if (subjectDatabase != null) {
                args.add(subjectDatabase.getFullPath());
            } else {
                args.add(BlastDb.getFullPath(blastDbPath));
            }
            args.addAll(parameters.getCommands());
            args.add("-outfmt");
            args.add("5"); //XML output

            BlastCommandRunner.BlastXmlParser otherParser;
            otherParser = new BlastCommandRunner.BlastXmlParser(current.iterator(), context);
            ProgressMeasurer progress = new ProgressMeasurer();
            BlastCommandRunner.CommandOutput commandOutput = new BlastCommandRunner.CommandOutput();
            int exitCode = BlastCommandRunner.execute(args, progress, otherParser, commandOutput, workingDir);
            // A non-zero exit aborts the batch, and stderr text goes into the message only when it
            // is not blank.
            if (exitCode != 0) {
                String err = "";
                if (commandOutput.getError() != null && !commandOutput.getError().trim().equals(""))
                    err = "Error message: "+commandOutput.getError();
                throw new BlastException("BLAST failed with exit code: " + exitCode+". "+err);
            }
            List<BlastOutput> results = null;
            String warning = "";
            // A parser RuntimeException is logged and its message is kept as the warning instead
            // of failing at once; the null results then become an IOException below.
            try {
                results = otherParser.getResults();
            } catch (RuntimeException e) {
                warning = e.getMessage();
                logger2.error("", e);
            }
            // Any stderr output replaces the parser warning, with newlines turned into separators,
            // so "a\nb" becomes "a | b". It is returned as the warning even when the run
            // succeeded.
            if (commandOutput.getError() != null && commandOutput.getError().length() > 0) {
                warning = commandOutput.getError().replace("\n", " | ");
            }
            if (results == null) {
                throw new IOException(warning);
            }
            return new Pair2<>(warning, results);
        } finally {
            if (BlastCommandRunner.debugLevel < 2)
                FileUtil.deleteDirectory(tempDir);
        }
    }

    /**
     * Passed to makeBlastDb when a temporary subject database is built; each concrete program
     * decides the value.
     */
    protected abstract boolean usesSubjectFile();

    @Override
    public void setSubjectDatabase(BlastDb subjectBlastDB) {
        this.subjectDatabase = subjectBlastDB;
    }

}
