/*
 * Sends batches of query sequences to a remote BLAST web service and turns each reply into a list
 * of BlastOutput objects. blastInner passes each batch to blast, which builds a Put URL from the
 * program name and the sorted parameter map and posts the batch as a FASTA file. It then reads the
 * request ID and estimated wait from the reply, polls the Get URL with growing delays until the
 * status is ready, failed or unknown, and finally downloads and parses the XML report. The server
 * URL is static, so setServerUrl redirects every instance. Parameters must be set before a search
 * because URL building reads them.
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Connects to the online version of Blast: blast.ncbi.nlm.nih.gov
 */
public abstract class AbstractExternalBlast extends AbstractBlast implements ExternalBlast {

	/**
	 * Shared by all instances and read at call time, so a change affects the submit, polling and
	 * result download URLs of every later request.
	 */
	private static String SERVER_URL = "https://blast.ncbi.nlm.nih.gov/Blast.cgi";
	public static String getServerUrl() {
		return SERVER_URL;
	}
	public static void setServerUrl(String webUrl) {
		SERVER_URL = webUrl;
	}
	
	public static final int NCBI_MAX_HITS = 5000;
	/**
	 * Length limits used by shouldRejectSequence: DNA and RNA use the nucleotide limit, and every
	 * other alphabet uses the protein limit.
	 */
	public static final int NCBI_NUCLEOTIDE_LIMIT  = 1000000;
	public static final int NCBI_PROTEIN_LIMIT     =  100000;

	/** ShouldRejectSequence rejects sequences which are already too big to be submitted to NCBI */
	@Override
	public Pair<Boolean, String> shouldRejectSequence(BasicSequence seq) {
		String genericMsg = "Rejecting '"+seq.getName()+"' as it is longer than allowed by NCBI";		
		// Any alphabet other than DNA or RNA falls to the protein branch. A 150000-residue protein
		// is rejected because it exceeds 100000, but a DNA sequence of the same length passes.
		if (seq.getAlphabet().equals(AlphabetTools.getDnaAlphabet()) || seq.getAlphabet().equals( AlphabetTools.getRnaAlphabet())) {
				// The comparison is strict, so a sequence of exactly 1000000 nucleotides is still
				// accepted.
				if (seq.getLength() > NCBI_NUCLEOTIDE_LIMIT) {
				return Pair.of(true, genericMsg+" ("+NCBI_NUCLEOTIDE_LIMIT+" nucleotides)");
			}
		} else {
			if (seq.getLength() > NCBI_PROTEIN_LIMIT) {
				return Pair.of(true, genericMsg + " ("+NCBI_PROTEIN_LIMIT+" amino acids)");
			}
		}
		// Not rejected, so the message is empty.
		return Pair.of(false, "");
	}

	/** Constructor */
	public AbstractExternalBlast(BlastProgram blastProgram) {
		super(blastProgram);
	}

	/** The Blast parameters */
	protected ExternalBlastParameters parameters;

	@Override
	public void setParameters(ExternalBlastParameters parameters) {
		this.parameters = parameters;
	}

	public ExternalBlastParameters getBlastParameters() {
		return parameters;
	}

	@Override
	protected int getMaxSeqsPerBatch() {
		// The batch-size cap reported to the base class is 20 query sequences per remote
		// submission.
		return 20;
	}


	@Override
	protected Tuple2<String, List<BlastOutput>> blastInner(ApplicationContext applicationContext, List<BasicSequence> batch, Activity measurer, BlastOutputHandler handler)
			throws IOException, ParserConfigurationException, SAXException, InterruptedException, BlastException, JAXBException {

		// Note the argument order: blast takes the handler before the measurer.
		return blast( applicationContext, batch, handler, measurer);
	}

	
	/**
	 * Copies the external commands into a TreeMap so keys come out in alphabetical order. It joins
	 * them as key=value pairs separated by '&', trimming each key and value and replacing every
	 * whitespace character with %20. For example, {PROGRAM=blastn, EXPECT=10} gives
	 * EXPECT=10&FILTER=""&PROGRAM=blastn.
	 */
	public static String getUrlString(ExternalBlastParameters parameters) {
		StringBuilder sb = new StringBuilder();
		// Works on a copy, so adding the FILTER default never changes the map held by the
		// parameters.
		TreeMap<String, String> externalCommands = new TreeMap<String, String>(parameters.getExternalCommands());
		// When no FILTER is given, it is sent with a value of two double-quote characters.
		if (!externalCommands.containsKey("FILTER")) {
			externalCommands.put("FILTER", "\"\"");
		}
		Set<Map.Entry<String, String>> entrySet = externalCommands.entrySet();
		for (Map.Entry<String, String> entry : entrySet) {			
			String key = entry.getKey();
			String value = entry.getValue();

			
			// The separator goes before every pair except the first.
			if (sb.length() > 0) sb.append('&');
			sb.append(key.trim().replaceAll("\\s", "%20"));
			sb.append('=');
			sb.append(value.trim().replaceAll("\\s", "%20"));
		}
		return sb.toString();
	}

