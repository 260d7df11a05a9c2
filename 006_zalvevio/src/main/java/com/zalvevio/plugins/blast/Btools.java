/*
 * Static helpers for running BLAST as an external process and handling what goes in and comes out.
 * Sequences are written to FASTA, and in database mode they are renamed with a numbered prefix
 * that rewriteHitIdAndDef later strips from hit ids and definitions. runCommand starts a command
 * under nice with an extended library path, hands stdout and stderr to two StremReader subclasses
 * running on their own threads, then waits for both streams and the process. StdOutReader spools
 * BLAST XML to a gzip temp file and parses it through JAXB into BlastOutput lists. The rest covers
 * error-text extraction and a Windows-only NCBI configuration check.
 */
package com.zalvevio.plugins.blast;

import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algorithms.DeepObjectList;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.io.parser.FastaWriter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.plugins.blast.jaxb.BlastOutputMapper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Static utilities for handling Blast and Blast databases
 *
 */
public final class Btools {

    /**
     * Used only by checkNCBIConfiguration; the other methods log through ClcLogger categories
     * directly.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, "Btools");

    /**
     * Niceness passed to nice as "-n10" by runCommand on macOS and Linux; nothing in this class
     * reassigns it.
     */
    private static int niceLevel = 10;

    /**
     * Database sequence prefix
     */
    public static final String SEQUENCE_PREFIX = "CLC_BLAST_ID";

    /**
     * Database-mode headers start with this value followed by a running number, e.g.
     * "lcl|CLC_BLAST_ID1".
     */
    public static final String DATABASE_SEQUENCE_PREFIX = "lcl|" + SEQUENCE_PREFIX;

    private Btools() {
        // No instances allowed
    }

    /**
     * Guesses whether an ClcObject is protein or nucleotide
     *
     * @param clcObject
     * @return
     */
    public static boolean isProtein(final ClcObject clcObject) {

        // A cluster is judged by its main sequence alone.
        if (clcObject instanceof SequenceCluster) {
            return SequenceTools.isProtein(((SequenceCluster) clcObject).getMainSequence());
        }
        return SequenceTools.isProtein(clcObject);
    }

    /**
     * Unchecked cast: the list must hold only BasicSequence objects, otherwise a
     * ClassCastException surfaces later at the caller's use of next().
     */
    public static Iterator<BasicSequence> getBasicSequenceIterator(final DeepObjectList deepObjectList) {
        return (Iterator<BasicSequence>) ((Iterator<?>) deepObjectList.iterator());
    }

    /**
     * Maps a cluster to its main sequence; any other object is returned unchanged.
     */
    public static ClcObject getRelevantObject(final ClcObject clcObject) {
        if (clcObject instanceof SequenceCluster) {
            return ((SequenceCluster) clcObject).getMainSequence();
        }
        return clcObject;
    }

    /**
     * Count the number of sequences in the ClcObject iterator. If an object gives access to several sequences,
     * all of them are counted, other objects count as one.
     *
     * @param kei ClcObject iterator
     * @return number of sequences
     */
    public static int countObjects(final KnownEndIterator<? extends ClcObject> kei) {
        // Consumes the iterator, so it is exhausted afterwards. Example: two sequence lists of 3
        // and 5 sequences plus one plain object give 9.
        int cnt = 0;
        while (kei.hasNext()) {
            final ClcObject c = kei.next();
            if (c instanceof BasicSequenceAccessible) {
                cnt += ((BasicSequenceAccessible) c).getBasicSequenceAccessor().getBasicSequenceCount(SequenceType.ALL);
            } else {
                cnt++;
            }
        }

        return cnt;
    }

    /**
     * Writes with database renaming, so headers carry numbered ids; an existing destination file
     * is truncated.
     */
    public static void exportDatabaseSequencesToFasta(final Iterator<? extends BasicSequence> iterator,
            final File destinationFile,
            final Activity activity) throws IOException, FileNotFoundException {

        try (FileOutputStream out = new FileOutputStream(destinationFile)) {
            writeFasta(iterator, out, true, activity);
        }
    }

