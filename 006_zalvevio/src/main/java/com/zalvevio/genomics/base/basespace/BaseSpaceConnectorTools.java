package com.zalvevio.genomics.base.basespace;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.base.transfer.impl.CloudFileTransferTools;
import com.zalvevio.genomics.base.basespace.types.BaseSpaceConstants;
import com.zalvevio.genomics.base.basespace.types.BaseSpaceDeviceAuthorization;
import com.zalvevio.genomics.base.basespace.types.BaseSpaceItem;
import com.zalvevio.genomics.base.basespace.types.BaseSpaceQueryBasicDeserializer;
import com.zalvevio.genomics.base.basespace.types.BaseSpaceQueryItemDeserializer;
import com.zalvevio.genomics.base.basespace.types.BaseSpaceQuerySampleSearchDeserializer;
import com.zalvevio.genomics.base.basespace.types.BaseSpaceResponse;
import com.zalvevio.genomics.base.basespace.types.BaseSpaceSampleSearchItem;
import com.zalvevio.genomics.base.basespace.types.BaseSpaceToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;

/** Tool class to convert BaseSpace HTTP requests to {@link BaseSpaceItem} objects. */
public final class BaseSpaceConnectorTools {
    /**
     * Scope used to allow users to access global projects.
     */
    public static final String SCOPE_BROWSE_GLOBAL = "browse global";

    private static final String DEFAULT_REGION_ID = "use1";
    private static final String DEFAULT_HOST = "api.basespace.illumina.com";
    private static final String DEFAULT_REGION_HOST_PATTERN = "api.%s.sh.basespace.illumina.com";
    /**
     * One lowercase label of letters, digits and inner hyphens, because it becomes part of a host
     * name. It is checked after normalization, so " EUC1 " is accepted as "euc1".
     */
    private static final Pattern REGION_ID_PATTERN = Pattern.compile("[a-z0-9]([a-z0-9-]*[a-z0-9])?");

    private static final String EP_SEARCH = "search";
    private static final String EP_LIST_FILES_IN_SAMPLE = "samples/%s/files";
    private static final String EP_FILE_CONTENT = "files/%s/content";
    private static final String EP_FILE_INFO = "files/%s";
    private static final String EP_LIST_PROJECTS = "users/current/projects";
    private static final String EP_LIST_SAMPLES_IN_PROJECT = "projects/%s/samples";

