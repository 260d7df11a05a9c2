/*
 * Assembles a form-encoded request to one NCBI E-utilities endpoint and returns the response
 * stream. Callers add parameters with param and useHistory, then call finish. finish waits for a
 * slot in a per-API-key throttle, builds the body, POSTs it to the base URL plus the tool's
 * utility path, and always releases the slot. The throttle state is a static map keyed by API key,
 * with null for anonymous use, so every builder in the JVM shares it. Failed responses become
 * rate-limit or invalid-key exceptions when their JSON error text matches, and an IOException
 * otherwise.
 */
package com.zalvevio.api.clc.search.ncbi;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.clientserver.tools.http.HttpConnectionFactory;
import com.zalvevio.api.clientserver.tools.http.HttpConnectionFactoryImpl;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public final class NcbiQueryBuilder {

	private static final String BASE_URL = "https://eutils.ncbi.nlm.nih.gov/entrez/eutils/";
	/**
	 * Always the first part of every request body; finish asserts that it is present.
	 */
	private static final String IDENTIFICATION = "tool=CLC_Workbench&email=" + StringResources.SUPPORT_MAIL;

	/**
	 * Both timeouts are in milliseconds, so 60 seconds each.
	 */
	private static final int CONNECTION_TIMEOUT = 60000;
	private static final int READ_TIMEOUT = 60000;
	/**
	 * One RequestStats per API key, with the null key standing for requests sent without a key.
	 * Entries are created on demand and never removed.
	 */
	private static final Map<String, RequestStats> apiKeyToRequestStats = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Seeded from the environment. It is volatile because setApiKey may change it from another
	 * thread. The constructors without a key read it once, at construction.
	 */
	private static volatile String defaultApiKey = System.getenv("CLC_NCBI_API_KEY");

	/**
	 * Despite the name, this holds the POST body, which createParameterString fills during finish.
	 */
	private final StringBuilder functionUrl;
	/**
	 * Maps each parameter name to its already URL-encoded value. Because it is a HashMap, the
	 * order in the body is unspecified.
	 */
	private final Map<String, String> params;

	private final NcbiDatabase db;
	private final NcbiTool tool;
	private final HttpConnectionFactory connectionFactory;
	private final String apiKey;

	/**
	 * requestEndTimes holds the completion instants of finished requests, oldest first, and
	 * requestsRunning counts requests in flight. Both are read and changed only while synchronized
	 * on this instance.
	 */
	private static class RequestStats {
		public final Deque<Instant> requestEndTimes = new ArrayDeque<>();
		public final AtomicInteger requestsRunning = new AtomicInteger();
	}

	public NcbiQueryBuilder(final NcbiTool tool, final NcbiDatabase db) {
		this(tool, db, defaultApiKey);
	}

	public NcbiQueryBuilder(final NcbiTool tool, final NcbiDatabase db, final String apiKey) {
		this(tool, db, new HttpConnectionFactoryImpl(), apiKey);
	}

	/**
	 * Package-private so that another connection factory can be supplied.
	 */
	NcbiQueryBuilder(final NcbiTool tool, final NcbiDatabase db, final HttpConnectionFactory connectionFactory,
			final String apiKey) {
		this.tool = tool;
		this.db = db;
		this.connectionFactory = connectionFactory;
		this.apiKey = apiKey;
		this.params = new HashMap<>();
		this.functionUrl = new StringBuilder();
	}

	/**
	 * acquireApiKey may block before anything is sent. An interrupt during that wait is rethrown
	 * as IOException, and no slot is taken.
	 */
	public InputStream finish() throws IOException, NcbiQueryException {
		final String apiKeyUsed;
		try {
			apiKeyUsed = acquireApiKey();
		} catch (final InterruptedException e) {
			throw new IOException("Thread was interrupted before request was send", e);
		}
		try {
			createParameterString(apiKeyUsed);
			final String params = functionUrl.toString();
			assert params.contains(
					IDENTIFICATION) : "The parameters passed to NCBI must contain the specific identification string.";
			return getConnection(params, apiKeyUsed);
		} catch (final SocketTimeoutException e) {
			// 60000 / 1000.0 floors to 60 seconds in the replacement message.
			final int seconds = (int) Math.floor(CONNECTION_TIMEOUT / 1000.0);
			throw new SocketTimeoutException("Connection to NCBI timed out after " + seconds
					+ " seconds.\nIf the problems persists try to decrease 'Number of hits (NCBI/Uniprot)' in your preferences.");
		} finally {
			// Runs on success and on failure alike, so the running count drops and an end time is
			// recorded for the one-second window.
			releaseApiKey(apiKeyUsed);
		}
	}

	/**
	 * Blocks until the end times from the last second plus the running requests fall below the
	 * limit, then counts this request as running. Example without a key (limit 3): with 1 running
	 * and 2 ended within the last second, 2 >= 3-1 holds. The thread therefore waits until the
	 * oldest end time is a second old.
	 */
	private String acquireApiKey() throws InterruptedException {
		final String potentialKey = apiKey;
		final RequestStats requestStats = apiKeyToRequestStats.computeIfAbsent(potentialKey,
				(key) -> new RequestStats());
		synchronized (requestStats) {
			final Deque<Instant> requestEndTimes = requestStats.requestEndTimes;
			final AtomicInteger requestsRunning = requestStats.requestsRunning;
			// Recorded end times may fill at most the limit minus the requests currently running.
			while (requestEndTimes.size() >= getRequestLimit(potentialKey) - requestsRunning.get()) {
				final Instant minTime = Instant.now().minusSeconds(1);
				// Drops end times more than one second old from the front. The deque is ordered,
				// so the scan stops at the first recent entry.
				while (!requestEndTimes.isEmpty()) {
					if (requestEndTimes.peekFirst().isAfter(minTime)) {
						break;
					}
					requestEndTimes.removeFirst();
				}
				if (requestEndTimes.size() >= getRequestLimit(potentialKey) - requestsRunning.get()) {
					// Waits until the oldest remaining end time leaves the window. If the deque is
					// empty, every slot is held by running requests, so it waits a full second.
					// releaseApiKey never notifies, so waiters wake only when the timeout expires.
					final long waitTime = requestEndTimes.isEmpty() ? 1000
							: minTime.until(requestEndTimes.peekFirst(), ChronoUnit.MILLIS);
					if (waitTime > 0) {
						requestStats.wait(waitTime);
					}
				}
			}
			requestsRunning.getAndIncrement();
		}

		return potentialKey;
	}

	private void releaseApiKey(final String apiKeyUsed) {
		// A plain get is enough here because acquireApiKey has already created the entry for this
		// key.
		final RequestStats requestStats = apiKeyToRequestStats.get(apiKeyUsed);
		final Instant endTime = Instant.now();
		synchronized (requestStats) {
			requestStats.requestEndTimes.addLast(endTime);
			requestStats.requestsRunning.getAndDecrement();
		}
	}

	private int getRequestLimit(final String potentialKey) {
		// A limit of 3 requests per second without a key and 10 with one.
		return potentialKey == null ? 3 : 10;
	}

	public NcbiQueryBuilder param(final String name, final List<? extends Object> list) {
		return param(name, list.toArray(new Object[0]));
	}

	/**
	 * An empty name or empty values leave the builder unchanged. A name added a second time
	 * throws. Values are trimmed, joined and then UTF-8 URL-encoded as one string. Example: ("id",
	 * 12, " 34 ") gives "12,34", stored as "12%2C34". ("term", "a", "b") gives "a OR b", stored as
	 * "a+OR+b".
	 */
	public NcbiQueryBuilder param(final String paramName, final Object... values) {
		if (Null.isEmpty(paramName) || Null.isEmpty(values)) {
			return this;
		}

		if (params.containsKey(paramName)) {
			throw new IllegalStateException("This key has already been added");
		}

		final StringJoiner sb = new StringJoiner(getDelimiterFromParameter(paramName));
		for (int i = 0; i < values.length; i++) {
			final Object o = values[i];
			// Every branch yields the value's trimmed string form.
			if (o instanceof String) {
				sb.add(((String) o).trim());
			} else if (o instanceof Number) {
				sb.add(String.valueOf(o).trim());
			} else {
				sb.add(o.toString().trim());
			}
		}
		try {
			String paramValue = URLEncoder.encode(sb.toString(), "UTF-8");
			params.put(paramName, paramValue);
		} catch (final UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage());
		}

		return this;
	}

	public NcbiQueryBuilder useHistory() {
		// Written unencoded and unconditionally. Because of this entry, a later
		// param("usehistory", ...) throws as a duplicate.
		params.put("usehistory", "y");
		return this;
	}

	private static String getDelimiterFromParameter(final String parameter) {
		// The match ignores surrounding spaces and case, so " ID " also joins with commas.
		switch (parameter.trim().toLowerCase()) {
		case "id":
			return ",";
		default:
			return " OR ";
		}
	}

	/**
	 * Affects only builders created afterwards through a constructor that takes no key.
	 */
	public static void setApiKey(final String apiKey) {
		defaultApiKey = apiKey;
	}

	public static String getApiKey() {
		return defaultApiKey;
	}

	/**
	 * A named subclass gives Jackson the generic map type to read into.
	 */
	private static final class DefaultKeyValueType extends TypeReference<Map<String, Object>> {
	}

	private InputStream getConnection(final String params, final String potentialKey)
			throws IOException, NcbiQueryException {
		final String URL = getBase();
		// Content-Length is taken from the body's bytes, which after URL encoding are ASCII apart
		// from the identification and any API key.
		long postDataLength = params.getBytes().length;
		final HttpsURLConnection conn = this.connectionFactory.createConnection(URL);
		conn.setConnectTimeout(CONNECTION_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.setRequestProperty("Content-Length", String.valueOf(postDataLength));
		conn.setRequestProperty("Connection", "close");
		conn.setDoOutput(true);

		// Try-with-resources closes only the output stream; on HTTP 200 the caller receives the
		// input stream.
		try (DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {

			wr.writeBytes(params);
			wr.flush();

			// Reading the response code sends the request and waits for the reply.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return conn.getInputStream();
			}
		}
		final String resultErr = IOUtils.toString(conn.getErrorStream());

		ClcLogger.getLogger(ClcLogger.Core, getClass()).error(conn.getResponseCode() + ": " + resultErr);
		final ObjectMapper mapper = new ObjectMapper();
		// Only a body starting with "{" is parsed as JSON. Any other error body falls through to
		// the generic IOException.
		final Map<String, Object> errorObject = resultErr.startsWith("{")
				? mapper.readValue(resultErr, new DefaultKeyValueType())
				: null;
		if (errorObject != null && errorObject.get("error") instanceof String) {
			final String error = (String) errorObject.get("error");
			switch (error) {
			case "API rate limit exceeded":
				// The flag records whether a key was sent, which decides the message shown.
				throw new NcbiRateLimitException(potentialKey != null);
			case "API key invalid":
				throw new NcbiInvalidApiKeyException();
			}
		}

		throw new IOException("Failed to connect to NCBI with error: " + conn.getResponseCode() + ": " + resultErr);
	}

	/**
	 * Writes the body in a fixed order: identification, "&db=" with the short name, "&api_key="
	 * only when a key is used, then "&name=value" for each parameter. Example:
	 * IDENTIFICATION&db=nuccore&term=a+OR+b.
	 */
	private void createParameterString(final String potentialKey) {
		addIdentification();
		addDelimiter();
		appendDatabase();
		appendApiKey(potentialKey);
		for (final Map.Entry<String, String> entry : params.entrySet()) {
			final String param = entry.getKey() + "=" + entry.getValue();
			addDelimiter();
			functionUrl.append(param);
		}
	}

	private String getBase() {
		// The tool supplies the path appended to the base URL, and the request is posted there.
		final String utility = tool.getUtilityString();
		return BASE_URL + utility;
	}

	private void addIdentification() {
		functionUrl.append(IDENTIFICATION);
	}

	private void appendDatabase() {
		functionUrl.append("db=" + db.getDatabaseName());
	}

	/**
	 * The key is appended as is, without URL encoding.
	 */
	private void appendApiKey(final String potentialKey) {
		if (potentialKey != null) {
			addDelimiter();
			functionUrl.append("api_key=" + potentialKey);
		}
	}

	private void addDelimiter() {
		functionUrl.append("&");
	}

}