    /**
     * Same as the database export, but headers keep the sequence names, with spaces turned into
     * underscores.
     */
    public static void exportSequencesToFasta(final Iterator<? extends BasicSequence> iterator,
            final File destinationFile,
            final Activity activity) throws IOException, FileNotFoundException {

        try (FileOutputStream out = new FileOutputStream(destinationFile)) {
            writeFasta(iterator, out, false, activity);
        }
    }

    public static Pair<String, String> rewriteHitIdAndDef(final BlastHit hit) {
        return rewriteHitIdAndDef(hit.getId(), hit.getDef());
    }

    /**
     * Undoes database renaming: when the id carries the prefix, the real name is the first word of
     * def. Because writeFasta replaces spaces in names with underscores, the first space in def
     * separates the name from its description. def must be non-null in that case.
     */
    public static Pair<String, String> rewriteHitIdAndDef(String id, String def) {
        if (id.startsWith(SEQUENCE_PREFIX)) {
            final int defSeperatorIndex = def.indexOf(" ");
            // Example: def "contig_1 some text" gives ("contig_1", "some text"). A def with no
            // space, or with a space only at index 0, becomes the whole id with an empty def.
            if (defSeperatorIndex > 0) {
                id = def.substring(0, defSeperatorIndex);
                def = def.substring(defSeperatorIndex + 1);
            } else {
                id = def;
                def = "";
            }
        }
        return Pair.of(id, def);
    }

    /**
     * Keeps only printable ASCII (codes 32 to 126). Tabs, carriage returns, other control
     * characters and non-ASCII characters are dropped, e.g. "a\tb" becomes "ab".
     */
    private static String removeInvalidCharacters(final String header) {

        final StringBuilder res = new StringBuilder();

        for (final char c : header.toCharArray()) {
            if ((c > 31) && (c < 127)) {
                res.append(c);
            }
        }

        return res.toString();
    }

