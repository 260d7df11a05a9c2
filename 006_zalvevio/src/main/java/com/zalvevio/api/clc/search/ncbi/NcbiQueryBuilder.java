package com.zalvevio.api.clc.search.ncbi;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.clientserver.tools.http.HttpConnectionFactory;
import com.zalvevio.api.clientserver.tools.http.HttpConnectionFactoryImpl;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.rmi.UnknownHostException;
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

import org.apache.commons.io.IOUtils;

/**
 * Builds one POST request to an NCBI E-utilities tool and throttles requests per API key across
 * every builder in the process. finish appends to functionUrl on each call, so one instance serves
 * one request.
 */
public final class NcbiQueryBuilder {

  /**
   * Type reference used to read a JSON error response from NCBI as a key-value map.
   */
  private static final class DefaultKeyValueType extends TypeReference<Map<String, Object>> {}
  /**
   * Keeps track of the time-instants where the last queries with an API key finished,
   * and of the number of queries currently running with that key.
   * When we want to send a new query with the same key we check the number of
   * queries currently running and the number of queries finished in the last
   * second and sleep if needed until there is an available NCBI query slot.
   */
  private static class RequestStats {
    /**
     * Oldest end time first. Entries older than one second are dropped only while a caller is
     * waiting in acquireApiKey.
     */
    public final Deque<Instant> requestEndTimes = new ArrayDeque<>();
    /**
     * Counts toward the limit from acquireApiKey until releaseApiKey.
     */
    public final AtomicInteger requestsRunning = new AtomicInteger();
  }

  /**
   * Tool name and contact e-mail sent with every NCBI request.
   */
  private static final String IDENTIFICATION = "tool=CLC_Workbench&email=" + StringResources.SUPPORT_MAIL;


  private static final int CONNECTION_TIMEOUT = 60000; // ms
  private static final int READ_TIMEOUT = 60000; // ms

  private static final String HOST = "eutils.ncbi.nlm.nih.gov";
  private static final String BASE_URL = "https://" + HOST + "/entrez/eutils/";
  /**
   * One RequestStats per key, with the null key for keyless requests. It is static, so every
   * builder shares it, and entries are never removed.
   */
  private static final Map<String, RequestStats> apiKeyToRequestStats = Collections.synchronizedMap(new HashMap<>());
  /** The API key used by builders created without an explicit key.
   * Initially read from the environment variable CLC_NCBI_API_KEY. */
  private static volatile String defaultApiKey = System.getenv("CLC_NCBI_API_KEY");
  private final StringBuilder functionUrl;
  private final Map<String, String> params;
  private final NcbiDatabase db;
  private final NcbiTool tool;
  private final HttpConnectionFactory connectionFactory;
  private final String apiKey;

  /**
   * Create a new url builder for an NCBI search that will search for the
   * specified search term within the given database.
   * Uses the default API key.
   *
   * @param tool The resource to use
   * @param db The database to search within
   */
  public NcbiQueryBuilder(NcbiTool tool, NcbiDatabase db) {
    // The default key is read here, so a later setApiKey does not change this builder.
    this(tool, db, defaultApiKey);
  }

  /**
   * Create a new url builder for an NCBI search that will search for the
   * specified search term within the given database.
   *
   * @param tool The resource to use
   * @param db The database to search within
   * @param apiKey A valid API key or null. See NCBI website for details on API keys.
   */
  public NcbiQueryBuilder(NcbiTool tool, NcbiDatabase db, String apiKey) {
    this(tool, db, new HttpConnectionFactoryImpl(), apiKey);
  }

  /**
   * Lets the HttpConnectionFactory be replaced.
   */
  NcbiQueryBuilder(NcbiTool tool, NcbiDatabase db, HttpConnectionFactory connectionFactory, String apiKey) {
    this.tool = tool;
    this.db = db;
    this.connectionFactory = connectionFactory;
    this.apiKey = apiKey;
    this.params = new HashMap<>();
    this.functionUrl = new StringBuilder();
  }