	/**
	 * Performs a blast search at the NCBI server.
	 */
	private Tuple2<String, List<BlastOutput>> blast( ApplicationContext applicationContext, List<BasicSequence> bs, BlastOutputHandler handler, Activity measurer)
			throws IOException, ParserConfigurationException, SAXException, InterruptedException, BlastException, JAXBException {

		// Fixed tool, email, CMD=Put and MASK_CHAR=2 fields come first, followed by the program
		// name and the user parameters from getUrlString.
		String url = SERVER_URL + "?tool=CLC_Workbench&email=" + StringResources.SUPPORT_MAIL + "&CMD=Put&MASK_CHAR=2&PROGRAM=" + getProgramName() + "&"
				+ getUrlString(parameters);

		ClientHttpRequest request = new ClientHttpRequest(url.toString());
		
		// Create file with sequence in fasta format:
		File tempDir = FileUtil.getTempDir(null, "ncbiblast");
		// The FASTA query file lives in its own temp directory, which the finally block deletes
		// whether the search succeeds or throws.
		File exportToFasta = FileUtil.getTempFile(tempDir, "tmp", ".faa");
		try {
			Btools.exportSequencesToFasta(bs.iterator(), exportToFasta, measurer);
			
			request.setParameter("QUERY", exportToFasta.getName(), new BufferedInputStream(new FileInputStream(exportToFasta)));

			// Post file and read rid and rtoe
			InputStream downloadStream = request.post();

			ClcLogger.CommandLine.info("Submitting: " + url);
			// getRid throws BlastException when the reply holds no RID line, so everything after
			// this point assumes a valid request ID.
			Pair<String, Integer> rid = getRid(downloadStream, url);
			downloadStream.close();
			String trackUrl = SERVER_URL + "?RID=" + rid.left() + "&CMD=get";
			handler.postStatus("<html><nobr>Submitted with Request ID: "+rid.left()+" ("+HtmlTools.getHyperlink(trackUrl, trackUrl)+")</nobr></html>");

			// Waits the server's estimate plus 3 seconds, in milliseconds. An RTOE of 10 gives
			// 13000 ms, which is also the first polling interval.
			String errStatus = waitForResult(rid.left(), (rid.right() + 3) * 1000);
			measurer.setCurrentActivity("Reading BLAST result");
			List<BlastOutput> result = new ArrayList<BlastOutput>();

			// An empty status means ready. Otherwise the error text is returned with an empty list
			// instead of being thrown.
			if (errStatus.isBlank()) {
				result = getResult(applicationContext, rid.left(), bs);
			}
			return new Tuple2<String, List<BlastOutput>>(errStatus, result);
		} finally {
			FileUtil.deleteDirectory(tempDir);
		}
	}

