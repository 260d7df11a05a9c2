/*
 * Shared helpers for cloud file transfers: a worker pool, a driver that submits each file of a set
 * through a caller-supplied strategy and then waits on the resulting futures in order, a stream
 * copy that reports running byte counts and honours interruption, and an HttpClient factory that
 * reads proxy settings from system properties. downloadFiles holds the set's monitor only while
 * submitting, the same monitor FileTransferImpl takes for status changes, and waits on the futures
 * outside it.
 */
package com.zalvevio.api.clc.base.transfer.impl;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.base.transfer.FileTransfer;
import com.zalvevio.api.clc.base.transfer.FileTransferSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;

public final class CloudFileTransferTools {
  private CloudFileTransferTools() {
  }

  /**
   * Passed to the pool as its maximum size.
   */
  private static final int MAX_PARALLEL_DOWNLOADS = 5;
  /**
   * Built once at class load and shared by every caller of getDownloadExecutorThreadPool.
   */
  private static final ThreadPoolExecutor DOWNLOAD_THREAD_POOL = createDownloadThreadPool();

  public static ThreadPoolExecutor getDownloadExecutorThreadPool() {
    return DOWNLOAD_THREAD_POOL;
  }

  /**
   * The set must be a FileTransferSetImpl and its files FileTransferImpl instances, since both are
   * cast. Returns early if a submission error puts the set into FAILED; otherwise returns the
   * set's status once every future has completed.
   */
  public static FileTransferSet.Status downloadFiles(FileTransferSet fileTransferSet,
      Function<FileTransfer, Future<?>> downloadStrategy)
      throws InterruptedException {
    final Collection<FileTransfer> filesToTransfer = fileTransferSet.getFilesToTransfer();
    final var fileTransferSetImpl = (FileTransferSetImpl) fileTransferSet;
    final FileTransferSetControllerStrategy fileTransferSetControllerStrategy = fileTransferSetImpl.getFileTransferSetControllerStrategy();
    // Futures are kept in submission order and awaited from the head.
    final Deque<Future<?>> futures = new ArrayDeque<>(filesToTransfer.size());
    // A concurrent abort takes this same lock, so it sees each stored future, or setFuture sees
    // the ABORTED status and cancels the future.
    synchronized (fileTransferSet) {
      for (final var fileTransfer : filesToTransfer) {
        var fileTransferImpl = (FileTransferImpl) fileTransfer;
        try {
          Future<?> future = downloadStrategy.apply(fileTransfer);
          futures.add(future);
          fileTransferImpl.setFuture(future);
        } catch (RuntimeException e) {
          // A strategy that throws fails only this file; the remaining files are still submitted
          // unless the set as a whole has become FAILED.
          fileTransferImpl.setFailedStatus(e);
          if (fileTransferSet.getStatus() == FileTransferSet.Status.FAILED) {
            return fileTransferSet.getStatus();
          }
        }
      }
    }
    while (!futures.isEmpty()) {
      try {
        // Checked on every poll, so a stop request is noticed within about one second even while
        // the head future is still running.
        if (fileTransferSetControllerStrategy.shouldStop()) {
          fileTransferSetImpl.abortTransferSet();
          throw new InterruptedException();
        }
        // The one-second timeout turns the wait into a poll; on TimeoutException the same head
        // future is tried again on the next pass.
        futures.getFirst().get(1, TimeUnit.SECONDS);
        futures.removeFirst();
      } catch (InterruptedException e) {
        // Both an outside interrupt and a stop request abort the whole set before the exception is
        // rethrown.
        fileTransferSetImpl.abortTransferSet();
        throw e;
      } catch (TimeoutException ignore) {
      } catch (CancellationException e) {
        // Cancellation is expected only after an abort or a set failure cancelled the future; any
        // other status is reported as an IllegalStateException.
        FileTransferSet.Status status = fileTransferSetImpl.getStatus();
        if (status == FileTransferSet.Status.ABORTED || status == FileTransferSet.Status.FAILED) {
          return status;
        }
        throw new IllegalStateException("Job was cancelled, but status was set to " + status);
      } catch (ExecutionException e) {
        // should occur when calling setFailedStatus for unchecked exception from a Callable task
        // all files should already be in failed status
        if (e.getCause() instanceof RuntimeException) {
          // must not wrap e.getCause(), since it is used for exception logic in subsequent code
          throw (RuntimeException) e.getCause();
        }
        throw new IllegalStateException(e);
      }
    }

    // Reached only after every future finished normally; the status reflects what each task
    // reported.
    return fileTransferSetImpl.getStatus();
  }