    private static final String AUTH_DEVICE_URL =
            "oauthv2/deviceauthorization?client_id=%s&response_type=device_code&scope=%s";
    private static final String AUTH_TOKEN_URL =
            "oauthv2/token?client_id=%s&client_secret=%s&code=%s&grant_type=device";

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Plugin, BaseSpaceConnectorTools.class);

    /**
     * Regions whose host does not follow DEFAULT_REGION_HOST_PATTERN.
     */
    private static final Map<String, String> REGIONAL_HOSTS = Map.of(
            "cnn1", "api.cnn1.sh.basespace.illumina.com.cn");

    private final String regionId;
    private final String host;

    /**
     * Creates a new BaseSpace connector for a specific BaseSpace region.
     *
     * @param unsanitizedRegionId identifier of the BaseSpace region (e.g., {@code "use1"}, {@code "euc1"}),
     *                            or {@code null} to use the default region.
     */
    public BaseSpaceConnectorTools(String unsanitizedRegionId) {
        // Normalize before validating, so blank input means the default region and case does not
        // matter.
        this.regionId = normalizeRegionId(unsanitizedRegionId);
        if (this.regionId != null && !REGION_ID_PATTERN.matcher(this.regionId).matches()) {
            throw new IllegalArgumentException("Invalid BaseSpace region identifier: " + this.regionId);
        }

        // Host choice: null or "use1" gives the default host, then the table is checked, then the
        // pattern. For example, "euc1" gives api.euc1.sh.basespace.illumina.com.
        if (isDefaultRegion(this.regionId)) {
            this.host = DEFAULT_HOST;
        } else if (REGIONAL_HOSTS.containsKey(regionId)) {
            this.host = REGIONAL_HOSTS.get(regionId);
        } else {
            this.host = String.format(DEFAULT_REGION_HOST_PATTERN, regionId);
        }
    }

    private String getBaseUrl() {
        return "https://" + host + "/v1pre3/";
    }

    /**
     * Request device authorization to an user to allow us to access BaseSpace on his behalf.
     *
     * @param clientId The BaseSpace client ID.
     * @param scopes   The required scopes, can for example be {@code browse global} or {@code read project
     *                 <id>}.
     * @return The authentication data.
     */
    public Optional<BaseSpaceDeviceAuthorization> requestAuthentication(String clientId, String... scopes) {
        try {
            // Scopes are joined with commas and encoded as one parameter. "browse global" and
            // "read project 7" become "browse+global%2Cread+project+7".
            final URI request = new URI(String.format(
                    getBaseUrl() + AUTH_DEVICE_URL, clientId,
                    URLEncoder.encode(StringUtils.join(scopes, ","), StandardCharsets.UTF_8)));
            // Only a 200 answer yields a body here. Anything else ends in an empty result.
            final Optional<String> jsonResponse = sendHttpPostRequest(Set.of(HttpStatus.SC_OK), request);
            if (jsonResponse.isPresent()) {
                return BaseSpaceDeviceAuthorization.fromJson(jsonResponse.get());
            }
        } catch (URISyntaxException e) {
            LOGGER.info("Error requesting authentication. Error = {}", e.getMessage());
        }

        return Optional.empty();
    }

    /**
     * Utility method to create a read project scope for the BaseSpace authorization.
     * @param projectId BaseSpace project identifier.
     * @return Scope to read a specific project.
     */
    public static String createProjectReadScope(String projectId) {
        return "read project " + projectId;
    }

    /**
     * Request access tokens to access the BaseSpace system.
     *
     * @param deviceCode   The device code.
     * @param clientId     The BaseSpace client id.
     * @param clientSecret The BaseSpace client secret.
     * @return The access tokens.
     */
    public Optional<BaseSpaceToken> pollAuthenticationToken(String deviceCode, String clientId, String clientSecret) {
        try {
            final URI request = new URI(String.format(
                    getBaseUrl() + AUTH_TOKEN_URL, clientId, clientSecret, URLEncoder.encode(deviceCode, StandardCharsets.UTF_8)));
            // A 400 answer is also passed to BaseSpaceToken.fromJson instead of being dropped.
            // What the parser makes of it decides the result.
            final Optional<String> jsonResponse = sendHttpPostRequest(
                    Set.of(HttpStatus.SC_BAD_REQUEST, HttpStatus.SC_OK), request);
            if (jsonResponse.isPresent()) {
                return BaseSpaceToken.fromJson(jsonResponse.get());
            }
        } catch (URISyntaxException e) {
            LOGGER.info("Error requesting authentication. Error = {}", e.getMessage());
        }

        return Optional.empty();
    }

    /**
     * Retrieve a BaseSpace file and writes it locally.
     *
     * @param outputFile      The output file to write the data to.
     * @param token           Token used to authorize the download.
     * @param fileId          The file ID.
     * @param progressPercent A {@link Consumer} to keep track of the file download progress.
     * @throws IOException        Error writing the file.
     * @throws URISyntaxException Error creating the HTTP URL.
     * @throws InterruptedException If the download is cancelled by the user.
     */
    public void retrieveFile(File outputFile, String token, String fileId,
                             Consumer<Double> progressPercent) throws IOException, URISyntaxException, InterruptedException {
        try (final CloseableHttpClient httpClient = CloudFileTransferTools.createHttpClient(true)) {
            final URI request = new URI(String.format(getBaseUrl() + EP_FILE_CONTENT, fileId));
            final HttpGet getRequest = new HttpGet(request);
            getRequest.setHeader("Authorization", "Bearer " + token);
            final HttpResponse response = httpClient.execute(getRequest);
            final int httpStatusCode = response.getStatusLine().getStatusCode();
            if (httpStatusCode == HttpStatus.SC_OK) {
                // An unknown length (-1) becomes Long.MAX_VALUE, so progress stays near zero
                // instead of going negative. With a known length, 50 of 200 bytes reports 25.0.
                final long length = response.getEntity().getContentLength() < 0 ? Long.MAX_VALUE : response.getEntity().getContentLength();

                // The output file is opened only after a 200 answer, so a failed status never
                // creates or truncates it.
                try (FileOutputStream outputStream = new FileOutputStream(outputFile);
                     InputStream inputStream = response.getEntity().getContent()) {
                    CloudFileTransferTools.copy(inputStream, outputStream,
                            bytesCopied -> progressPercent.accept(bytesCopied * 100.0 / length));
                }
            } else {
                // A non-200 status becomes an IOException, which the catch below logs and
                // rethrows. InterruptedException passes through without logging.
                throw new java.io.IOException("Error retrieving file. Status code = " + httpStatusCode
                        + ", URI = " + request);
            }
        } catch (IOException | URISyntaxException e) {
            LOGGER.info("Error retrieving list of files. Error = {}", e.getMessage());
            throw e;
        }
    }

    /**
     * Search for samples in BaseSpace.
     *
     * @param token        The access token.
     * @param searchString The sample identifier.
     * @return The samples.
     */
    public BaseSpaceItemsPaged<BaseSpaceSampleSearchItem> searchSamples(String token, String searchString) {
        // Offset 0 with no limit fetches every page.
        return searchSamples(token, 0, Long.MAX_VALUE, searchString);
    }

    /**
     * @param token        The access token.
     * @param offset       The offset.
     * @param limit        The limit size.
     * @param searchString The sample identifier.
     * @return The samples.
     */
    public BaseSpaceItemsPaged<BaseSpaceSampleSearchItem> searchSamples(String token, long offset, long limit, String searchString) {
        // The search string goes into the query expression as given. Only completed samples match.
        final String queryString = "(Sample.SampleId:" + searchString + ") AND (Status:Complete)";
        // Extra parameters must start with "&" because getItems appends them after the Offset
        // parameter.
        return getItems(token, getBaseUrl() + EP_SEARCH,
                "&query=" + URLEncoder.encode(queryString, StandardCharsets.UTF_8)
                        + "&scope=samples&sortBy=Score&sortDir=DESC",
                offset, limit, BaseSpaceQuerySampleSearchDeserializer::fromJson);
    }

    /**
     * Retrieves file information for a BaseSpace file.
     *
     * @param token  The BaseSpace access token.
     * @param fileId The file identifier.
     * @return The file information.
     */
    public Optional<BaseSpaceItem> getFileInfo(String token, String fileId) {
        try {
            final URI uri = new URI(String.format(getBaseUrl() + EP_FILE_INFO, fileId));
            // HTTP and parse failures give an empty result here. They are never thrown.
            Optional<String> result = sendHttpRequest(token, uri);
            if (result.isPresent()) {
                Optional<BaseSpaceItem> response = BaseSpaceQueryItemDeserializer.fromJson(result.get());
                if (response.isPresent()) {
                    return Optional.of(response.get());
                }
            }
        } catch (URISyntaxException e) {
            LOGGER.warn("Error retrieving file info: {} ", e.getMessage());
        }

        return Optional.empty();
    }

    /**
     * Retrieves a list of files.
     *
     * @param token    The access token.
     * @param sampleId The sample identifier.
     * @return The list of files.
     */
    public BaseSpaceItemsPaged<BaseSpaceItem> getFileList(String token, String sampleId) {
        return getItems(token, String.format(getBaseUrl() + EP_LIST_FILES_IN_SAMPLE, sampleId));
    }

    /**
     * Returns a list of samples in a project.
     *
     * @param token     The access token.
     * @param projectId The project identifier.
     * @param offset    The offset.
     * @param limit     The limit.
     * @return The list of samples.
     */
    public BaseSpaceItemsPaged<BaseSpaceItem> getSamples(String token, String projectId, long offset, long limit) {
        return getItems(token, offset, limit, String.format(getBaseUrl() + EP_LIST_SAMPLES_IN_PROJECT, projectId));
    }

    /**
     * Returns the list of projects.
     *
     * @param token The access token.
     * @return The list of projects.
     */
    public BaseSpaceItemsPaged<BaseSpaceItem> getProjects(String token) {
        return getItems(token, getBaseUrl() + EP_LIST_PROJECTS);
    }

    /**
     * Returns the list of projects.
     *
     * @param token  The access token.
     * @param offset The offset.
     * @param limit  The limit.
     * @return The list of projects.
     */
    public BaseSpaceItemsPaged<BaseSpaceItem> getProjects(String token, long offset, long limit) {
        return getItems(token, offset, limit, getBaseUrl() + EP_LIST_PROJECTS);
    }

    static BaseSpaceItemsPaged<BaseSpaceItem> getItems(String token, long offset, long limit, String baseUrl) {
        return getItems(token, baseUrl, "", offset, limit,
                BaseSpaceQueryBasicDeserializer::fromJson);
    }

    /**
     * No limit, so every page is fetched.
     */
    static BaseSpaceItemsPaged<BaseSpaceItem> getItems(String token, String baseUrl) {
        return getItems(token, baseUrl, "", 0L, Long.MAX_VALUE,
                BaseSpaceQueryBasicDeserializer::fromJson);
    }

    /**
     * Fetches pages until a page is empty, the limit is reached or totalCount is reached. A failed
     * request or parse stops the loop and returns what was collected so far, with no error. Each
     * request asks for at most REQUEST_LIMIT items.
     */
    static <S, T extends BaseSpaceResponse<S>> BaseSpaceItemsPaged<S> getItems(
            String token, String baseUrl, String urlParameters, long offset, long limit,
            Function<String, Optional<T>> deserializer) {
        // The returned offset is the one requested, because offset itself advances with each page.
        long startOffset = offset;
        // Stays 0 if the first request fails.
        long totalCount = 0;
        final List<S> items = new ArrayList<>();
        try {
            T responseValue;
            do {
                final URI uri = new URI(String.format(baseUrl + "?sortby=DateCreated&sortdir=desc&Limit=%d&Offset=%d%s",
                        Math.min(limit, BaseSpaceConstants.REQUEST_LIMIT), offset, urlParameters));
                final Optional<String> result = sendHttpRequest(token, uri);
                if (!result.isPresent()) {
                    break;
                }

                Optional<T> response = deserializer.apply(result.get());
                if (!response.isPresent()) {
                    break;
                }

                responseValue = response.get();
                items.addAll(responseValue.getItems());
                // Advance by the count actually returned, not the count requested.
                offset += responseValue.getDisplayedCount();
                totalCount = responseValue.getTotalCount();
            } while (responseValue.getDisplayedCount() > 0 && items.size() < limit && items.size() < totalCount);
        } catch (URISyntaxException e) {
            LOGGER.warn("Error retrieving projects: {} ", e.getMessage());
        }

        return new BaseSpaceItemsPaged<>(startOffset, totalCount, items);
    }

    /**
     * A null token sends no Authorization header. Any non-200 status or IOException is logged and
     * gives an empty result.
     */
    private static Optional<String> sendHttpRequest(String token, URI request) {
        try (final CloseableHttpClient httpClient = CloudFileTransferTools.createHttpClient(false)) {
            final HttpGet getRequest = new HttpGet(request);
            if (token != null) {
                getRequest.setHeader("Authorization", "Bearer " + token);
            }

            final HttpResponse response = httpClient.execute(getRequest);
            final int httpStatusCode = response.getStatusLine().getStatusCode();
            if (httpStatusCode == HttpStatus.SC_OK) {
                return Optional.of(EntityUtils.toString(response.getEntity()));
            } else {
                LOGGER.info("Error retrieving list of files. Status code = {}, URI = {}",
                        httpStatusCode, request);
            }
        } catch (IOException e) {
            LOGGER.info("Error retrieving list of files. Error = {}, URI = {} ",
                    e.getMessage(), request);
        }
        return Optional.empty();
    }

    private static Optional<String> sendHttpPostRequest(Set<Integer> validHttpStatus, URI request) {
        // the query holds client credentials and codes, so only the address without it is logged
        final String loggedUri = request.getScheme() + "://" + request.getHost() + request.getPath();
        try (final CloseableHttpClient httpClient = CloudFileTransferTools.createHttpClient(false)) {
            // The request has no body. All parameters travel in the query.
            final HttpPost postRequest = new HttpPost(request);

            final HttpResponse response = httpClient.execute(postRequest);
            final int httpStatusCode = response.getStatusLine().getStatusCode();
            if (validHttpStatus.contains(httpStatusCode)) {
                return Optional.of(EntityUtils.toString(response.getEntity()));
            } else {
                LOGGER.info("Error sending request. Status code = {}, URI = {}", httpStatusCode, loggedUri);
            }
        } catch (IOException e) {
            LOGGER.info("Error sending request. Status code = {}, URI = {}", e.getMessage(), loggedUri);
        }
        return Optional.empty();
    }

    /**
     * Parse a BaseSpace date string.
     *
     * @param created Date information from BaseSpace.
     * @return A local date.
     */
    public static LocalDate parseDate(String created) {
        try {
            // Expects an ISO-8601 instant such as one ending in "Z". The day is taken in the
            // system zone, so a late UTC time can land on the next day east of UTC. Null or
            // unparsable input returns null.
            LocalDate parsedDate = LocalDate.ofInstant(Instant.parse(created), ZoneId.systemDefault());
            return parsedDate;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks whether the provided BaseSpace region identifier represents the default BaseSpace region (use1).
     *
     * @param unsanitizedRegionId the BaseSpace region identifier.
     * @return {@code true} if the region is the default region, {@code false} otherwise.
     */
    public static boolean isDefaultRegion(String unsanitizedRegionId) {
        final String regionId = normalizeRegionId(unsanitizedRegionId);
        // Null, blank and any case of "use1" all count as the default region.
        return regionId == null || DEFAULT_REGION_ID.equals(regionId);
    }

    private static String normalizeRegionId(String unsanitizedRegionId) {
        // Locale.US keeps lowercasing independent of the default locale, for example the Turkish
        // dotless i.
        return StringUtils.isBlank(unsanitizedRegionId) ? null : unsanitizedRegionId.trim().toLowerCase(Locale.US);
    }

    /**
     * Returns the BaseSpace region this connector is targeting.
     */
    public String getRegionId() {
        return regionId;
    }
}
