/*
 * Loads configuration entries from an HTTP repository: it fetches the index resource under the
 * repository path, treats each line of it as a name, and then fetches and parses the resource
 * built from that name and the suffix. An HTTP status of 400 or above records a connection error
 * and throws. Network or URI failures record an error and the exception, then rethrow as
 * RuntimeException. In both cases retrieve ends with an exception instead of returning a partial
 * list.
 */
package com.zalvevio.api.clc.download.configuration;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.DoubleString;
import com.zalvevio.api.clc.download.HttpClients;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;

public class RemoteHttpConfigurationLocation<T> extends AbstractConfigurationLocation<T> {

	private final static Logger LOGGER = ClcLogger.GenomicsGateway;

    private final String suffix;
    private static final String INDEX_FILE = "/index";


    public RemoteHttpConfigurationLocation(ConfigurationParser<T> parser, String path, String suffixAfterOrganismName) {
        super(parser, path);
        this.suffix = suffixAfterOrganismName;
    }

    @Override
	protected void retrieveFromPath(String remoteRepository) {
		try {
			URI indexFile = new URI(remoteRepository + INDEX_FILE);
			HttpRequest indexRequest = HttpRequest.newBuilder().uri(indexFile).GET().build();
			HttpResponse<Stream<String>> send = HttpClients.getFollowRedirectsClient()
					.send(indexRequest, HttpResponse.BodyHandlers.ofLines());
			checkForHttpErrorCode(send, indexFile);
			// The whole index is read into a list before any entry is requested, and entries are
			// then fetched one after another in index order.
			List<String> indexFiles = send.body().toList();
			for (String fileName : indexFiles) {
				readRemoteOrganism(remoteRepository, fileName);
			}
		} catch (IOException | InterruptedException | URISyntaxException e) {
			connectionErrors.add("Please check your network connection and proxy settings.");
			connectionExceptions.add(e);
			LOGGER.warn("Failed to retrieve configuration location: " + e.getMessage());
			throw new RuntimeException(e);
		}
	}

    private void checkForHttpErrorCode(HttpResponse<?> send, URI resource) {
        if (send.statusCode() >= 400) {
            String msg = "Error code " + send.statusCode() + " for " + resource;
            if (connectionErrors != null) {
                connectionErrors.add(msg);
            }
            // This exception is unchecked, since the method declares none, so the handler in
            // retrieveFromPath does not catch it, and one failing entry stops all the entries
            // after it.
            throw new HttpErrorCodeException(msg);
        }
    }

    @Override
    protected void parseExceptionOccurred(String inputStreamDescription, Exception e, List<DoubleString> failings) {
        LOGGER.error("Could not read " + inputStreamDescription, e);
        failings.add(DoubleString.with(inputStreamDescription, e.getMessage()));
    }

	void readRemoteOrganism(String remoteRepository, String fileName)
			throws IOException, URISyntaxException, InterruptedException {
		// For repository R, index line abc and suffix .yaml, this gives R/abc.yaml.
		String organismUrlStr = remoteRepository + "/" + fileName + suffix;
		URI organismUrl = new URI(organismUrlStr);
		HttpRequest organismRequest = HttpRequest.newBuilder().uri(organismUrl).GET().build();
		HttpResponse<InputStream> send = HttpClients.getFollowRedirectsClient().send(organismRequest, HttpResponse.BodyHandlers.ofInputStream());
		checkForHttpErrorCode(send, organismUrl);
		try (InputStream organismStream = send.body()) {
			parseEntry(organismStream, organismUrlStr, ConfigurationSource.http);
		}
	}

}