  /**
   * Core size 0 with a 60-second keep-alive leaves no threads once idle; submitted tasks go into
   * an unbounded queue, so none are rejected.
   */
  private static ThreadPoolExecutor createDownloadThreadPool() {
    final ThreadFactory threadFactory = new BasicThreadFactory.Builder()
        .namingPattern("cloud-transfer-manager-worker-%d")
        .build();
    // TODO numbers of threads should probably be read from environment variables
    return new ThreadPoolExecutor(0, MAX_PARALLEL_DOWNLOADS, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
        threadFactory);
  }

  /**
   * Copies in 64 KiB chunks, reporting the running total after each chunk and once more at the
   * end, so empty input still reports 0. For a 150 KiB input the reports are 64, 128, 150 and 150
   * KiB.
   */
  public static long copy(InputStream input, OutputStream output, Consumer<Long> progressBytes) throws IOException,
      InterruptedException {
    final byte[] buffer = new byte[64 * 1024];
    int n;
    long bytesCopied = 0L;
    while ((n = input.read(buffer)) != -1) {
      output.write(buffer, 0, n);
      bytesCopied = bytesCopied + n;
      progressBytes.accept(bytesCopied);
      // Thread.interrupted clears the flag; interruption is checked only between chunks, so a read
      // that blocks is not cut short by it.
      if (Thread.interrupted()) {
        throw new InterruptedException();
      }
    }
    progressBytes.accept(bytesCopied);
    return bytesCopied;
  }

  /**
   * @param noHeadersRedirectStrategy whether redirects should be followed without the headers of the original request
   * @return http client configured for proxy if proxyHost and proxyPort system properties has been set
   */
  public static CloseableHttpClient createHttpClient(boolean noHeadersRedirectStrategy) {
    RequestConfig.Builder requestConfigBuilder = RequestConfig.custom()
        // ignore warning when cookies are rejected: "Invalid cookie policy"
        .setCookieSpec(CookieSpecs.IGNORE_COOKIES);

    // 30-second limits for opening a connection, leasing one from the pool, and waiting for socket
    // data.
    requestConfigBuilder.setConnectTimeout(30000);
    requestConfigBuilder.setConnectionRequestTimeout(30000);
    requestConfigBuilder.setSocketTimeout(30000);

    // Runs before build() because it may set the proxy on the builder.
    CredentialsProvider proxyInformation = createProxyInformation(requestConfigBuilder);

    HttpClientBuilder httpBuilder = HttpClientBuilder.create().setDefaultRequestConfig(requestConfigBuilder.build());
    httpBuilder.setDefaultCredentialsProvider(proxyInformation);

    if (noHeadersRedirectStrategy) {
      httpBuilder.setRedirectStrategy(new NoHeadersRedirectStrategy());
    }
    return httpBuilder.build();
  }

  /**
   * A proxy is set only when host and port are both non-empty, and credentials only when user and
   * password are also non-empty; otherwise an empty provider is returned. A non-numeric port
   * throws NumberFormatException.
   */
  private static CredentialsProvider createProxyInformation(RequestConfig.Builder requestConfigBuilder) {
    String proxyHost = System.getProperty("http.proxyHost");
    String proxyPort = System.getProperty("http.proxyPort");
    String proxyUser = System.getProperty("http.proxyUser");
    String proxyPassword = System.getProperty("http.proxyPassword");

    var credentialsProvider = new BasicCredentialsProvider();

    if (StringTools.isNotEmpty(proxyHost) && StringTools.isNotEmpty(proxyPort)) {
      int proxyPortInt = Integer.parseInt(proxyPort);
      HttpHost proxy = new HttpHost(proxyHost, proxyPortInt);

      requestConfigBuilder.setProxy(proxy);
      if (StringTools.isNotEmpty(proxyUser) && StringTools.isNotEmpty(proxyPassword)) {
        var scope = new AuthScope(proxyHost, proxyPortInt);
        var credentials = new UsernamePasswordCredentials(proxyUser, proxyPassword);
        credentialsProvider.setCredentials(scope, credentials);
      }
    }
    return credentialsProvider;
  }

  /**
   * Follows a redirect with a plain GET to the Location target; the no-op setHeaders drops the
   * headers HttpClient would otherwise copy over from the original request.
   */
  private static final class NoHeadersRedirectStrategy extends DefaultRedirectStrategy {
    @Override
    public HttpUriRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext context)
        throws ProtocolException {
      URI uri = getLocationURI(request, response, context);
      return new HttpGet(uri) {
        @Override
        public void setHeaders(Header[] headers) {
          // Do nothing to avoid redirect headers being added for the second request
        }
      };
    }
  }
}
