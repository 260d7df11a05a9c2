/*
 * Runs BLAST jobs on a remote web service, by default NCBI's Blast.cgi, with one HTTP job per
 * query batch. executeBatch delegates to runRemoteBlast, which posts the batch as a FASTA upload
 * together with the program and the sorted parameter string. It then reads back a request ID and
 * an estimated wait, polls the status page until it reports ready or an error, and downloads and
 * parses the XML result. The base URL is a static field shared by every instance, so setBaseUrl
 * redirects all later submissions, polls and downloads at once. By default, batches are capped at
 * 20 sequences and a length limit of 10000.
 */
package com.zalvevio.plugins.blast;

import com.zalvevio.api.base.algorithm.blast.BlastException;
import com.zalvevio.api.base.algorithm.blast.BlastOutputHandler;
import com.zalvevio.api.base.algorithm.blast.BlastProgram;
import com.zalvevio.api.base.algorithm.blast.ExternalBlast;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.ExternalBlastParameters;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.HtmlTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.clc.util.ClientHttpRequest;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public abstract class RemoteBlast extends AbstractBlast implements ExternalBlast {

    private static String baseUrl = "https://blast.ncbi.nlm.nih.gov/Blast.cgi";
    
    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String baseUrl) {
        RemoteBlast.baseUrl = baseUrl;
    }
    
    protected ExternalBlastParameters parameters;

    public RemoteBlast(BlastProgram program) {
		super(program);
	}

	@Override
	public void setParameters(ExternalBlastParameters parameters) {
        this.parameters = parameters;
    }

	public ExternalBlastParameters getBlastParameters() {
		return this.parameters;
	}

    @Override
    protected int defaultMaxSequences() {
        return 20;
    }

    @Override
    protected int defaultMaxLength() {
        return 10000;
    }

    @Override
    protected Pair2<String, List<BlastOutput>> executeBatch(ApplicationContext context, List<BasicSequence> current, Activity activity, BlastOutputHandler outputHandler) throws IOException, ParserConfigurationException, SAXException, InterruptedException, BlastException, JAXBException {
        return runRemoteBlast(context, current, activity);
    }

    /**
     * Copies the parameters into a TreeMap so the keys come out in alphabetical order, and adds
     * FILTER with a literal pair of double quotes when it is absent. Each key and value is
     * trimmed, and every whitespace character is replaced with %20; no other escaping is done. For
     * example, {EXPECT=10, DATABASE="nr nt"} gives DATABASE=nr%20nt&EXPECT=10&FILTER="".
     */
    public static String buildQueryString(ExternalBlastParameters parameters) {
        StringBuilder sb = new StringBuilder();
        TreeMap<String, String> commands = new TreeMap<>(parameters.getExternalCommands());
        if (!commands.containsKey("FILTER"))
            commands.put("FILTER", "\"\"");
        for (Map.Entry<String, String> entry : commands.entrySet())
        {
            String key = entry.getKey();
            String value = entry.getValue();
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(key.trim().replaceAll("\\s", "%20"));
            sb.append('=');
            sb.append(value.trim().replaceAll("\\s", "%20"));
        }
        return sb.toString();
    }

    private Pair2<String, List<BlastOutput>> runRemoteBlast(ApplicationContext context, List<BasicSequence> sequences, Activity activity) throws IOException, ParserConfigurationException, SAXException, InterruptedException, BlastException, JAXBException {
        // The submit URL carries tool, email, CMD=Put, MASK_CHAR=2 and the program name ahead of
        // the parameter string; the sequences go in the request body.
        String url = baseUrl + "?tool=CLC_Workbench" + 
        		"&email=" + StringResources.SUPPORT_MAIL +
        		"&CMD=Put&MASK_CHAR=2&PROGRAM=" + getProgramName() + "&" + buildQueryString(parameters);
        ClientHttpRequest httpRequest = new ClientHttpRequest(url.toString());
        File tempDir = FileUtil.getTempDir(null, "ncbiblast");
        if (BlastCommandRunner.debugLevel > 0)
            tempDir.deleteOnExit();
        File seqFile = FileUtil.getTempFile(tempDir, "tmp", ".faa");
        try {
            BlastCommandRunner.writeFasta(sequences.iterator(), seqFile, activity);
            // The FASTA file is written with the activity passed in, then attached as the QUERY
            // upload under its file name.
            httpRequest.setParameter("QUERY", seqFile.getName(), new BufferedInputStream(new FileInputStream(seqFile)));
            BlastCommandRunner.debug("Query file exported to " + seqFile.getAbsolutePath());
            InputStream inputStream = httpRequest.post();
            ClcLogger.CommandLine.info("Submitting: " + url);
            Pair<String, Integer> acceptedRidTime = parseSubmitResponse(inputStream, url);
            inputStream.close();
            // The first status check waits the server's estimate plus 3 seconds; for example, RTOE
            // 12 gives 15000 ms, and 8000 ms is used when no estimate was parsed.
            String warnings = pollUntilReady(acceptedRidTime.left(), (acceptedRidTime.right() + 3) * 1000);
            activity.setCurrentActivity("Reading BLAST result");
            List<BlastOutput> blastOutputs = fetchResults(context, acceptedRidTime.left(), sequences);
            return new Pair2<>(warnings, blastOutputs);
        } finally {
            if (BlastCommandRunner.debugLevel < 2)
                FileUtil.deleteDirectory(tempDir);
        }
    }

    /**
     * Scans the submit response for the first trimmed line starting with "RID = " and takes the
     * line after it as the time estimate. Any failure reading that number, including a missing
     * line, falls back to 5 seconds. Without an RID, the last line containing "Error:" is thrown,
     * or a generic message quoting the URL.
     */
    private Pair<String, Integer> parseSubmitResponse(InputStream inputStream, String url) throws BlastException, IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line = reader.readLine();
        String errorLine = null;
        while (line != null) {
            String trimmed = line.trim();
            if (trimmed.startsWith("RID = ")) {
                String ridLine = trimmed; // RID = 1255351400-4272-100297418853.BLAST%21XML1
                String ridString = ridLine.substring(6).trim();
                Integer time;
                try {
                    String line2 = reader.readLine();
                    // The prefix length is cut off without checking the text, so "RTOE = 20" gives
                    // 20.
                    time = Integer.parseInt(line2.trim().substring("RTOE = ".length()));
                } catch (Exception ex) {
                    time = 5; // default 5 sec
                }
                return Pair.of(ridString, time);
            } else if (line.indexOf("Error:") >= 0) {
                errorLine = line;
            }
            line = reader.readLine();
        }
        if (errorLine != null) {
            throw new BlastException(errorLine);
        } else {
            throw new BlastException("An unexpected response from server was received. This typically indicates an error in the submitted url:" + Platform.getLineSeparator() + url);
        }
    }

    /**
     * Downloads the XML result to a temporary file first and parses it from there; the file is
     * deleted only below debug level 2. Fewer parsed outputs than query sequences, such as 2
     * outputs for 3 queries, is an error.
     */
    private List<BlastOutput> fetchResults(ApplicationContext context, String rid, List<BasicSequence> sequences) throws IOException, ParserConfigurationException, SAXException, BlastException, JAXBException {
        String getLink = baseUrl + "?RID=" + rid + "&FORMAT_TYPE=XML&CMD=Get";
        URL url = new URL(getLink);
        BlastCommandRunner.debug("Requesting: " + getLink);
        InputStream blastOutput = url.openConnection().getInputStream();
        File xmlOutputFile = FileUtil.getTempFile(FileUtil.getTempDir(), "blastoutput", ".xml");
        FileOutputStream fos = new FileOutputStream(xmlOutputFile);
        BlastCommandRunner.copy(blastOutput, fos);
        fos.close();
        BlastCommandRunner.debug("### DEBUGINFO ###  Blastoutput written to: " + xmlOutputFile.getAbsolutePath());
        blastOutput.close();
        InputStream fileInputStream = new FileInputStream(xmlOutputFile);
        List<BlastOutput> blastOutputs = BlastCommandRunner.parseBlastOutput(fileInputStream, rid, context, sequences.iterator());
        if (BlastCommandRunner.debugLevel < 2) {
            BlastCommandRunner.debug(xmlOutputFile.getAbsolutePath() + " deleted.");
            xmlOutputFile.delete();
        }
        fileInputStream.close();
        if (blastOutputs.size() < sequences.size())
            throw new BlastException("Some query sequences where not found in blast output");
        return blastOutputs;
    }

    /**
     * Sleeps for the initial delay, then fetches the status page and reads all its lines before
     * checking them. Lines marked class="warning" are stripped of HTML, joined with ". " and
     * returned only when the status is FAILED. Ready returns an empty string, UNKNOWN throws, and
     * any other status sleeps and retries. A page with neither a Status line nor an error line
     * ends the loop with an IOException quoting that page.
     */
    private String pollUntilReady(String rid, int millis) throws IOException, InterruptedException, BlastException {
        BlastCommandRunner.debug("waiting an initial " + millis + " ms.");
        Thread.sleep(millis);
        String getUrl = baseUrl + "?RID=" + rid + "&CMD=Get";
        int waitingTime = millis;
        StringBuilder lastResponse = new StringBuilder();
        boolean retry = true;
        while (retry) {
            retry = false;
            URL url = new URL(getUrl);
            BlastCommandRunner.debug("Requesting: " + getUrl);
            URLConnection urlConnection = url.openConnection();
            lastResponse = new StringBuilder();
            InputStream connectionStream = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connectionStream));
            String line = reader.readLine();
            ArrayList<String> lines = new ArrayList<>();
            while (line != null) {
                lines.add(line);
                line = reader.readLine();
            }
            reader.close();
            String warnings = "";
            String delimiter = "";
            for (String l : lines) {
                if (l.contains("class=\"warning\"")) {
                    warnings += delimiter + HtmlTools.removeHtml(l);
                    delimiter = ". ";
                } else if (l.contains("class=\"warning\"")) {
                    warnings += delimiter + HtmlTools.removeHtml(l);
                    delimiter = ". ";
                }
            }
            for (String l : lines) {
                lastResponse.append(l);
                lastResponse.append(Platform.getLineSeparator());
                String trimmed = l.trim();
                if (trimmed.startsWith("Status=")) {
                    String status = trimmed.substring(trimmed.indexOf('=') + 1).trim();
                    if ("ready".equalsIgnoreCase(status))
                        return "";
                    if ("FAILED".equalsIgnoreCase(status))
                        return warnings;
                    if ("UNKNOWN".equalsIgnoreCase(status))
                        throw new IOException("Server reported status 'Unknown' which indicates an error.");
                    // Keep waiting
                    BlastCommandRunner.debug("Waiting before retrying " + waitingTime + " ms");
                    Thread.sleep(waitingTime);
                    // The wait doubles on each retry up to 60000 ms, starting from the initial
                    // delay: 15000, 30000, 60000, 60000 and so on.
                    waitingTime = Math.min(60000, waitingTime * 2);
                    retry = true;
                    // Leaves the line scan so that the while loop sends a new request.
                    break;
                } else if (trimmed.indexOf("blastErr") >= 0) {
                    String error = BlastCommandRunner.extractError(l);
                    if (error.contains("invalid query sequence"))
                        return "Invalid query sequence. Detailed report: " + error;
                    else if (error.contains("Sequence contains no data"))
                        return "Invalid query sequence. Detailed report: " + error;
                    else if (error.contains("CPU usage limit was exceeded"))
                        return "NCBI is currently overloaded: " + error;
                    else if (error.contains("The OLD_BLAST parameter will be ignored")) {
                        // Skips only this line and keeps scanning the same response; it does not
                        // start a new poll.
                        continue;
                    }
                    throw new BlastException("Server error: " + error);
                }
            }
        }
        throw new IOException("Server error. " + lastResponse.toString());
    }
}