    /**
     * Closing the writer at the end also closes out, so the caller's stream is closed when this
     * returns.
     */
    private static void writeFasta(
            final Iterator<? extends SymbolSource> symbolSourceIterator,
            final OutputStream out,
            final boolean rewriteNameForDatabase,
            final Activity pm) throws IOException {

        // written counts every sequence for progress and error messages; index advances only in
        // database mode, so ids start at 1 per export.
        long written = 0;
        long index = 1;

        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out))) {

            while (symbolSourceIterator.hasNext()) {
                final SymbolSource symbolSource = symbolSourceIterator.next();
                String header;
                if (rewriteNameForDatabase) {
                    // Example: the third sequence, named "my seq", gets the header
                    // "lcl|CLC_BLAST_ID3 my_seq".
                    header = DATABASE_SEQUENCE_PREFIX + index + " " + StringTools.replaceSpacesWithAnUnderscore(symbolSource.getName());
                    index++;
                } else {
                    header = StringTools.replaceSpacesWithAnUnderscore(symbolSource.getName());
                }
                if (symbolSource instanceof Described) {
                    final String description = ((Described) symbolSource).getDescription();
                    if (description != null) {
                        // Newlines in the description become spaces and non-ASCII characters are
                        // removed before it is appended.
                        header += " " + description.replace('\n', ' ').replaceAll("[^\\x00-\\x7F]", "");
                    }
                }

                // This final pass also strips characters the earlier steps leave, such as tabs and
                // carriage returns in names or descriptions.
                header = removeInvalidCharacters(header);
                try {
                    FastaWriter.writeFasta(symbolSource, header, writer);
                } catch (final RuntimeException e) {
                    // written is still the count of sequences finished before this one, so the
                    // message gives the zero-based position of the failing sequence.
                    ClcLogger.Algo.error(String.format("Fasta export failed writing sequence number %,d", written), e);
                    throw e;
                }
                written++;
                // pm.shouldStop is called once per 1000 written sequences; with a null pm no stop
                // check is made at all.
                if ((written % 1000 == 0) && (pm != null)) {
                    pm.shouldStop();
                }
            }
        }
    }

    /**
     * Trims each string and joins them with single spaces, e.g. [" a ", "b"] gives "a b"; an empty
     * list gives "".
     */
    public static String toOneLiner(final List<String> strings) {
        final StringBuilder sb = new StringBuilder();
        for (final Iterator<String> iterator = strings.iterator(); iterator.hasNext();) {
            final String string = iterator.next();
            sb.append(string.trim());
            if (iterator.hasNext()) {
                sb.append(" ");
            }
        }

        return sb.toString();
    }

    /**
     * Copies in 100 KiB chunks until end of stream and flushes the output; neither stream is
     * closed here.
     */
    public static void pipeStream(final InputStream inputStream,
            final OutputStream outputStream) throws IOException {

        final byte[] buffer = new byte[102400];

        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
        }
        outputStream.flush();
    }

    /**
     * Reads in the default charset and joins lines with the platform separator, with no trailing
     * separator; the stream is not closed.
     */
    public static String streamToString(final InputStream inputStream) throws IOException {
        final BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        final StringBuilder sb = new StringBuilder();
        String line = br.readLine();
        while (line != null) {
            if (sb.length() > 0) {
                sb.append(Platform.getLineSeparator());
            }
            sb.append(line);
            line = br.readLine();
        }
        return sb.toString();
    }

    /**
     * Run a given command in an externally started process.
     *
     * @param cmd command line including the command itself and command line arguments
     * @param pm the activity used to check for stop requests
     * @param stdOutReader output stream handler, for example ContentReader
     * @param stdErrReader error stream handler to pick up error messages.
     * @param ldPath used as LD_LIBRARY_PATH in linux or DYLD_LIBRARY_PATH in Mac
     * @return the exit code of the process
     * @throws IOException
     * @throws InterruptedException
     */
    public final static int runCommand(
            List<String> cmd,
            final Activity pm,
            final StremReader stdOutReader,
            final StremReader stdErrReader,
            final String ldPath) throws IOException, InterruptedException {

        // Runs with no working directory set, so the child starts in the current process's
        // directory.
        return runCommand(cmd, pm, stdOutReader, stdErrReader, ldPath, null);
    }

    /**
     * Run a given command in an externally started process, in the given working directory if it is not null.
     *
     * @return the exit code of the process
     * @throws IOException
     * @throws InterruptedException
     */
    public final static int runCommand(
            List<String> cmd,
            final Activity pm,
            final StremReader stdOutReader,
            final StremReader stdErrReader,
            final String ldPath,
            final File workingDir) throws IOException, InterruptedException {

        // Example: [blastn, -query, q.fa] becomes [nice, -n10, blastn, -query, q.fa]. A copy is
        // modified, so the caller's list stays unchanged.
        if (Platform.isMacOSX() || Platform.isLinux()) {
            final ArrayList<String> niceCmd = new ArrayList<>(cmd);
            niceCmd.add(0, "nice");
            niceCmd.add(1, "-n" + niceLevel);
            cmd = niceCmd;
        }

        ClcLogger.CommandLine.info(toOneLiner(cmd));

        Process process = null;
        InputStream i = null;
        InputStream e = null;
        try {

            final ProcessBuilder pb = new ProcessBuilder(cmd);

            final Map<String, String> env = pb.environment();
            // Sets BLAST_USAGE_REPORT to "false" in the child's environment only.
            env.put("BLAST_USAGE_REPORT", "false");

            if (Platform.isLinux()) {
                // ldPath is appended to any existing value, or used alone when none is set.
                // Example: "/usr/lib" plus "/opt/blast/lib" gives "/usr/lib:/opt/blast/lib". A
                // null ldPath is rejected by the ProcessBuilder environment map on Linux and
                // macOS.
                String ld = "";
                String newLd = "";
                try {
                    ld = env.get("LD_LIBRARY_PATH");
                } catch (final Exception e1) {
                    // silently try to pick it up
                }

                if (StringTools.isEmptyOrNull(ld)) {
                    newLd = ldPath;
                } else {
                    newLd = ld + File.pathSeparator + ldPath;
                }
                env.put("LD_LIBRARY_PATH", newLd);
            }
            if (Platform.isMacOSX()) {
                String ld = "";
                String newLd = "";
                try {
                    ld = env.get("DYLD_LIBRARY_PATH");
                } catch (final Exception e1) {
                    // silently try to pick it up
                }
                if (StringTools.isEmptyOrNull(ld)) {
                    newLd = ldPath;
                } else {
                    newLd = ld + File.pathSeparator + ldPath;
                }
                env.put("DYLD_LIBRARY_PATH", newLd);
            }

            if (workingDir != null) {
                pb.directory(workingDir);
            }

            // Both readers get their streams before their threads start, and only the stdout
            // reader is given the activity.
            process = pb.start();
            i = process.getInputStream();
            stdOutReader.setStream(new BufferedInputStream(i));
            e = process.getErrorStream();
            stdErrReader.setStream(new BufferedInputStream(e));

            stdOutReader.setActivity(pm);
            new Thread(stdOutReader).start();
            new Thread(stdErrReader).start();

            // Blocks until both readers have reached end of stream or failed, each polling every
            // 100 ms, before the exit code is read.
            stdOutReader.waitFor();
            stdErrReader.waitFor();

            // process.exitValue throws while the child is still running, so this polls every 100
            // ms and calls pm.checkStop in between. pm must therefore be non-null whenever the
            // process has not yet exited.
            int exitValue = 0;
            boolean processExited = false;
            while (!processExited) {
                try {
                    exitValue = process.exitValue();
                    processExited = true;
                } catch (final IllegalThreadStateException th) {
                    pm.checkStop();
                    Thread.sleep(100);
                }
            }
            return exitValue;
        } finally {
            // The process is destroyed in every case, even after a normal exit, and both of its
            // streams are closed.
            if (process != null) {
                process.destroy();
            }
            closeIfPossible(e);
            closeIfPossible(i);

        }
    }

    /**
     * Close failures are swallowed so cleanup in finally blocks never throws.
     */
    private static void closeIfPossible(final Reader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (final IOException e) {
            }
        }
    }

    private static void closeIfPossible(final InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (final IOException e) {
            }
        }
    }

    /**
     * runCommand calls setStream, then runs the reader on its own thread, then calls waitFor from
     * the calling thread.
     */
    public static abstract class StremReader extends AbstractProgressMeasurable
    implements Runnable {

        public abstract void setStream(final InputStream inputStream);

        public abstract void waitFor() throws InterruptedException;
    }

    /**
     * Collects the entire stream as text and records any read failure instead of throwing it.
     */
    public static final class ContentReader extends StremReader {

        private Reader reader;
        private final StringBuilder sb = new StringBuilder();
        /**
         * Volatile so that waitFor, running on another thread, sees the update made at the end of
         * run.
         */
        private volatile boolean finished = false;
        private Exception exception;

        public Exception getException() {
            return exception;
        }

        @Override
        public void waitFor() throws InterruptedException {

            // Polls every 100 ms and calls checkStop between polls, so a stop request can
            // interrupt the wait.
            while (!finished) {
                checkStop();
                Thread.sleep(100);
            }
        }

        public String getContent() {
            return sb.toString();
        }

        @Override
        public void setStream(final InputStream inputStream) {
            reader = new InputStreamReader(inputStream);
        }

        @Override
        public void run() {
            try {
                // Reads up to 102400 characters at a time until end of stream; each chunk is
                // copied to an exact-length array so that only the characters actually read are
                // appended.
                final char[] buffer = new char[102400];
                int len;
                while ((len = reader.read(buffer)) != -1) {
                    final char[] b = new char[len];
                    System.arraycopy(buffer, 0, b, 0, len);
                    sb.append(b);
                }
            } catch (final Exception e) {
                // On a read failure the message is appended to the collected text and the
                // exception is kept. finished is still set, so waitFor returns.
                sb.append(Platform.getLineSeparator());
                sb.append("Exception thrown: " + e.getLocalizedMessage());
                sb.append(Platform.getLineSeparator());
                exception = e;
            } finally {
                finished = true;
            }
        }
    }

    /**
     * Parses BLAST XML by unmarshalling JAXB objects from a SAX reader that has a custom entity
     * resolver, then maps the result to BlastOutput objects using rid and the query iterator.
     */
    public static List<BlastOutput> parseXMLBlastResult(
            final InputStream inputStream,
            final String rid,
            final ApplicationContext applicationContext,
            final Iterator<? extends BasicSequence> query)
            throws ParserConfigurationException, SAXException, IOException, JAXBException {

        final JAXBContext ctx = JAXBContext.newInstance(com.zalvevio.plugins.blast.jaxb.BlastOutput.class);
        final Unmarshaller um = ctx.createUnmarshaller();

        final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        final SAXParser saxParser = parserFactory.newSAXParser();
        final XMLReader xmlReader = saxParser.getXMLReader();

        final InputSource inSrc = new InputSource(inputStream);

        // The NCBI DTD and modules are served from bundled resources; any other external entity resolves to nothing
        final EntityResolver entityReolver = new EntityResolver() {
            @Override
            public InputSource resolveEntity(final String publicId, final String systemId) throws SAXException {
                final ClassLoader cl = getClass().getClassLoader();
                // Matches by substring, so any system id containing the file name is served from
                // the class loader resource.
                if (systemId.indexOf("NCBI_BlastOutput.dtd") != -1) {
                    final InputStream is = cl.getResourceAsStream("NCBI_BlastOutput.dtd");
                    return new InputSource(is);
                }
                if (systemId.indexOf("NCBI_Entity.mod") != -1) {
                    final InputStream is = cl.getResourceAsStream("NCBI_Entity.mod");
                    return new InputSource(is);
                }
                if (systemId.indexOf("NCBI_BlastOutput.mod") != -1) {
                    final InputStream is = cl.getResourceAsStream("NCBI_BlastOutput.mod");
                    return new InputSource(is);

                }
                return new InputSource(new StringReader(""));
            }
        };
        xmlReader.setEntityResolver(entityReolver);

        final SAXSource saxSource = new SAXSource(xmlReader, inSrc);
        // Passing null turns off schema validation during unmarshalling.
        um.setSchema(null);
        final com.zalvevio.plugins.blast.jaxb.BlastOutput bo = (com.zalvevio.plugins.blast.jaxb.BlastOutput) um.unmarshal(saxSource);

        final List<BlastOutput> bol = BlastOutputMapper.map(bo, rid, query);

        return bol;
    }

    /**
     * Reads BLAST XML from stdout, spools it to a gzip temp file, parses it after the stream ends,
     * and stores any failure for getParseXMLBlastResult to rethrow.
     */
    public static final class StdOutReader extends StremReader {

        private InputStream stdOut;
        private volatile boolean finished = false;
        private final ApplicationContext applicationContext;
        private List<BlastOutput> parseXMLBlastResult;
        private ParserConfigurationException pce;
        private SAXException saxe;
        private IOException ioe;
        private RuntimeException rte;
        private OutOfMemoryError oom;
        private final Iterator<? extends BasicSequence> query;
        private javax.xml.bind.JAXBException jee;
        /**
         * Supplies the random suffix for the temporary file name.
         */
        private final Random rand = new Random();

        public StdOutReader(final Iterator<? extends BasicSequence> iterator, final ApplicationContext applicationContext) {
            this.applicationContext = applicationContext;
            query = iterator;
        }

        @Override
        public void setStream(final InputStream inputStream) {
            stdOut = inputStream;
        }

        /**
         * Call after waitFor. Since run stores at most one failure, this rethrows it; otherwise it
         * returns the parsed list, which is null if run has not finished.
         */
        public List<BlastOutput> getParseXMLBlastResult() throws ParserConfigurationException,
        SAXException, IOException, JAXBException {
            if (pce != null) {
                throw pce;
            }
            if (saxe != null) {
                throw saxe;
            }
            if (ioe != null) {
                throw ioe;
            }
            if (rte != null) {
                throw rte;
            }
            if (oom != null) {
                throw oom;
            }
            if (jee != null) {
                throw jee;
            }
            return parseXMLBlastResult;
        }

        @Override
        public void waitFor() throws InterruptedException {

            while (!finished) {
                checkStop();
                Thread.sleep(100);
            }
        }

        @Override
        public void run() {
            try {

                BufferedReader br = null;
                BufferedReader errorReader = null;

                // The temp directory and the spooled file are deleted together in the finally
                // block below, whether parsing succeeded or not.
                final File tmpDir = FileUtil.getTempDir(null, "blastres");
                final File tmp = new File(tmpDir, "blastoutput" + rand.nextInt(9999999) + ".xml.gz");

                try {

                    // A 1 MiB buffer for reading the process output.
                    br = new BufferedReader(new InputStreamReader(stdOut), 1 << 20);
                    final BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(tmp))));

                    String line = br.readLine();
                    while (line != null) {
                        if (line.contains("\u00ff")) {
                            line = line.replace("\u00ff", "*");
                        }
                        // Lines are written back to back without separators, so the spooled XML is
                        // the concatenation of all stdout lines.
                        bw.write(line);
                        line = br.readLine();
                    }

                    // Closing the writer writes the gzip trailer; reading the file back before
                    // that would find an incomplete gzip stream.
                    bw.close();

                    final BufferedInputStream bis = new BufferedInputStream(new GZIPInputStream(new FileInputStream(tmp)));

                    // Parsing starts only after stdout has ended, with "local" as the rid.
                    parseXMLBlastResult = parseXMLBlastResult(bis, "local", applicationContext, query);
                } finally {
                    closeIfPossible(br);
                    closeIfPossible(errorReader);
                    FileUtil.deleteDirectory(tmpDir);
                }
            } catch (final javax.xml.bind.JAXBException e) {
                jee = e;
            } catch (final ParserConfigurationException e) {
                pce = e;
            } catch (final SAXException e) {
                saxe = e;
            } catch (final IOException e) {
                ioe = e;
            } catch (final RuntimeException e) {
                rte = e;
            } catch (final OutOfMemoryError e) {
                oom = e;
            } finally {
                // Set on success and on every caught failure, so waitFor returns in those cases.
                finished = true;

            }
        }
    }

    /**
     * Returns the tag-stripped text of the first line containing "blastErr", or null if no such
     * line exists. It reads in the default charset and does not close the stream.
     */
    public static String parseError(final InputStream inputStream) throws IOException {

        final BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        String line = br.readLine();
        while (line != null) {
            if (line.indexOf("blastErr") >= 0) {
                return getContents(line);
            }
            line = br.readLine();
        }
        return null;
    }

    /**
     * Non-greedy tags are removed and the trimmed text pieces before each tag are concatenated
     * without separators; text after the last tag is dropped. Example: "<blastErr>bad
     * query</blastErr>" yields "" then "bad query", giving "bad query". A line with no tags gives
     * "".
     */
    public static String getContents(final String line) {
        final Pattern p = Pattern.compile("<.*?>");
        final Matcher matcher = p.matcher(line);
        final StringBuilder sb = new StringBuilder();
        int lastEnd = 0;
        while (matcher.find()) {
            final int start = matcher.start();
            final int end = matcher.end();
            sb.append(line.substring(lastEnd, start).trim());
            lastEnd = end;
        }
        return sb.toString();
    }

    /**
     * On Windows returns %windir%\ncbi.ini, which may not exist; on other platforms returns null.
     */
    public static File getNCBIConfigurationFile() {
        if (Platform.isWindows()) {
            final String windir = System.getenv("windir");
            final String ncbifile = "ncbi.ini";
            final File file = new File(windir + File.separatorChar + ncbifile);
            return file;
        }
        return null;
    }

    /**
     * Returns false only on Windows when the file exists and some line ends with a backslash that
     * does not follow a drive colon. For example "Data=C:\" passes and "Data=C:\blast\" fails. An
     * IO error is logged, and the result then reflects only the lines read so far.
     */
    public static boolean checkNCBIConfiguration() {
        boolean goodFile = true;
        if (Platform.isWindows()) {
            final File file = getNCBIConfigurationFile();
            if (file.exists()) {
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new FileReader(file));
                    String s = br.readLine();
                    while (s != null) {
                        if (!s.endsWith(":\\")) {
                            if (s.endsWith("\\")) {
                                goodFile = false;
                            }
                        }
                        s = br.readLine();
                    }
                } catch (final IOException e) {
                    LOGGER.error("", e);
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (final IOException e) {
                        }
                    }
                }
            }
        }
        return goodFile;
    }
}