	/**
	 * Extracts RID and RTOE from the HTML answer received from the Blast server
	 */
	private Pair<String, Integer> getRid(InputStream inputStream, String url) throws BlastException, IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
		// Scans the reply line by line. The first "RID = " line ends the scan, so an Error line
		// seen before it is ignored.
		String line = in.readLine(), error = null, htmlError = null;
		while (line != null) {
			String trim = line.trim();
			if (trim.contains("<p class=\"error\">")) {
				htmlError = HtmlTools.removeHtml(trim);
			}
			if (trim.startsWith("RID = ")) {
				String rid = trim.substring(6).trim();
				Integer rtoeSeconds = 5;// Set that as default
				try {
					// RTOE is on the next line
					line = in.readLine().trim();
					// The next line is expected to read "RTOE = <seconds>", and substring(7) skips
					// that 7-character prefix. A missing line, a short line or a non-number is
					// caught, and the default of 5 seconds is kept.
					rtoeSeconds = Integer.parseInt(line.substring(7));
				} catch (Exception e) {
				}
				return Pair.of(rid, rtoeSeconds);
			}
			// Checks the untrimmed line, and the last matching line wins.
			if (line.indexOf("Error:") >= 0) {
				error = line;
			}
			line = in.readLine();
		}
		// A plain "Error:" line takes precedence over an HTML error paragraph. With neither
		// present, a generic exception quoting the submitted URL is thrown.
		if (error != null) {
			throw new BlastException(error);
		}
		if (htmlError != null) {
			throw new BlastException(htmlError);
		}
		throw new BlastException("An unexpected response from server was received. This typically indicates an error in the submitted url:"+Platform.getLineSeparator()+url);
	}

	/**
	 * Downloads the XML result for the given RID and parses it.
	 */
	private List<BlastOutput> getResult(ApplicationContext applicationContext, String rid, List<BasicSequence> bs)
			throws IOException, ParserConfigurationException, SAXException, BlastException, JAXBException {

		File tmpFile = null;
		// Requests the finished report in XML form for this RID.
		String url = SERVER_URL + "?RID=" + rid + "&FORMAT_TYPE=XML&CMD=Get";
		URL connectUrl = new URL(url);
		URLConnection connection = connectUrl.openConnection();
		InputStream inputStream = connection.getInputStream();
		// Write the reply to a gzipped temp file, skipping blank lines
		tmpFile = FileUtil.getTempFile(FileUtil.getTempDir(),"blastoutput",".xml.gz");
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(tmpFile))));
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		String line = reader.readLine();
		while (line != null) {
			if (!line.isBlank()) {
				writer.write(line + "\n");
			}
			line = reader.readLine();
		}
		reader.close();
		writer.close();

		// Reopen as "stream"
		 InputStream fileInputStream = new GZIPInputStream(new FileInputStream(tmpFile));
		
		// The query iterator lets the parser pair each report with its input sequence.
		List<BlastOutput> results = Btools.parseXMLBlastResult(fileInputStream, rid, applicationContext, bs.iterator());
		// Only delete tmpfile if everything goes ok:
		tmpFile.delete();
		fileInputStream.close();

		// Final check: every input query sequence must be represented:
		if (results.size() < bs.size()) {
			// Fewer outputs than queries is an error, while extra outputs are accepted.
			throw new BlastException("Some query sequences where not found in blast output");
		}
		return results;
	}

	/**
	 * Check HTML status from BLAST
	 */
	private String waitForResult(String rid, int initialWait) throws IOException, InterruptedException, BlastException {
		
		// Sleeps the full initial wait before the first poll.
		Thread.sleep(initialWait);
		String url = SERVER_URL + "?RID=" + rid + "&CMD=Get";
		// Doubles after each pending status, capped at 60000 ms. Starting from 13000 ms, the
		// delays run 13000, 26000, 52000, 60000, 60000, and so on.
		int sleepTime = initialWait;
		StringBuilder sb = new StringBuilder();

		boolean continueTrying = true;
		while (continueTrying) {
			continueTrying = false;
			URL connectUrl = new URL(url);
			URLConnection connection = connectUrl.openConnection();
			// Reset on each poll, so the final exception carries only the last page fetched.
			sb = new StringBuilder();
			InputStream inputStream = connection.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
			String line = in.readLine();
			
			ArrayList<String> lines = new ArrayList<String>();
			
			while (line != null) {
				lines.add(line);
				line = in.readLine();
			}
			in.close();
			String errMsg = "";
			String sep = "";
			// Gathers the text of warning and alert lines, joined with ". ". This text is returned
			// only when the status is FAILED.
			for(String l:lines) {
        		if (l.contains("class=\"warning\"")) {
        			errMsg += sep+HtmlTools.removeHtml(l);
        			sep=". ";
        		} else if (l.contains("class=\"usa-alert-text\"")) {
        			errMsg += sep+HtmlTools.removeHtml(l);
        			sep=". ";
        		}
			}

			for (String l: lines) {
				line = l;
				sb.append(line).append(Platform.getLineSeparator());
				line = line.trim();
				// The first Status= line decides the outcome, and lines after it are not examined.
				if (line.startsWith("Status=")) {
					String status = line.substring(line.indexOf('=') + 1).trim();
					if ("ready".equalsIgnoreCase(status)) {
						return "";
					}
					if ("FAILED".equalsIgnoreCase(status)) {
						if (errMsg.isBlank()) {
							errMsg = "The NCBI server reported an error";
						}
						return errMsg;
					}
					if ("UNKNOWN".equalsIgnoreCase(status)) {
						throw new IOException("Server reported status 'Unknown' which indicates an error.");
					}
					// Any other status, such as a waiting one, causes a sleep and a new poll. The
					// break leaves the line loop, and continueTrying restarts the outer loop.
					Thread.sleep(sleepTime);
					sleepTime = Math.min(60000, sleepTime * 2);
					continueTrying = true;
					break;

				}else if (line.indexOf("blastErr") >= 0) {
					String errLine = Btools.getContents(line);
					if (errLine.contains("invalid query sequence")) {
						return "Invalid query sequence. Detailed report: " + errLine;
					}
					if (errLine.contains("Sequence contains no data")) {
						return "Invalid query sequence. Detailed report: " + errLine;
					}
					if (errLine.contains("CPU usage limit was exceeded")) {
						return "NCBI is currently overloaded: " + errLine;
					}
					if (errLine.contains("The OLD_BLAST parameter will be ignored")) {
						// Harmless warning, ignored
					} else {
						throw new BlastException("Server error: " + errLine);
					}
				}
				
			}
			
		}
		// Reached only when a page has neither a Status= line nor a blastErr line that returns or
		// throws.
		throw new IOException("Server error. " + sb.toString());
	}
}
