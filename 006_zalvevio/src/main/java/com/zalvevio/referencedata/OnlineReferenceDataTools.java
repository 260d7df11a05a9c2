package com.zalvevio.referencedata;

import com.amazonaws.SdkBaseException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.clc.download.HttpClients;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public final class OnlineReferenceDataTools {
  private static final String INDEX_ZIP = "/index.zip";

  public static String getYamlBaseDir( String referenceDataUrl ){
    return referenceDataUrl + "/" + "yaml/" + ProgramInfo.getReferenceYamlVersion();
  }

  /**
   * Object key prefix inside an r2 bucket, with no leading slash.
   */
  public static String getYamlBaseDir(){
    return "yaml/" + ProgramInfo.getReferenceYamlVersion();
  }

  public static Map<String, String> readIndexFiles(String referenceDataUrl)
      throws MalformedURLException, IOException {
    try {
      URI referenceDataUri = new URI(referenceDataUrl);
      // Any scheme other than r2, including a missing one, takes the HTTP path.
      if ( !"r2".equals(referenceDataUri.getScheme()) ) {
        URI referenceDataIndexUrl = new URI(getYamlBaseDir(referenceDataUrl) + "/" + "index.zip");
        HttpRequest indexRequest = HttpRequest.newBuilder().uri(referenceDataIndexUrl).GET().build();
        // The client follows redirects, and the whole body is buffered as bytes before unzipping.
        HttpResponse<byte[]> indexResponse =
            HttpClients.getFollowRedirectsClient()
                .send(indexRequest, HttpResponse.BodyHandlers.ofByteArray());
        return parseIndex(indexResponse.body());
      } else {
        AmazonS3 s3Client = createS3ClientFromR2Uri(referenceDataUri);
        String bucket = referenceDataUri.getFragment();
        // The key ignores the URI path: for version v it is "yaml/v/index.zip" in the bucket named
        // by the fragment.
        S3Object obj = s3Client.getObject(new GetObjectRequest(bucket, getYamlBaseDir() + "/" + "index.zip"));
        try(InputStream inputStream = obj.getObjectContent()) {
          return parseIndex(inputStream);
        } catch ( SdkBaseException e){
          throw new IOException(e.getMessage());
        }
      }
    } catch ( URISyntaxException e ){
      // URI syntax errors surface as MalformedURLException and an interrupted send as IOException,
      // so callers handle only IOException.
      throw new MalformedURLException(e.getMessage());
    } catch (InterruptedException e) {
      throw new IOException(e);
    }
  }

  private static Map<String, String> parseIndex(InputStream inputStream) throws IOException {
    return parseIndex(IOUtils.toByteArray(inputStream));
  }

  private static Map<String, String> parseIndex(byte[] indexContent) throws IOException {
    ByteArrayInputStream indexZip = new ByteArrayInputStream(indexContent);
    ZipInputStream zipInputStream = new ZipInputStream(indexZip);
    Map<String, String> indexFiles = new HashMap<>();
    ZipEntry entry = zipInputStream.getNextEntry();
    while (entry != null ) {
      // Each entry's text is read to the end of that entry and stored under "/" plus its name, so
      // "yaml/v/index" becomes "/yaml/v/index". A repeated name keeps its last content.
      indexFiles.put("/" + entry.getName(), IOUtils.toString(zipInputStream, StandardCharsets.UTF_8));
      entry = zipInputStream.getNextEntry();
    }
    return indexFiles;
  }

  public static AmazonS3 createS3ClientFromR2Uri(URI uri) throws MalformedURLException {
    // The user info must split around ':' into exactly an access key and a secret; null user info
    // or any other count is rejected.
    String[] userInfo = StringUtils.split(uri.getUserInfo(), ':');
    if ( userInfo == null || userInfo.length != 2 ){
      throw new MalformedURLException("Incorrect user information in R2 URI: " + uri );
    }
    return AmazonS3Client.builder()
        .withForceGlobalBucketAccessEnabled(true)
        .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(userInfo[0], userInfo[1])))
        .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration("https://" + uri.getHost(), "auto"))
        .build();
  }

  public static String createR2Url(URI r2Uri, String path) {
    // The user info, host and bucket fragment are copied from r2Uri; only the path is replaced by
    // the given one.
    return String.format("r2://%s@%s/%s#%s", r2Uri.getUserInfo(), r2Uri.getHost(), path, r2Uri.getFragment());
  }

}