  /**
   * Return an NCBI query constructed from this instance
   *
   * @return the query created
   * @throws IOException if any error occurs with the connection
   * @throws NcbiQueryException
   * @throws {@link NcbiInvalidApiKeyException} if the supplied API key was
   *         invalid
   * @throws {@link NcbiRateLimitException} if the allotted number of requests
   *         per second has been exceeded
   */
  public InputStream finish() throws IOException, NcbiQueryException {
    // The key is acquired outside the try, so the finally only releases a slot that was actually
    // taken.
    final String apiKey;
    try {
      apiKey = acquireApiKey();
    } catch (InterruptedException e) {
      throw new IOException("Thread was interrupted before request was send", e);
    }
    try {
      createParameterString(apiKey);
      String paramsAsStr = functionUrl.toString();
      // Every query string must carry the identification
      assert paramsAsStr.contains(IDENTIFICATION) : "The parameters passed to NCBI must contain the specific identification string.";
      InputStream connection = getConnection(paramsAsStr, apiKey);
      return connection;
    } catch (SocketTimeoutException e) {
      // 60000 ms gives 60 seconds. A read timeout also lands here and reports the same figure,
      // since both timeouts are equal.
      final int secs = (int) Math.floor(CONNECTION_TIMEOUT / 1000.0);
      throw new SocketTimeoutException(
          "Connection to NCBI timed out after " + secs + " seconds.\n"
              + "If the problems persists try to decrease 'Number of hits (NCBI/Uniprot)' in your preferences.");
    } catch (UnknownHostException e) {
      throw new UnknownHostException("Unable to lookup the host " + HOST + ".\n\n" +
          "This could indicate a problem with your internet connection or the service may be temporarily down.");
    } finally{
      // Runs once the response stream is returned, before the caller reads it. Failed requests
      // also record an end time and count toward the limit.
      releaseApiKey(apiKey);
    }
  }

  private String acquireApiKey() throws InterruptedException {
    final String apiKey = this.apiKey;
    RequestStats requestStats = apiKeyToRequestStats.computeIfAbsent(apiKey, key -> new RequestStats());
    synchronized (requestStats) {
      Deque<Instant> requestEndTimes = requestStats.requestEndTimes;
      AtomicInteger requestsRunning = requestStats.requestsRunning;
      // A slot is free when ended-in-the-last-second plus running is below the limit. Example
      // without a key: limit 3, with one running and two ended in the last second, gives 2 >= 2,
      // so wait.
      while (requestEndTimes.size() >= getRequestLimit(apiKey) - requestsRunning.get()) {
        Instant oneSecondAgo = Instant.now().minusSeconds(1);
        // Remove request end-times that are more than a second old
        while (!requestEndTimes.isEmpty() && !requestEndTimes.peekFirst().isAfter(oneSecondAgo)) {
          requestEndTimes.removeFirst();
        }
        if (requestEndTimes.size() >= getRequestLimit(apiKey) - requestsRunning.get()) {
          // Wait until the oldest end time becomes a second old: if it ended 300 ms ago, sleep 700
          // ms. With no end times, only running requests fill the limit, so wait a full second.
          long sleep = requestEndTimes.isEmpty() ? 1000 : oneSecondAgo.until(requestEndTimes.peekFirst(), ChronoUnit.MILLIS);
          // The wait is timed and the loop re-checks after waking. A non-positive delay re-checks
          // at once.
          if (sleep > 0) {
            requestStats.wait(sleep);
          }
        }
      }
      // The slot is claimed while the lock is still held, so concurrent callers see it.
      requestsRunning.getAndIncrement();
    }

    return apiKey;
  }

  private void releaseApiKey(String apiKey) {
    // The entry exists because acquireApiKey created it for the same key.
    RequestStats requestStats = apiKeyToRequestStats.get(apiKey);
    Instant endTime = Instant.now();
    synchronized (requestStats) {
      requestStats.requestEndTimes.addLast(endTime);
      requestStats.requestsRunning.getAndDecrement();
    }
  }


  private int getRequestLimit(String apiKey) {
    // Requests allowed per second: 3 without an API key, 10 with one
    return (apiKey == null) ? 3 : 10;
  }


  public NcbiQueryBuilder param(String term, List<? extends Object> values) {
    return param(term, values.toArray(new Object[0]));
  }

  public NcbiQueryBuilder param(String term, Object... values) {
    // An empty term or no values leave the builder unchanged.
    if (Null.isEmpty(term) || Null.isEmpty(values)) return this;
    // Each term can be set once through param; useHistory overwrites instead.
    if (params.containsKey(term))
      throw new IllegalStateException("This key has already been added");

    // Values are trimmed and joined, then the whole string is URL-encoded: ("id", 1, 2) gives
    // "1%2C2" and ("term", "a", "b") gives "a+OR+b".
    final StringJoiner valueBuilder = new StringJoiner(getDelimiterFromParameter(term));
    for (int i = 0; i < values.length; ++i) {
      Object obj = values[i];
      if (obj instanceof String) {
        valueBuilder.add(((String)obj).trim()); // If the value is a string we just add it
      } else if (obj instanceof Number) {
        valueBuilder.add(String.valueOf(obj).trim()); // numbers are converted to their string form
      } else {
        // Note that for class Boolean calling toString returns either exactly "true" or exactly "false".
        valueBuilder.add(obj.toString().trim());
      }
    }
    try {
      String encoded = URLEncoder.encode(valueBuilder.toString(), "UTF-8");
      params.put(term, encoded);
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this is not expected to happen.
      throw new IllegalStateException(e.getMessage());
    }

    return this;
  }

