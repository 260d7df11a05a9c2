package com.zalvevio.api.clc.base.transfer.cloud.s3;

import com.amazonaws.services.s3.AmazonS3URI;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.clc.base.transfer.cloud.RemoteFileAccountRestrictor;
import com.zalvevio.api.server.facade.impl.ServerFacadeImpl;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.safefile.SafeFileLocation;
import com.zalvevio.client.thin.model.safefile.SafeFileLocations;

import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.ParseException;
import org.apache.http.entity.ContentType;

/**
 * Facade for listing and parsing of S3 accounts and contentType field for Safefiles.
 */
public class SafeFileS3Facade {

  /**
   * Only static members, so instances are never created.
   */
  private SafeFileS3Facade() {
  }

  /**
   * Built once at class load. It is the root URL that both account listing and the S3 location
   * checks are based on.
   */
  public static final String S3_URL_PREFIX = ClcUrlFactory.getCloudFileUrl("s3:/").asString();
  public static final String CLC_MIME_TYPE = "application/x.clc";
  public static final String CLC_READ_MAPPER_IDX_MIME_TYPE = "application/x.clc-read-mapper-idx";
  public static final String CWE_RESULT_JSON_MIME_TYPE = "application/json;type=cwe-result";
  public static final String EXTERNAL_APPLICATION_CONTAINER_XML_MIME_TYPE =
      "application/xml;type=clc-external-application-container";
  public static final String EXTERNAL_APPLICATION_XML_MIME_TYPE = "application/xml;type=clc-external-application";
  /**
   * Map.of returns an immutable map. Lookups need the exact mime type string, so a value carrying
   * extra parameters finds no icon.
   */
  public static final Map<String, String> CGC_APP_MIME_TYPE_ICON_PATH_MAP = Map.of(
      EXTERNAL_APPLICATION_CONTAINER_XML_MIME_TYPE, "actions/ext_app_container",
      EXTERNAL_APPLICATION_XML_MIME_TYPE, "actions/ext_app", CWE_RESULT_JSON_MIME_TYPE, "cwe/cwe_results_json");
  // accountId that is used for grouping public buckets list in CWE copy wizard
  public static final String PUBLIC_BUCKETS_LOCATION_ACCOUNT_ID = "public-buckets-location-account-id";

  /**
   * Retrieves list of AWS remote file accounts.
   *
   * @param filter with keys namespace, remotePluginName and remoteClientClassName. User allowed to SELECT location
   *               account IDs that user may use. These are later used for grouping in CWE copy wizard.
   * @return safefile locations of each S3 account with account id as clc-url parameter e.g.
   * {!List AWS accounts|s3:/}/amazon-sampleAccountId
   * @throws ServiceException when service or communication between client and server fails.
   */
  public static SafeFileLocations listServerS3Accounts(RemoteFileAccountRestrictor filter) throws ServiceException {
    var listRootsSafeFile = new SafeFileLocation();
    // Listing this root location asks the server for one SafeFileLocation per AWS account.
    listRootsSafeFile.setClcUrlParameter(new ClcUrlParameter("List AWS accounts", S3_URL_PREFIX));
    var rootLocations = ServerFacadeImpl.getFacade().listSafeFilesIn(listRootsSafeFile);
    return filterAccounts(rootLocations, filter);
  }

  private static SafeFileLocations filterAccounts(SafeFileLocations rootLocations, RemoteFileAccountRestrictor filter) {
    var accountIDs = filter.getBrowsableRemoteFileAccountIDs();
    // An empty ID set means no restriction: the server's list is returned unchanged.
    if (accountIDs.isEmpty()) {
      return rootLocations;
    }
    var allowedS3Locations = new ArrayList<SafeFileLocation>();
    for (var rootLocation : rootLocations.getSafeFileLocations()) {
      String s3RootPathWithAccountId = rootLocation.getClcUrlParameter().getClcUrl();
      for (String accountID : accountIDs) {
        // This is a substring match. An ID that appears anywhere in a location's URL admits it.
        // The break adds each location at most once, even when several IDs match.
        if (s3RootPathWithAccountId.contains(accountID)) {
          allowedS3Locations.add(rootLocation);
          break;
        }
      }
    }
    // The passed-in object is changed in place and returned, not copied.
    rootLocations.setSafeFileLocations(allowedS3Locations);
    return rootLocations;
  }