  /**
   * Adds the parameter "usehistory=y" to the query.
   */
  public NcbiQueryBuilder useHistory() {
    params.put("usehistory", "y");
    return this;
  }





  /**
   * Return the delimiter used to join the values of a parameter: "," if the parameter is "id", " OR " otherwise.
   *
   * @param param the parameter
   * @return the delimiter for the input parameter
   */
  private static String getDelimiterFromParameter(final String param) {
    // Matched after trimming and ignoring case, so " ID " also joins its values with commas.
    switch (param.trim().toLowerCase()) {
    case "id":
      return ",";
    default:
      return " OR "; // Should be default in most cases
    }
  }



  /**
   * Change the default API Key used by builders created without an explicit key.
   *
   */
  public static void setApiKey(String apiKey) {
    // Affects only builders created afterwards with the default-key constructor.
    defaultApiKey = apiKey;
  }

  public static String getApiKey(){
    return defaultApiKey;
  }


  /**
   * Create a HTTP connection to NCBI and return a stream with the content
   *
   * @param parameters the parameters to send as http post
   * @return the response
   * @throws IOException if any error occurs with the connection
   * @throws NcbiQueryException if the query failed
   */
  private InputStream getConnection(String parameters, String apiKey) throws IOException, NcbiQueryException {
    String base = getBase();  // BASE HTTP URL
    long length = parameters.getBytes().length;

    HttpURLConnection conn = connectionFactory.createConnection(base);
    conn.setConnectTimeout(CONNECTION_TIMEOUT);
    conn.setReadTimeout(READ_TIMEOUT);
    conn.setRequestMethod("POST");
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    conn.setRequestProperty("Content-Length", String.valueOf(length));
    conn.setRequestProperty("Connection", "close");

    conn.setDoOutput(true);
    try (DataOutputStream writer = new DataOutputStream(conn.getOutputStream())) {
      writer.writeBytes(parameters);
      writer.flush();
      // The try block closes the output stream on every path. A 200 returns the body stream.
      if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
        return conn.getInputStream();
      }
      // Otherwise fall through to the error handling below
    }
    final String errorMessageJSON = IOUtils.toString(conn.getErrorStream(), StandardCharsets.UTF_8);
    ClcLogger.getLogger(ClcLogger.Core, getClass()).error(conn.getResponseCode() + ": " + errorMessageJSON);

    final ObjectMapper objectMapper = new ObjectMapper();
    // Only bodies starting with "{" are parsed as JSON; any other body goes straight to the
    // generic IOException.
    final Map<String, Object> errorKeyValueMap = errorMessageJSON.startsWith("{") ? objectMapper.readValue(errorMessageJSON, new DefaultKeyValueType()) : null;
    if (errorKeyValueMap != null && errorKeyValueMap.get("error") instanceof String) {
      // Matched exactly against the error text. Any other message falls through to the
      // IOException.
      switch ((String)errorKeyValueMap.get("error")) {
      case "API key invalid":
        throw new NcbiInvalidApiKeyException();
      case "API rate limit exceeded":
        throw new NcbiRateLimitException(apiKey != null);
      }
    }
    throw new IOException("Failed to connect to NCBI with error: " + conn.getResponseCode() + ": " + errorMessageJSON);
  }

  /**
   * Appends the identification, the database, the API key and all parameters to the function url.
   *
   * @param apiKey the API key to use, or null
   */
  private void createParameterString(String apiKey) {
    // Resulting order: identification, db, optional api_key, then params in HashMap order, e.g.
    // "tool=CLC_Workbench&email=...&db=nucleotide&api_key=K&id=1%2C2".
    addIdentification();
    addDelimiter();
    appendDatabase();
    appendApiKey(apiKey);

    for (Map.Entry<String, String> entry : params.entrySet()) {
      String param = entry.getKey() + "=" + entry.getValue();
      addDelimiter();
      functionUrl.append(param);
    }
  }

  /**
   * @return the base url for the NCBI service
   */
  private String getBase() {
    // The tool's utility string is appended directly after BASE_URL, which already ends in a
    // slash.
    return BASE_URL + tool.getUtilityString();
  }

  /**
   * Appends the identification parameters that should be used for every NCBI
   * request.
   *
   */
  private void addIdentification() {
    functionUrl.append(IDENTIFICATION);
  }


  /**
   * Appends the database parameter.
   */
  private void appendDatabase() {
    functionUrl.append("db=" + db.getDatabaseName());
  }


  /**
   * Appends the API key parameter if a key is given.
   */
  private void appendApiKey(String apiKey) {
    if (apiKey != null) {
      addDelimiter();
      functionUrl.append("api_key=" + apiKey);
    }
  }


  /**
   * Appends a delimiter to the function url.
   */
  private void addDelimiter() {
    functionUrl.append("&");
  }

}