  /**
   * Generates a contentType string from optional parameters.
   *
   * @param clcType    specify the type of file, null value interpreted as no type.
   * @param clcSubType specify the subtype of file, null value interpreted as no subtype.
   * @return contentType string that can be used as contentType field for SafeFile. Parameter values that are null, return
   * "application/x.clc" and cannot be parsed by parseClcMimeType.
   */
  public static String generateClcMimeType(Optional<String> clcType, Optional<String> clcSubType) {
    // Without a type the subtype is dropped, even if present.
    if (clcType.isEmpty()) {
      return CLC_MIME_TYPE;
    }
    if (clcSubType.isPresent()) {
      // Quoted because the value contains a comma. Type "A" with subtype "B" gives
      // application/x.clc;type="A,B", which parseClcMimeType splits back at the comma.
      return String.format("%s;type=\"%s,%s\"", CLC_MIME_TYPE, clcType.get(), clcSubType.get());
    }
    return String.format("%s;type=%s", CLC_MIME_TYPE, clcType.get());
  }

  /**
   * Check whether contentTypeString matches the CWE result json mime type.
   *
   * @param contentTypeStr contentType string that can be used as contentType field for SafeFile.
   * @return true if content type string matches.
   */
  public static boolean isCweResultJson(String contentTypeStr) {
    return CWE_RESULT_JSON_MIME_TYPE.equals(contentTypeStr);
  }

  /**
   * Check whether contentTypeString matches the external application xml mime type.
   *
   * @param contentTypeStr contentType string that can be used as contentType field for SafeFile.
   * @return true if content type string matches.
   */
  public static boolean isExternalApplicationXml(String contentTypeStr) {
    return EXTERNAL_APPLICATION_XML_MIME_TYPE.equals(contentTypeStr);
  }

  /**
   * Check whether contentTypeString matches the external application container xml mime type.
   *
   * @param contentTypeStr contentType string that can be used as contentType field for SafeFile.
   * @return true if content type string matches.
   */
  public static boolean isExternalApplicationContainerXml(String contentTypeStr) {
    return EXTERNAL_APPLICATION_CONTAINER_XML_MIME_TYPE.equals(contentTypeStr);
  }

  /**
   * Parses the check contentTypeStr against required argument constraints.
   *
   * @param contentTypeStr contentType string that can be used as contentType field for SafeFile.
   * @return Pair where left argument is content type and right content subtype.
   * @throws ParseException                thrown when string contains null or does not start with "application/x.clc".
   * @throws IllegalArgumentException      thrown when contentType is missing '/' character as defined in RFC 2045,
   *                                       Section 5.1
   * @throws UnsupportedCharsetException   thrown when charset is present in the string and it is not supported
   */
  public static Pair<String, String> parseClcMimeType(String contentTypeStr)
      throws ParseException, IllegalArgumentException, UnsupportedCharsetException {
    // This is only a prefix check. "application/x.clc-read-mapper-idx" passes it, then fails at
    // the missing type parameter below.
    if (contentTypeStr == null || !contentTypeStr.startsWith(CLC_MIME_TYPE)) {
      throw new ParseException("Content type string is either null or missing application/x.clc");
    }
    // this call can rise several exceptions, they are described in the javadoc of this function
    String rawType = ContentType.parse(contentTypeStr).getParameter("type");
    if (rawType != null) {
      // split rawType into type and subtype
      String[] typeList = StringUtils.split(rawType, ',');
      String type = typeList[0];
      String subType = (typeList.length > 1) ? typeList[1] : null;
      return Pair.of(type, subType);
    } else {
      throw new ParseException("parse returned null");
    }

  }

  /**
   * Resolves the actual download file location in a download file folder.
   * The key of the S3 url may contain a bucket folder, e.g. test-for-parallel/Sample.csv, in which case the
   * downloaded file is located at &lt;download-root&gt;/test-for-parallel/Sample.csv. Otherwise the file lies
   * directly in the download folder, e.g. &lt;download-root&gt;/Sample.csv.
   *
   * @param downloadUrl        clc-cloud-file url with clc-query parameter containing the key to actual download file.
   * @param downloadRootFolder path of the root folder of the download file structure.
   * @return the download files folder instead of the parent folder to the file. If no such folder exists the downloadRootFolder is returned.
   */
  public static Path locateCloudDownloadSubFolder(ClcCloudFileUrl downloadUrl, Path downloadRootFolder) {
    try {
      // The resource must parse as an S3 URI. Any failure here or in resolving falls through to
      // the catch and returns the root.
      AmazonS3URI s3Uri = new AmazonS3URI(downloadUrl.getResource());
      String bucketPath = s3Uri.getKey(); //  folder/data.txt or data.txt
      // The full key is resolved, so key "folder/data.txt" gives <root>/folder/data.txt. A key
      // without a folder gives <root>/data.txt.
      var subPath = downloadRootFolder.resolve(bucketPath);
      // The resolved path is returned only if it exists on disk.
      if (!Files.exists(subPath)) {
        return downloadRootFolder;
      }
      return subPath;
    } catch (Exception e) {
      return downloadRootFolder;
    }
  }

}
